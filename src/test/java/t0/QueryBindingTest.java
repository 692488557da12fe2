package t0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import p0.l;

public class QueryBindingTest {

    /** Records each bind as "kind index value". */
    private static final class RecordingProgram implements l {
        final List<String> binds = new ArrayList<>();

        @Override public void a(int index, double value) { binds.add("double " + index + " " + value); }
        @Override public void e(int index, String value) { binds.add("string " + index + " " + value); }
        @Override public void j(int index) { binds.add("null " + index); }
        @Override public void s(int index, long value) { binds.add("long " + index + " " + value); }
        @Override public void y(int index, byte[] value) { binds.add("blob " + index + " " + value.length); }
        @Override public void close() { }
    }

    @Test
    public void bindsEachArgumentByItsTypeAtItsOneBasedIndex() {
        RecordingProgram program = new RecordingProgram();
        a_2.a_3.a(program, new Object[]{null, new byte[3], 1.5F, 2.25, 7L, 8, (short) 9, (byte) 10, "x", true, false});
        assertEquals(List.of("null 1", "blob 2 3", "double 3 1.5", "double 4 2.25", "long 5 7", "long 6 8",
                "long 7 9", "long 8 10", "string 9 x", "long 10 1", "long 11 0"), program.binds);
    }

    @Test
    public void rejectsAnUnsupportedTypeAfterBindingTheArgumentsBeforeIt() {
        RecordingProgram program = new RecordingProgram();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> a_2.a_3.a(program, new Object[]{"a", new Object()}));
        assertEquals(List.of("string 1 a"), program.binds);
        assertEquals(true, e.getMessage().contains("at index 2"));
    }
}
