package app.util;

import app.almanac.AlmanacCalculator;

/**
 * The app's shared small expressions: one periodic term of the almanac's series, and a key with
 * its number.
 */
public final class Expressions {

    private Expressions() {
    }

    /**
     * One term amplitude * cos(rate * t + phase) in degrees, added to the rest of the series.
     */
    public static double periodicTerm(double t, double rate, double phase, double amplitude, double rest) {
        return rest + amplitude * AlmanacCalculator.cosDegrees(AlmanacCalculator.normalizeDegrees(rate * t + phase));
    }

    public static String numberedKey(String key, int number) {
        return key + number;
    }
}
