/*
 * Models a tree of typed values as a sealed interface: one record per scalar or array type, a
 * mutable NbtList that holds items under a single declared element type, and a mutable NbtCompound
 * that maps names to child tags. Each type reports the byte code that NbtIO writes before its
 * payload and switches on when reading. The compound's getters return a fallback or null instead
 * of throwing when a key is missing or holds another type. Its put helpers return the compound so
 * that calls can be chained.
 */
package net.lorletix.games.arena.schematic.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rappresentazione di un albero NBT.
 * Le costanti TAG_* e i tipi seguono quelli di Minecraft.
 */
public sealed interface NbtTag permits
        NbtTag.NbtEnd, NbtTag.NbtByte, NbtTag.NbtShort, NbtTag.NbtInt, NbtTag.NbtLong,
        NbtTag.NbtFloat, NbtTag.NbtDouble, NbtTag.NbtByteArray, NbtTag.NbtIntArray,
        NbtTag.NbtLongArray, NbtTag.NbtString, NbtTag.NbtList, NbtTag.NbtCompound {

    /**
     * These byte values are the type codes read from and written to the binary stream; changing
     * one breaks compatibility with existing files.
     */
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    /**
     * Returns the wire type code; NbtIO writes it before each compound child's name.
     */
    byte typeId();

    /**
     * Carries no payload; it marks the end of a compound and is skipped when a compound is
     * written.
     */
    record NbtEnd() implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_END;
        }
    }

    record NbtByte(byte value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_BYTE;
        }
    }

    record NbtShort(short value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_SHORT;
        }
    }

    record NbtInt(int value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_INT;
        }
    }

    record NbtLong(long value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_LONG;
        }
    }

    record NbtFloat(float value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_FLOAT;
        }
    }

    record NbtDouble(double value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_DOUBLE;
        }
    }

    /**
     * Array records keep the array reference as given, and record equality compares array
     * components by identity, so two tags with equal contents are not equal.
     */
    record NbtByteArray(byte[] value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_BYTE_ARRAY;
        }
    }

    record NbtIntArray(int[] value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_INT_ARRAY;
        }
    }

    record NbtLongArray(long[] value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_LONG_ARRAY;
        }
    }

    record NbtString(String value) implements NbtTag {
        @Override
        public byte typeId() {
            return TAG_STRING;
        }
    }

    final class NbtList implements NbtTag {
        private final byte elementType;
        /**
         * Stored by reference: the list passed to the constructor and the one returned by items()
         * are the live backing list.
         */
        private final List<NbtTag> items;

        public NbtList(byte elementType, List<NbtTag> items) {
            this.elementType = elementType;
            this.items = items == null ? new ArrayList<>() : items;
        }

        public NbtList(byte elementType) {
            this(elementType, new ArrayList<>());
        }

        @Override
        public byte typeId() {
            return TAG_LIST;
        }

        public byte elementType() {
            return elementType;
        }

        public List<NbtTag> items() {
            return items;
        }

        public int size() {
            return items.size();
        }

        /**
         * Returns null when the index is past the end or the element there is not a compound.
         */
        public NbtCompound compound(int index) {
            return index < items.size() && items.get(index) instanceof NbtCompound compound
                    ? compound
                    : null;
        }

        public void add(NbtTag tag) {
            items.add(tag);
        }
    }

    final class NbtCompound implements NbtTag {
        /**
         * LinkedHashMap keeps insertion order, so keys are written in the order they were read or
         * added.
         */
        private final Map<String, NbtTag> values;

        public NbtCompound() {
            this.values = new LinkedHashMap<>();
        }

        public NbtCompound(Map<String, NbtTag> values) {
            // A supplied map is kept as is, so its own iteration order decides the write order.
            this.values = values == null ? new LinkedHashMap<>() : values;
        }

        @Override
        public byte typeId() {
            return TAG_COMPOUND;
        }

        public Map<String, NbtTag> values() {
            return values;
        }

        public boolean has(String key) {
            return values.containsKey(key);
        }

        public NbtTag get(String key) {
            return values.get(key);
        }

        public NbtCompound put(String key, NbtTag tag) {
            // Replacing an existing key keeps its original position in a LinkedHashMap.
            values.put(key, tag);
            return this;
        }

        public NbtCompound putInt(String key, int value) {
            return put(key, new NbtInt(value));
        }

        /**
         * The int is narrowed to 16 bits: 70000 is stored as 70000 - 65536 = 4464.
         */
        public NbtCompound putShort(String key, int value) {
            return put(key, new NbtShort((short) value));
        }

        public NbtCompound putString(String key, String value) {
            return put(key, new NbtString(value));
        }

        public NbtCompound putByteArray(String key, byte[] value) {
            return put(key, new NbtByteArray(value));
        }

        public NbtCompound putIntArray(String key, int[] value) {
            return put(key, new NbtIntArray(value));
        }

        /**
         * Accepts int, short, byte and long tags; a long is cut to its low 32 bits, so 4294967297L
         * reads as 1. A missing key or any other type yields the fallback.
         */
        public int getInt(String key, int fallback) {
            NbtTag tag = values.get(key);
            return switch (tag) {
                case NbtInt value -> value.value();
                case NbtShort value -> value.value();
                case NbtByte value -> value.value();
                case NbtLong value -> (int) value.value();
                case null, default -> fallback;
            };
        }

        /**
         * Only long and int tags are accepted; a short or byte value under the key returns the
         * fallback.
         */
        public long getLong(String key, long fallback) {
            NbtTag tag = values.get(key);
            return switch (tag) {
                case NbtLong value -> value.value();
                case NbtInt value -> value.value();
                case null, default -> fallback;
            };
        }

        public String getString(String key, String fallback) {
            NbtTag tag = values.get(key);
            return tag instanceof NbtString value ? value.value() : fallback;
        }

        /**
         * The array returned is the tag's own array, not a copy.
         */
        public byte[] getByteArray(String key) {
            NbtTag tag = values.get(key);
            return tag instanceof NbtByteArray value ? value.value() : null;
        }

        public int[] getIntArray(String key) {
            NbtTag tag = values.get(key);
            return tag instanceof NbtIntArray value ? value.value() : null;
        }

        public NbtCompound getCompound(String key) {
            NbtTag tag = values.get(key);
            return tag instanceof NbtCompound compound ? compound : null;
        }

        public NbtList getList(String key) {
            NbtTag tag = values.get(key);
            return tag instanceof NbtList list ? list : null;
        }

        /**
         * Primo compound trovato tra le chiavi elencate.
         */
        public NbtCompound firstCompound(String... keys) {
            // Keys are tried in the given order, so earlier keys take priority; with no keys or no
            // matching compound the result is null.
            for (String key : keys) {
                NbtCompound found = getCompound(key);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
