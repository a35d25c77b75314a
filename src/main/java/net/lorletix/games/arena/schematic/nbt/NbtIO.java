/*
 * Reads and writes the binary tree format modelled by NbtTag. read peeks at the first two bytes to
 * choose between a gzip stream and a plain one, checks that the root is a compound, and hands its
 * payload to readPayload, which recurses through nested lists and compounds. write always gzips,
 * writes an empty root name and delegates to writePayload, which mirrors readPayload tag by tag,
 * so a written tree reads back with the same types and key order. Both recursive walkers are
 * stateless; the depth and length caps below apply only on the read path.
 */
package net.lorletix.games.arena.schematic.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Lettura/scrittura binaria NBT big-endian con supporto GZIP.
 * Implementazione pura, zero dipendenze.
 */
public final class NbtIO {

    /**
     * Nesting cap checked by readPayload: the root compound is depth 0 and each list item or
     * compound child adds one, so 512 nested levels are accepted and the 513th fails with an
     * IOException instead of exhausting the call stack.
     */
    private static final int MAX_DEPTH = 512;
    /**
     * Cap on array and list lengths: 64 * 1024 * 1024 = 67,108,864 entries, which for a long array
     * still means up to 512 MiB.
     */
    private static final int MAX_ARRAY = 64 * 1024 * 1024;

    private NbtIO() {
    }

    /**
     * The file is opened buffered and closed when done; gzip detection happens in the stream
     * overload.
     */
    public static NbtTag.NbtCompound read(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return read(in);
        }
    }

    /**
     * Legge un nbt root come compound. Rileva automaticamente GZIP.
     */
    public static NbtTag.NbtCompound read(InputStream rawIn) throws IOException {
        // Two bytes of pushback let the gzip magic be inspected and then returned, so whichever
        // decoder is chosen sees the data from its first byte.
        PushbackInputStream peek = new PushbackInputStream(rawIn, 2);
        int b0 = peek.read();
        int b1 = peek.read();
        // Bytes are unread in reverse order so b0 comes out first again; a -1 from end of stream
        // is not pushed back, so an empty input then fails at readByte with an EOFException.
        if (b1 >= 0) {
            peek.unread(b1);
        }
        if (b0 >= 0) {
            peek.unread(b0);
        }

        // 0x1F 0x8B is the standard gzip header magic.
        boolean gzip = b0 == 0x1F && b1 == 0x8B;
        InputStream source = gzip ? new GZIPInputStream(peek) : peek;
        // Closing this wrapper closes the whole chain, including the caller's rawIn.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(source))) {
            byte rootType = in.readByte();
            if (rootType != NbtTag.TAG_COMPOUND) {
                throw new IOException("invalid NBT root: expected a compound, found type " + rootType);
            }
            // The root name is read and discarded.
            in.readUTF();
            return (NbtTag.NbtCompound) readPayload(in, NbtTag.TAG_COMPOUND, 0);
        }
    }

    /**
     * Scrive un root compound compresso con GZIP, con root senza nome.
     */
    public static void write(File file, NbtTag.NbtCompound root) throws IOException {
        // Missing parent directories are created before the file is opened, and a failure to
        // create them aborts with an IOException.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getPath());
        }
        // Closing the chain at the end of the try block finishes the gzip trailer, so the file is
        // complete only after this block exits.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            out.writeByte(NbtTag.TAG_COMPOUND);
            // The root gets an empty name; read ignores whatever name it finds.
            out.writeUTF("");
            writePayload(out, root);
        }
    }

    private static NbtTag readPayload(DataInputStream in, byte type, int depth) throws IOException {
        // Depth is checked on entry, so scalar leaves at the limit are rejected too.
        if (depth > MAX_DEPTH) {
            throw new IOException("NBT troppo annidato (file corrotto?)");
        }
        switch (type) {
            case NbtTag.TAG_END:
                return new NbtTag.NbtEnd();
            case NbtTag.TAG_BYTE:
                return new NbtTag.NbtByte(in.readByte());
            case NbtTag.TAG_SHORT:
                return new NbtTag.NbtShort(in.readShort());
            case NbtTag.TAG_INT:
                return new NbtTag.NbtInt(in.readInt());
            case NbtTag.TAG_LONG:
                return new NbtTag.NbtLong(in.readLong());
            case NbtTag.TAG_FLOAT:
                return new NbtTag.NbtFloat(in.readFloat());
            case NbtTag.TAG_DOUBLE:
                return new NbtTag.NbtDouble(in.readDouble());
            case NbtTag.TAG_BYTE_ARRAY: {
                // The length is validated before allocation, and readFully throws EOFException if
                // the stream ends early.
                int length = checkLength(in.readInt());
                byte[] data = new byte[length];
                in.readFully(data);
                return new NbtTag.NbtByteArray(data);
            }
            case NbtTag.TAG_STRING:
                return new NbtTag.NbtString(in.readUTF());
            case NbtTag.TAG_LIST: {
                byte elementType = in.readByte();
                int length = checkLength(in.readInt());
                // Capacity is capped at 1024 so a header claiming 1,000,000 items does not
                // allocate a large array before any item has been read; the list grows as entries
                // arrive.
                List<NbtTag> items = new ArrayList<>(Math.min(length, 1024));
                for (int i = 0; i < length; i++) {
                    items.add(readPayload(in, elementType, depth + 1));
                }
                return new NbtTag.NbtList(elementType, items);
            }
            case NbtTag.TAG_COMPOUND: {
                NbtTag.NbtCompound compound = new NbtTag.NbtCompound();
                // Children are read until a TAG_END type byte; a repeated name replaces the
                // earlier value.
                while (true) {
                    byte childType = in.readByte();
                    if (childType == NbtTag.TAG_END) {
                        break;
                    }
                    String childName = in.readUTF();
                    compound.put(childName, readPayload(in, childType, depth + 1));
                }
                return compound;
            }
            case NbtTag.TAG_INT_ARRAY: {
                int length = checkLength(in.readInt());
                int[] data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = in.readInt();
                }
                return new NbtTag.NbtIntArray(data);
            }
            case NbtTag.TAG_LONG_ARRAY: {
                int length = checkLength(in.readInt());
                long[] data = new long[length];
                for (int i = 0; i < length; i++) {
                    data[i] = in.readLong();
                }
                return new NbtTag.NbtLongArray(data);
            }
            default:
                throw new IOException("tipo NBT sconosciuto: " + type);
        }
    }

    /**
     * Rejects negative lengths and lengths above MAX_ARRAY before any array is allocated.
     */
    private static int checkLength(int length) throws IOException {
        if (length < 0 || length > MAX_ARRAY) {
            throw new IOException("array NBT di lunghezza assurda: " + length);
        }
        return length;
    }

    private static void writePayload(DataOutputStream out, NbtTag tag) throws IOException {
        // The switch is exhaustive over the sealed NbtTag types, so a new tag type will not
        // compile until it gets a case here. Each case writes only the payload; type bytes and
        // names come from the enclosing compound or list.
        switch (tag) {
            case NbtTag.NbtEnd ignored -> {
            }
            case NbtTag.NbtByte value -> out.writeByte(value.value());
            case NbtTag.NbtShort value -> out.writeShort(value.value());
            case NbtTag.NbtInt value -> out.writeInt(value.value());
            case NbtTag.NbtLong value -> out.writeLong(value.value());
            case NbtTag.NbtFloat value -> out.writeFloat(value.value());
            case NbtTag.NbtDouble value -> out.writeDouble(value.value());
            case NbtTag.NbtString value -> out.writeUTF(value.value());
            case NbtTag.NbtByteArray value -> {
                out.writeInt(value.value().length);
                out.write(value.value());
            }
            case NbtTag.NbtIntArray value -> {
                out.writeInt(value.value().length);
                for (int item : value.value()) {
                    out.writeInt(item);
                }
            }
            case NbtTag.NbtLongArray value -> {
                out.writeInt(value.value().length);
                for (long item : value.value()) {
                    out.writeLong(item);
                }
            }
            // The header type comes from elementType, not from the items, and readPayload decodes
            // every item with that one type, so a list reads back as written only when each item's
            // typeId matches it.
            case NbtTag.NbtList list -> {
                out.writeByte(list.elementType());
                out.writeInt(list.size());
                for (NbtTag item : list.items()) {
                    writePayload(out, item);
                }
            }
            case NbtTag.NbtCompound compound -> {
                for (Map.Entry<String, NbtTag> entry : compound.values().entrySet()) {
                    NbtTag child = entry.getValue();
                    // An NbtEnd child is skipped because its type byte 0 would be read back as the
                    // end of this compound.
                    if (child instanceof NbtTag.NbtEnd) {
                        continue;
                    }
                    out.writeByte(child.typeId());
                    out.writeUTF(entry.getKey());
                    writePayload(out, child);
                }
                // Terminates the compound, matching the loop in readPayload.
                out.writeByte(NbtTag.TAG_END);
            }
        }
    }
}
