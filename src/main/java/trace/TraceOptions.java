/*
 * Wraps one byte of trace option bits, with value equality and a string form that shows only the
 * sampled bit.
 */
package trace;

import java.util.Arrays;

public final class TraceOptions {
    /**
     * Bit 0 marks a sampled trace; DEFAULT has no bits set, so it reads as not sampled.
     */
    private static final byte IS_SAMPLED = 1;
    public static final TraceOptions DEFAULT = new TraceOptions((byte) 0);
    public final byte options;

    /**
     * Create option.
     * @param options option bits
     */
    public TraceOptions(byte options) {
        this.options = options;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof TraceOptions)) { return false; }

        TraceOptions other = (TraceOptions) obj;
        if (this.options != other.options) { return false; }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Arrays.hashCode of a single byte gives 31 + options, so options 3 yields 34, and
        // toString shows sampled=true for it.
        return Arrays.hashCode(new byte[] { options });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "TraceOptions{"
                + "sampled=" + ((options & IS_SAMPLED) != 0)
                + "}";
    }

    /**
     * A builder that starts from the given options; app.trace.TraceHeaders makes one from DEFAULT.
     */
    public static final class Builder {

        public final TraceOptions options;

        /**
         * Keeps the given options as they are; nothing in this class changes them.
         */
        public Builder(TraceOptions options) {
            this.options = options;
        }
    }
}
