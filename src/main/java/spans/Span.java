package spans;

/**
 * A span of a trace; NoopSpan records nothing.
 */
public abstract class Span {

    public static final class NoopSpan extends Span {
    }
}
