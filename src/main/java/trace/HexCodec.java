package trace;

/**
 * Writes longs as lower-case hex digits.
 */
public final class HexCodec {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexCodec() {
    }

    /**
     * Writes the 16 hex digits of value into dest from offset, most significant first.
     */
    public static void encode(long value, char[] dest, int offset) {
        for (int i = 15; i >= 0; i--) {
            dest[offset + i] = DIGITS[(int) (value & 0xF)];
            value >>>= 4;
        }
    }
}
