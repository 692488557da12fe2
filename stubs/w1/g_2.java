/*
 * Stand-in for Google Play services' LifecycleFragment (not Google's code).
 */
package w1;

public interface g_2 {
    /** addCallback: keeps a callback under its tag. */
    void a(String tag, Object callback);
}
