package net.zaldatec.encircle_calendar_neo;

import android.app.Application;
import android.util.SparseIntArray;

/**
 * The application; it keeps the list widget's tap counts per cell for the double tap.
 */
public class MyApplication extends Application {

    public static MyApplication instance;

    public SparseIntArray launchCounts;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
