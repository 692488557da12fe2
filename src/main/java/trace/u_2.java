package trace;

/**
 * Trace-context pieces that app.trace.TraceHeaders sets up: a_2 holds the options a header carries.
 */
public final class u_2 {

    private u_2() {
    }

    public static final class a_2 {

        public static final TraceOptions a = TraceOptions.DEFAULT;

        public final TraceOptions options;

        public a_2(TraceOptions options) {
            this.options = options;
        }
    }
}
