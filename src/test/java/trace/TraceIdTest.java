/*
 * Checks that a TraceId made with no arguments equals INVALID, which prints as 32 zero digits,
 * under equals, compareTo and hashCode, and does not equal a string.
 */
package trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TraceIdTest {

    @Test
    public void printsAs32HexDigitsAndComparesByValue() {
        TraceId id = new TraceId();
        assertEquals("TraceId{traceId=00000000000000000000000000000000}", TraceId.INVALID.toString());
        assertEquals(TraceId.INVALID, id);
        assertEquals(0, id.compareTo(TraceId.INVALID));
        assertEquals(TraceId.INVALID.hashCode(), id.hashCode());
        assertNotEquals(id, "TraceId");
    }
}
