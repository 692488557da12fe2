/*
 * Stand-in for Google Play services' ApiException (not Google's code): carries the failed Status.
 */
package v1;

import com.google.android.gms.common.api.Status;

public class b_2 extends Exception {
    public final Status c;

    public b_2(Status status) {
        super(status.d + ": ");
        this.c = status;
    }
}
