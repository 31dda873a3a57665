package ru.ralvodex.myugra.menu;

import android.os.Bundle;

import ru.ralvodex.myugra.utils.AppUtils;

/**
 * Аргументы конструктора Fragment-а для передачи FragmentManager-у
 */

public final class FragmentConstructorArgs {
    public final String fragmentTag;
    public final String className;
    /**
     * Not final but part of hashCode and equals, so changing it while the object sits in a
     * hash-based collection breaks lookups.
     */
    public Bundle args;

    /**
     * Конструктор для аргументов фрагмента
     *
     * @param fragmentTag Тэг фрагмента
     * @param className   Полное имя класса
     * @param args        Agruements
     */
    public FragmentConstructorArgs(String fragmentTag, String className, Bundle args) {
        this.fragmentTag = fragmentTag;
        this.className = className;
        this.args = args;
    }


    @SuppressWarnings({"SameParameterValue", "unused"})
    public FragmentConstructorArgs(String fragmentTag, Class<?> fragmentClass, Bundle args) {
        // getCanonicalName returns null for anonymous and local classes, which would make hashCode
        // and equals throw.
        this(fragmentTag, fragmentClass.getCanonicalName(), args);
    }


    public FragmentConstructorArgs(String fragmentTag, String className) {
        this(fragmentTag, className, null);
    }


    /**
     * Вернуть хеш-код объекта
     *
     * @return hashCode
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // fragmentTag and className must be non-null here and in equals; only args may be null,
        // and then it hashes as 0.
        result = prime * result + fragmentTag.hashCode();
        result = prime * result + className.hashCode();
        result = prime * result + ((args == null) ? 0 : args.hashCode());
        return result;
    }

    /**
     * Сравнить аргументы Fragment-а на равенство
     *
     * @param obj Вторые аргументы фрагмента
     * @return Равны ли аргументы в двух объектах
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FragmentConstructorArgs)) {
            return false;
        }
        FragmentConstructorArgs other = (FragmentConstructorArgs) obj;

        return fragmentTag.equals(other.fragmentTag)
                && className.equals(other.className)
                && AppUtils.fieldEqualsCompat(args, other.args);
    }

    /**
     * Вернуть в виде строки
     *
     * @return Ктроковое представление объекта
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " [className=" + className + ", args=" + args + "]";
    }
}
