/*
 * Keeps one records list as parallel name, score and rank arrays and, for table index 0, one byte
 * blob per entry holding a stored shot. configure sizes the arrays and, when
 * LayoutEngine.snapshots is set, writes it with the saved state and level into entry 0. write
 * packs a shot into a blob, fillEntries unpacks it into Track objects and LayoutEngine's saved
 * fields, and lookupIndex reads just its first int. fillEntries returns -1 for an entry that write
 * has not filled or a list without extras.
 */
package unnamed;

public final class ItemRecord {

    // one records list: names, scores and ranks of its entries
    public String[] names;
    public int[] scores;
    public int[] ranks;

    // stored shots (table 0 only): stateBits, streak, then 16 balls
    public byte[][] extras;

    public ItemRecord alt;

    public int count;
    public int type;

    public final void configure(int size, int tableIndex) {
        names = new String[size];
        scores = new int[size];
        ranks = new int[size];
        count = size;
        type = size;
        if (tableIndex == 0) {
            extras = new byte[size][];
            if (LayoutEngine.snapshots != null) {
                write(0, LayoutEngine.savedState, LayoutEngine.savedLevel, LayoutEngine.snapshots);
            }
        }
    }

    public final void write(int index, int stateBits, int streak, Track[] tracks) {
        // Header of two ints (stateBits, streak) is 8 bytes, then ten 4-byte ints per track, so 16
        // tracks give 8 + 640 = 648 bytes.
        byte[] data = new byte[8 + tracks.length * 40];
        int at = putInt(data, 0, stateBits);
        at = putInt(data, at, streak);
        for (int i = 0; i < tracks.length; i++) {
            Track t = tracks[i];
            at = putInt(data, at, t.primary.x);
            at = putInt(data, at, t.primary.y);
            at = putInt(data, at, t.primary.z);
            at = putInt(data, at, t.secondary.x);
            at = putInt(data, at, t.secondary.y);
            at = putInt(data, at, t.secondary.z);
            at = putInt(data, at, t.bits);
            at = putInt(data, at, t.spin);
            at = putInt(data, at, t.spinX);
            at = putInt(data, at, t.spinY);
        }
        extras[index] = data;
    }

    public final int fillEntries(int index, Track[] out) {
        byte[] data;
        if (extras == null || (data = extras[index]) == null) {
            return -1;
        }
        int at = 8;
        // Stops at whichever ends first, out or the blob, so tracks past the blob's end keep their
        // values; empty slots get a new Track(i) first.
        for (int i = 0; i < out.length && at < data.length; i++) {
            if (out[i] == null) {
                out[i] = new Track(i);
            }
            Track t = out[i];
            t.primary.x = getInt(data, at);
            t.primary.y = getInt(data, at + 4);
            t.primary.z = getInt(data, at + 8);
            t.secondary.x = getInt(data, at + 12);
            t.secondary.y = getInt(data, at + 16);
            t.secondary.z = getInt(data, at + 20);
            t.bits = getInt(data, at + 24);
            t.spin = getInt(data, at + 28);
            t.spinX = getInt(data, at + 32);
            t.spinY = getInt(data, at + 36);
            at += 40;
        }
        // Header read last; the returned value equals the restored stateBits.
        LayoutEngine.savedState = getInt(data, 0);
        LayoutEngine.savedLevel = getInt(data, 4);
        return LayoutEngine.savedState;
    }

    public final int lookupIndex(int index) {
        return getInt(extras[index], 0);
    }

    private static int putInt(byte[] data, int at, int value) {
        // Big-endian, high byte first, matching getInt.
        data[at] = (byte) (value >> 24);
        data[at + 1] = (byte) (value >> 16);
        data[at + 2] = (byte) (value >> 8);
        data[at + 3] = (byte) value;
        return at + 4;
    }

    private static int getInt(byte[] data, int at) {
        // Only the first byte keeps its sign, giving the int's sign; the others are masked to stop
        // sign extension.
        return (data[at] << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }
}
