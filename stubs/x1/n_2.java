/*
 * Stand-in for Google Play services' Preconditions (not Google's code).
 */
package x1;

import android.text.TextUtils;

public final class n_2 {
    private n_2() {
    }

    /** checkNotNull */
    public static <T> T f(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /** checkNotEmpty */
    public static String c(String string) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return string;
    }
}
