// Stand-in for the Paper server API (not the real server): the type of a value in a PersistentDataContainer.
package org.bukkit.persistence;

import standin.Datos.Tipo;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Tipo<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Tipo<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Tipo<>(Long.class);
    PersistentDataType<String, String> STRING = new Tipo<>(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
}
