/*
 * Checks how SimpleSQLiteQuery.Companion.bind passes an array of arguments to a
 * SupportSQLiteProgram. Each argument is bound by its Java type at its 1-based index.
 * RecordingProgram logs every bind call as text, so the order, kind, index and value can be
 * compared as one list.
 */
package app.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QueryBindingTest {

    /** Records each bind as "kind index value". */
    private static final class RecordingProgram implements SupportSQLiteProgram {
        final List<String> binds = new ArrayList<>();

        @Override public void bindDouble(int index, double value) { binds.add("double " + index + " " + value); }
        @Override public void bindString(int index, String value) { binds.add("string " + index + " " + value); }
        @Override public void bindNull(int index) { binds.add("null " + index); }
        @Override public void bindLong(int index, long value) { binds.add("long " + index + " " + value); }
        /**
         * Blobs are logged by length only, so a byte[] of 3 shows as "blob i 3".
         */
        @Override public void bindBlob(int index, byte[] value) { binds.add("blob " + index + " " + value.length); }
        @Override public void close() { }
    }

    @Test
    public void bindsEachArgumentByItsTypeAtItsOneBasedIndex() {
        RecordingProgram program = new RecordingProgram();
        // Expected mapping: null goes to bindNull, byte[] to blob, Float and Double to double, and
        // Long, Integer, Short and Byte to long. String goes to string, and true and false become
        // long 1 and 0.
        SimpleSQLiteQuery.Companion.bind(program, new Object[]{null, new byte[3], 1.5F, 2.25, 7L, 8, (short) 9, (byte) 10, "x", true, false});
        assertEquals(List.of("null 1", "blob 2 3", "double 3 1.5", "double 4 2.25", "long 5 7", "long 6 8",
                "long 7 9", "long 8 10", "string 9 x", "long 10 1", "long 11 0"), program.binds);
    }

    @Test
    public void rejectsAnUnsupportedTypeAfterBindingTheArgumentsBeforeIt() {
        RecordingProgram program = new RecordingProgram();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> SimpleSQLiteQuery.Companion.bind(program, new Object[]{"a", new Object()}));
        assertEquals(List.of("string 1 a"), program.binds);
        assertEquals(true, e.getMessage().contains("at index 2"));
    }
}
