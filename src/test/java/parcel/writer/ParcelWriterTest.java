/*
 * Tests ParcelWriter's keyed entries in a Parcel. Before each test, one writer writes entries 1,
 * 10 and 9, with each value written after its beginEntry, and then rewinds the parcel. The tests
 * read the entries back by key with seekToKey and check what a nested writer shares with its
 * parent.
 */
package parcel.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {

    private final Parcel parcel = Parcel.obtain();

    /** Entries in the order their keys sort as decimal strings: 1, 10, 9. */
    @Before
    public void writeEntries() {
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.beginEntry(1);
        parcel.writeInt(100);
        writer.beginEntry(10);
        parcel.writeString("ten");
        writer.beginEntry(9);
        parcel.writeLong(9L);
        writer.beginEntry(99); // back-fills the size of entry 9
        parcel.setDataPosition(0);
    }

    @Test
    public void entriesAreFoundByKey() {
        // Keys are sought in the order they were written, and each seek leaves the position at
        // that entry's value.
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.seekToKey(1));
        assertEquals(100, parcel.readInt());
        assertTrue(reader.seekToKey(10));
        assertEquals("ten", parcel.readString());
        assertTrue(reader.seekToKey(9));
        assertEquals(9L, parcel.readLong());
    }

    @Test
    public void keyOrderMissingKeyAndNestedWriter() {
        ParcelWriter reader = new ParcelWriter(parcel);
        // The nested writer starts at the current position and shares the parent's end and
        // registries.
        ParcelWriter nested = reader.startNested();
        assertEquals(parcel.dataPosition(), nested.start);
        assertEquals(reader.end, nested.end);
        assertSame(reader.initialized, nested.initialized);

        // As decimal strings the keys run "1", "10", "9", and 5 is none of them.
        assertFalse(reader.seekToKey(5));
        // A fresh reader from position 0 is used for the order check.
        parcel.setDataPosition(0);
        reader = new ParcelWriter(parcel);
        assertTrue(reader.seekToKey(9));
        assertFalse(reader.seekToKey(10)); // 10 sorts before 9
    }
}
