package app.trace;

import java.util.Collections;
import java.util.List;

import trace.u_2;

public final class TraceHeaders extends u3.a_2 {

    /**
     * One-element immutable list; add or set throws UnsupportedOperationException.
     */
    public static final List<String> TRACE_HEADER_NAMES = Collections.singletonList("X-Cloud-Trace-Context");

    static {
        new u_2.a_2(u_2.a_2.a);
    }
}
