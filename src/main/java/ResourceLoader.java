import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A resource pack: one JAR resource holding named entries. Layout (big-endian): an entry count
 * (short), then per entry its name (UTF) and length (int) followed by that many bytes.
 */
public final class ResourceLoader {
    private final String packPath;
    private String[] names;
    private byte[][] entries;

    public ResourceLoader(String packPath) {
        this.packPath = packPath;
    }

    /** Reads the pack on first use; returns whether it could be read. */
    public boolean open() {
        if (names != null) {
            return true;
        }
        try {
            InputStream in = getClass().getResourceAsStream(packPath);
            DataInputStream dis = new DataInputStream(in);
            int count = dis.readShort();
            String[] n = new String[count];
            byte[][] e = new byte[count][];
            for (int i = 0; i < count; i++) {
                n[i] = dis.readUTF();
                e[i] = new byte[dis.readInt()];
                dis.readFully(e[i]);
            }
            dis.close();
            entries = e;
            names = n;
        } catch (Exception ex) {
            System.out.println("Not find pack " + packPath);
        }
        return names != null;
    }

    /** Index of the named entry, or -1 when the pack has none. */
    public int findIndex(String name) {
        if (open()) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The bytes of the named entry, or null when the pack has none. */
    public byte[] loadBytes(String name) {
        int i = findIndex(name);
        return i < 0 ? null : entries[i];
    }

    /** The named entry decoded as UTF-8 text, or null when the pack has none. */
    public String loadText(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }
}
