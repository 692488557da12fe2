package trace;

/**
 * A tracer that hands out spans which record nothing.
 */
public abstract class NoopTracer {

  public abstract spans.Span.NoopSpan getSpan();

  public abstract void clear();

  /** Implementation that always hands out the same span and does nothing on {@link #clear()}. */
  public static final class NoopTracerImpl extends NoopTracer {
    /**
     * Created once per tracer, so every getSpan call on the same tracer returns this same
     * instance.
     */
    public final spans.Span.NoopSpan span = new spans.Span.NoopSpan();

    /** {@inheritDoc} */
    @Override
    public final spans.Span.NoopSpan getSpan() {
      return span;
    }

    /** {@inheritDoc} */
    @Override
    public final void clear() {
    }
  }
}
