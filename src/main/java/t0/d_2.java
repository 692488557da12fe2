package t0;

import java.io.Closeable;

/**
 * When called from a_2.a_3.a, the index is 1 for the first argument.
 */
public interface d_2 extends Closeable {

    void e(int index, String value);

    void j(int index);

    void s(int index, long value);

    void y(int index, byte[] value);

}
