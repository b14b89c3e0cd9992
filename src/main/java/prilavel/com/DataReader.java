package prilavel.com;

import java.io.DataInputStream;

/**
 * Reads raw glyph text entries from container files laid out as LoadList's chapter files: a
 * 2-byte count N, N big-endian 4-byte offsets counted from the end of that table, and entry n
 * (1..N-1) running from offset n-1 to offset n. Book pages are the entries of
 * Settings.dataPathPrimary + "1". Nothing here returns null: a failure gives an empty array.
 */
public final class DataReader {
    /**
     * The page file while open holds it for a scan, with its offsets and the bytes read past
     * the table.
     */
    private DataInputStream pages;
    private int[] offsets;
    private int position;

    public DataReader(MBook book) {
    }

    public final byte[] readEntry(int index, String path) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readUnsignedShort();
            // Valid indices are 1..count-1. Entry 0 has no start offset, and any index outside
            // that range gives an empty array.
            if (index <= 0 || index >= count) {
                return new byte[0];
            }

            // Example: count 5, index 2. Skip 4 bytes to offset 1, read offsets 1 and 2, then skip
            // the remaining (5 - 2 - 1) * 4 = 8 table bytes plus from.
            in.skipBytes((index - 1) << 2);
            int from = in.readInt();
            int to = in.readInt();
            in.skipBytes(((count - index - 1) << 2) + from);

            byte[] data = new byte[to - from];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        } finally {
            try {
                // Errors while closing are ignored, so they never replace the returned entry.
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pages asked for in rising order while the file is open are read on from where the last one
     * ended; any other page opens the file again.
     */
    public final byte[] readPage(int page) {
        // Falls back to a fresh read when the file is not open, the page is outside the table, or
        // the page starts before the bytes already read, since the stream cannot go back.
        if (pages == null || page <= 0 || page >= offsets.length || offsets[page - 1] < position) {
            return readEntry(page, Settings.dataPathPrimary + "1");
        }
        try {
            // position counts bytes after the offset table, the same base the offsets use.
            pages.skipBytes(offsets[page - 1] - position);
            byte[] data = new byte[offsets[page] - offsets[page - 1]];
            pages.readFully(data);
            position = offsets[page];
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public final void open() {
        // Any earlier stream is closed first, so only one page stream is ever held.
        close();
        try {
            pages = new DataInputStream(getClass().getResourceAsStream(Settings.dataPathPrimary + "1"));
            offsets = new int[pages.readUnsignedShort()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = pages.readInt();
            }
            position = 0;
        } catch (Exception e) {
            e.printStackTrace();
            // With pages null, readPage keeps working through readEntry.
            pages = null;
        }
    }

    public final void close() {
        if (pages != null) {
            try {
                pages.close();
            } catch (Exception e) {
            }
            pages = null;
        }
    }
}
