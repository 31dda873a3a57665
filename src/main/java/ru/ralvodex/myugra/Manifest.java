package ru.ralvodex.myugra;

/** Хельпер класс, литералы из настоящего андроид-манифеста. */
public final class Manifest {
    /**
     * Lower-case nested name mirrors android.Manifest.permission.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.ralvodex.myugra.gcm.permission.C2D_MESSAGE";
    }
}
