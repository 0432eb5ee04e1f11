/*
 * Tests AbstractParcel's tagged and untagged field writing with a parcel whose layout is one
 * shared list: writes append, and reads take from the head. An item's fields go through its
 * Parcelizer companion class. A writer and a reader over the same list show that each value comes
 * back in order, that a missing tag yields the read default, and that an item without a companion
 * is refused.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcelable;

import java.util.LinkedList;

import org.junit.Test;

public class AbstractParcelTest {

    /** A caller's layout: values in order, each tagged field preceded by its id. */
    static final class ListParcel extends AbstractParcel {
        /**
         * A tag is a separate object, so it can never be mistaken for an int value written to the
         * same list.
         */
        private record FieldId(int id) {}

        private final LinkedList<Object> values;

        ListParcel(LinkedList<Object> values) {
            super(new LookupMap<>(), new LookupMap<>(), new LookupMap<>());
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        private <T> T next() { return (T) values.poll(); }

        @Override protected void closeField() {}
        /**
         * The sub-parcel shares the list, so a nested item's fields sit inline between the outer
         * ones.
         */
        @Override protected AbstractParcel createSubParcel() { return new ListParcel(values); }
        @Override protected void writeFieldId(int fieldId) { values.add(new FieldId(fieldId)); }
        /**
         * The tag is consumed only when it is next in the list. Otherwise it stays for a later
         * read, and the caller falls back to its default.
         */
        @Override protected boolean readFieldId(int fieldId) {
            if (!new FieldId(fieldId).equals(values.peek())) {
                return false;
            }
            values.poll();
            return true;
        }
        @Override protected boolean readBoolean() { return next(); }
        @Override protected byte[] readByteArray() { return next(); }
        @Override protected CharSequence readCharSequence() { return next(); }
        @Override protected int readInt() { return next(); }
        @Override protected <T extends Parcelable> T readParcelable() { return next(); }
        @Override protected String readString() { return next(); }
        @Override protected void writeBoolean(boolean value) { values.add(value); }
        @Override protected void writeByteArray(byte[] value) { values.add(value); }
        @Override protected void writeCharSequence(CharSequence value) { values.add(value); }
        @Override protected void writeInt(int value) { values.add(value); }
        @Override protected void writeParcelable(Parcelable value) { values.add(value); }
        @Override protected void writeString(String value) { values.add(value); }
    }

    @Test
    public void writesAndReadsTaggedFieldsAndItems() {
        LinkedList<Object> stream = new LinkedList<>();
        ListParcel writer = new ListParcel(stream);
        writer.writeInt(5, 1);
        writer.writeString("AB123CD", 2);
        writer.writeVersionedParcelable(new Ticket(90, "ZZ999ZZ"), 4);
        writer.writeVersionedParcelable(null, 5);
        writer.writeVersionedParcelable(new Ticket(15, "XY"));

        ListParcel reader = new ListParcel(stream);
        assertEquals(5, reader.readInt(0, 1));
        assertEquals("AB123CD", reader.readString(null, 2));
        // Field 3 was never written, so the next element is tag 4. readFieldId answers false, and
        // the default true comes back.
        assertTrue(reader.readBoolean(true, 3));
        Ticket nested = reader.readVersionedParcelable(null, 4);
        assertEquals(90, nested.minutes);
        assertEquals("ZZ999ZZ", nested.plate);
        // Null was written under tag 5, so null comes back rather than the given default.
        assertNull(reader.readVersionedParcelable(new Ticket(1, "default"), 5));
        Ticket untagged = reader.readVersionedParcelable();
        assertEquals("XY", untagged.plate);
        // An empty list proves that the reads consumed exactly what the writes appended.
        assertTrue(stream.isEmpty());

        // Orphan has no OrphanParcelizer class alongside it, so the write is refused with this
        // message.
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> writer.writeVersionedParcelable(new Orphan()));
        assertEquals("Orphan does not have a Parcelizer", refused.getMessage());
    }
}

class Ticket implements ParcelItem {
    final int minutes;
    final String plate;

    Ticket(int minutes, String plate) {
        this.minutes = minutes;
        this.plate = plate;
    }
}

class TicketParcelizer {
    public static Ticket read(AbstractParcel parcel) {
        return new Ticket(parcel.readInt(0, 1), parcel.readString(null, 2));
    }

    public static void write(Ticket ticket, AbstractParcel parcel) {
        parcel.writeInt(ticket.minutes, 1);
        parcel.writeString(ticket.plate, 2);
    }
}

class Orphan implements ParcelItem {
}
