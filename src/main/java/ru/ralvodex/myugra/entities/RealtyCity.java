package ru.ralvodex.myugra.entities;

/**
 * A city of the real estate catalog: the server id ("_id") and the displayed name. Immutable.
 */
public final class RealtyCity {

    public final String id;
    public final String name;

    public RealtyCity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", name=" + name + "]";
    }
}
