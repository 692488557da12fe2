package t0;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;

/**
 * a_2 is one e_2 that r and w can take as their query.
 */
public interface b_2 extends Closeable {

    void b();

    void c();

    void d(String sql);

    Cursor r(e_2 query, CancellationSignal cancellationSignal);

    Cursor w(e_2 query);

    f_2 g(String sql);

    boolean isOpen();

    boolean k();

    boolean q();

    void t();

    void v();

}
