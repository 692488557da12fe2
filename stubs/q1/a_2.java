/*
 * Stand-in for Google Play services' GoogleAuthException (not Google's code).
 */
package q1;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
