// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.persistence;

public final class PersistentDataType<T> {

    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    final Class<T> type;

    private PersistentDataType(Class<T> type) {
        this.type = type;
    }
}
