package t0;

import p0.l;

/**
 * In a_2, a returns the SQL text and h binds nothing.
 */
public interface e_2 {
    String a();

    void h(l program);
}
