/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.persistence;

/** A value type a PersistentDataContainer can hold; values are kept as they are (no NBT). */
public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class, Byte.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class, String.class);

    private final Class<P> primitiveType;
    private final Class<C> complexType;

    private PersistentDataType(Class<P> primitiveType, Class<C> complexType) {
        this.primitiveType = primitiveType;
        this.complexType = complexType;
    }

    public Class<P> getPrimitiveType() { return primitiveType; }

    public Class<C> getComplexType() { return complexType; }
}
