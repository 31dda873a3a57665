/*
 * Immutable record of one favorites change: an entity id, whether the entity was added or removed,
 * and its type, with equality over all three fields.
 */
package ru.ralvodex.myugra.entities;

/**
 * POJO, описывающий добавление/удаление сущности из избранного.
 */
public class FavoriteLog {

    /**
     * These values are meant for operation. The constructor accepts any int, so other codes are
     * stored unchecked.
     */
    public static final int OPERATION_ADD = 1;
    public static final int OPERATION_DELETE = 2;

    public final String id;
    public final int operation;
    public final String entityType;

    public FavoriteLog(String id, int operation, String entityType) {
        this.id = id;
        this.operation = operation;
        this.entityType = entityType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // id and entityType are used without null checks here and in equals, so both must be
        // non-null. Every field is final, so the hash never changes after construction and
        // instances can serve as hash keys.
        result = prime * result + id.hashCode();
        result = prime * result + operation;
        result = prime * result + entityType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FavoriteLog))
            return false;
        FavoriteLog other = (FavoriteLog) obj;

        boolean result = this.id.equals(other.id);
        result = result && (this.operation == other.operation);
        result = result && (this.entityType.equals(other.entityType));

        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [id=" + id + ", operation=" + operation
                + ", entityType=" + entityType + "]";
    }
}
