/*
 * Writes and reads keyed entries in a Parcel, each led by two ints: entry size and key. beginEntry
 * records each entry's header offset in indexTable and back-fills the previous entry's size when
 * the next one begins. seekToKey walks entries from readPosition using those sizes. startNested
 * makes a child sharing the parcel and the three registries, with the prefix indented two more
 * spaces.
 */
package parcel.writer;

import android.os.Parcel;
import android.util.SparseIntArray;

import l.Registry;

public final class ParcelWriter extends ParcelBase {
    public final Parcel parcel;
    public final int start;
    public final int end;
    public final SparseIntArray indexTable = new SparseIntArray();

    public final String prefix;

    public int lastIndex = -1;
    public int currentKey = -1;
    public int readPosition;

    public ParcelWriter(Parcel parcel) {
        // Window runs from the current position to the current data size, with an empty prefix and
        // new registries.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new Registry(),
                new Registry(), new Registry());
    }

    public ParcelWriter(Parcel parcel, int start, int end, String prefix,
                        Registry discovered, Registry initialized,
                        Registry initializing) {
        super(discovered, initialized, initializing);

        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.readPosition = start;
        this.prefix = prefix;
    }


    @Override
    public final ParcelWriter startNested() {
        // The child keeps this end while nothing has been read, otherwise it ends at the current
        // read position.
        return new ParcelWriter(
                parcel,
                parcel.dataPosition(),
                (readPosition == this.start) ? end : readPosition,
                prefix + "  ",
                discovered,
                initialized,
                initializing);
    }

    @Override
    public final boolean seekToKey(int key) {
        // Keys compare as decimal strings: seeking 10 from current key 7 stops with false because
        // "7" sorts after "10", while seeking 5 from 10 keeps scanning.
        while (readPosition < end) {
            if (currentKey == key) {
                return true;
            } else if (String.valueOf(currentKey).compareTo(
                    String.valueOf(key)) > 0) {
                return false;
            }

            parcel.setDataPosition(readPosition);
            final int itemSize = parcel.readInt();
            currentKey = parcel.readInt();
            // The stored size is measured from the header, so adding it lands on the next entry's
            // header.
            readPosition += itemSize;
        }
        return currentKey == key;
    }

    @Override
    public final void beginEntry(int key) {
        // Back-fills the previous size: a header at 100 with the next entry starting at 124 gets
        // 24.
        if (lastIndex >= 0) {
            final int header = indexTable.get(lastIndex);
            final int write = parcel.dataPosition();

            parcel.setDataPosition(header);
            parcel.writeInt(write - header);
            parcel.setDataPosition(write);
        }

        lastIndex = key;
        indexTable.put(key, parcel.dataPosition());
        // Placeholder size, overwritten when the next entry begins.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
