/*
 * Names the trace-context HTTP header as an immutable one-element list, alongside the inherited
 * text trace format.
 */
package app.trace;

import java.util.Collections;
import java.util.List;

import trace.TraceOptions;

public final class TraceHeaders extends trace.TextFormat {

    public static final List<String> TRACE_HEADER_NAMES = Collections.singletonList("X-Cloud-Trace-Context");

    static {
        new TraceOptions.Builder(TraceOptions.DEFAULT);
    }
}
