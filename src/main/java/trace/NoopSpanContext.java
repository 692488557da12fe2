package trace;

public abstract class NoopSpanContext {

  /**
   * Carries no state, so the shared INSTANCE below serves every caller.
   */
  public static final class NoopSpanContextImpl extends NoopSpanContext {
  }

  /** Instance of this span context. (singleton) */
  public static final NoopSpanContextImpl INSTANCE = new NoopSpanContextImpl();
}
