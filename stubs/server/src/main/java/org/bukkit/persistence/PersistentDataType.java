// Stand-in for the Paper server API (not the real server): the types stored in a data container.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);

    Class<C> getComplexType();

    /** A type stored as itself. */
    record Primitive<T>(Class<T> getComplexType) implements PersistentDataType<T, T> {
    }
}
