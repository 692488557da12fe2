package p0;

/**
 * The program that a t0 query binds its arguments to: the statement binders, and doubles too.
 */
public interface l extends t0.d_2 {

    void a(int index, double value);
}
