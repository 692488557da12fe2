package trace;

/**
 * The base of a header format that carries a trace context in requests.
 */
public abstract class TextFormat {
}
