/*
 * Holds a 128-bit trace identifier as two longs and gives it value equality, a hash and an
 * ordering over both halves.
 */
package trace;

public final class TraceId implements Comparable<TraceId> {
  public final long high;
  public final long low;

  public static final TraceId INVALID = new TraceId();

  public TraceId() {
      this.high = 0;
      this.low = 0;
  }

  /** {@inheritDoc} */
  @Override
  public int compareTo(TraceId other) {
    // Orders by high, then by low, using signed comparison, so a half of -1 sorts before 0. For
    // equal highs with lows 1 and 2 the result is -1.
    if (this.high == other.high) {
      if (this.low == other.low) {
        return 0;
      } else {
        return this.low < other.low ? -1 : 1;
      }
    } else {
      return this.high < other.high ? -1 : 1;
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) { return true; }
    if (!(obj instanceof TraceId)) { return false; }

    TraceId other = (TraceId) obj;
    if (this.high != other.high) { return false; }
    if (this.low != other.low) { return false; }

    return true;
  }

  /** {@inheritDoc} */
  @Override
  public int hashCode() {
      // Each long is folded to 32 bits by xoring its two halves, then the parts are combined as
      // (high + 31) * 31 + low; high 0 and low 5 give 966.
      return ((((int) (this.high ^ (this.high >>> 32)) + 31) * 31) + ((int) (this.low ^ (this.low >>> 32))));
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // 16 hex characters per long
    char[] str = new char[32];
    HexCodec.encode(high, str, 0);
    HexCodec.encode(low, str, 16);
    return "TraceId{traceId=" + new String(str) + "}";
  }
}
