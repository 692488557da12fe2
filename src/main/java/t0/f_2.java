package t0;

/**
 * b_2.g returns this for an SQL string, and it adds A and f to d_2.
 */
public interface f_2 extends d_2 {

    long A();

    int f();
}
