/*
 * Computes calendar values from a Gregorian date: a day count, sun and moon longitudes from nested
 * trigonometric series, iterative searches for when the sun reaches a longitude boundary and for
 * new moons, and from those a lunisolar month and day that select one of six day labels, plus the
 * name of any 15-degree term starting on a date. All working values are static fields that rokuyo
 * overwrites on every call, so calls must not overlap. solarTermName reads the static julianDay
 * that rokuyo leaves behind. The searches hold instants as whole day plus fraction, shifted by
 * 0.375 and restored on return.
 */
package app.almanac;

public final class AlmanacCalculator {

    /**
     * year, month and day hold the Gregorian date of the latest rokuyo call.
     */
    public static int year;

    public static int month;

    public static int day;

    /**
     * Set to the requested day count by rokuyo, then reused as the search start for each new moon,
     * so after a call it holds the last such start.
     */
    public static double julianDay;

    /**
     * Shared loop counter; the month lookup in rokuyo uses its value after the loop ends.
     */
    public static int index;

    /**
     * Four consecutive instants when the sun reaches a multiple of 30 degrees, as {day count with
     * fraction, longitude}; row 0 is the multiple of 90 degrees reached at or before the requested
     * date.
     */
    public static final double[][] solarTerms = new double[4][2];

    public static final double[][] termAnchors = new double[4][2];

    public static final double[] newMoons = new double[6];

    /**
     * {lunar year, leap flag, lunar month, day of month} from the latest rokuyo call.
     */
    public static final int[] lunarDate = new int[4];

    public static double cosDegrees(double deg) {
        return Math.cos(deg * Math.PI / 180.0);
    }

    /**
     * Removes whole turns to wrap into 0..360: 725 gives 5, and -30 gives 360 - 30 = 330.
     */
    public static double normalizeDegrees(double deg) {
        double degNorm;

        if (deg < 0.0) {
            double degAbs = -deg;
            degNorm = degAbs - (int) (degAbs / 360.0) * 360.0;
            degNorm = 360.0 - degNorm;
        } else {
            degNorm = deg - (int) (deg / 360.0) * 360.0;
        }

        return degNorm;
    }

    /**
     * January and February count as months 13 and 14 of the previous year so the leap day falls at
     * the end, and the truncated sums apply the 4/100/400 leap rule. Example: 2000-01-01 becomes
     * year 1999, month 13, giving 730134 + 4 - 19 + 336 + 1721088 + 1 = 2451544.
     */
    public static double toJulianDay(int year, int month, int day) {
        if (month < 3) {
            year -= 1.0;
            month += 12.0;
        }

        return (int) ((double) (int) (365.25 * year) + (int) (year / 400.0) - (int) (year / 100.0) + (int) ((month - 2.0) * 30.59)) + 1721088 + day;
    }

    // Ecliptic longitude of the sun in degrees; t is counted in Julian centuries from J2000.0.
    public static double sunLongitude(double t) {
        // Each periodicTerm call receives the result of the next one as its last argument, so the
        // innermost cosine term is evaluated first and the chain yields a single correction value.
        double periodicTerms = app.util.Expressions.periodicTerm(t, 71998.1, 265.1, 0.02,
                app.util.Expressions.periodicTerm(t, 32964.0, 158.0, 0.002,
                app.util.Expressions.periodicTerm(t, 19.0, 159.0, 0.0018,
                app.util.Expressions.periodicTerm(t, 445267.0, 208.0, 0.0018,
                app.util.Expressions.periodicTerm(t, 45038.0, 254.0, 0.0015,
                app.util.Expressions.periodicTerm(t, 22519.0, 352.0, 0.0013,
                app.util.Expressions.periodicTerm(t, 65929.0, 45.0, 0.0007,
                app.util.Expressions.periodicTerm(t, 3035.0, 110.0, 0.0007,
                app.util.Expressions.periodicTerm(t, 9038.0, 64.0, 0.0007,
                app.util.Expressions.periodicTerm(t, 33718.0, 316.0, 0.0006,
                app.util.Expressions.periodicTerm(t, 155.0, 118.0, 0.0005,
                app.util.Expressions.periodicTerm(t, 2281.0, 221.0, 0.0005,
                app.util.Expressions.periodicTerm(t, 29930.0, 48.0, 0.0004, cosDegrees(normalizeDegrees(31557.0 * t + 161.0)) * 0.0004)))))))))))));
        // Its cosine scales both the 1.9147-degree main correction and a term that grows with t.
        double meanAnomaly = normalizeDegrees(35999.05 * t + 267.52);
        double correctedTerms = periodicTerms - cosDegrees(meanAnomaly) * (0.0048 * t);
        double equationOfCenter = cosDegrees(meanAnomaly) * 1.9147 + correctedTerms;
        // The mean longitude 280.4659 + 36000.7695 t plus the corrections is wrapped at each step
        // so the result stays within 0..360.
        return normalizeDegrees(normalizeDegrees(normalizeDegrees(36000.7695 * t) + 280.4659) + equationOfCenter);
    }

    public static double absoluteValue(double value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    // Iterates from the given Julian day towards the nearest preceding new moon.
    public static double findNewMoon(double startDay) {
        double day = (int) startDay;
        double dayFraction = startDay - day - 0.375;
        double resultFraction = 0.0;
        double stepFraction = 1.0;
        int iteration = 1;
        double stepWhole = 0.0;

        while (true) {
            // Stops once the last correction is at most one second (1/86400 day); the initial
            // stepFraction of 1.0 forces the first pass.
            if (!(absoluteValue(stepWhole + stepFraction) > 1.0 / 86400.0)) {
                startDay = day;
                resultFraction = dayFraction;
                break;
            }

            double t = (day - 2.451545E+6) / 36525.0 + (0.5 + dayFraction) / 36525.0;
            double sunLongitude = sunLongitude(t);
            double moonAdjustment = app.util.Expressions.periodicTerm(t, 477198.868, 44.963, 6.2888,
                    app.util.Expressions.periodicTerm(t, 413335.35, 10.74, 1.274,
                    app.util.Expressions.periodicTerm(t, 890534.22, 145.7, 0.6583,
                    app.util.Expressions.periodicTerm(t, 954397.74, 179.93, 0.2136,
                    app.util.Expressions.periodicTerm(t, 35999.05, 87.53, 0.1851,
                    app.util.Expressions.periodicTerm(t, 966404.0, 276.5, 0.1144,
                    app.util.Expressions.periodicTerm(t, 63863.5, 124.2, 0.0588,
                    app.util.Expressions.periodicTerm(t, 377336.3, 13.2, 0.0571,
                    app.util.Expressions.periodicTerm(t, 1367733.1, 280.7, 0.0533,
                    app.util.Expressions.periodicTerm(t, 854535.2, 148.2, 0.0458,
                    app.util.Expressions.periodicTerm(t, 441199.8, 47.4, 0.0409,
                    app.util.Expressions.periodicTerm(t, 445267.1, 27.9, 0.0347,
                    app.util.Expressions.periodicTerm(t, 513197.9, 222.5, 0.0304,
                    app.util.Expressions.periodicTerm(t, 75870.0, 41.0, 0.0154,
                    app.util.Expressions.periodicTerm(t, 1443603.0, 52.0, 0.0125,
                    app.util.Expressions.periodicTerm(t, 489205.0, 142.0, 0.011,
                    app.util.Expressions.periodicTerm(t, 1303870.0, 246.0, 0.0107,
                    app.util.Expressions.periodicTerm(t, 1431597.0, 315.0, 0.01,
                    app.util.Expressions.periodicTerm(t, 826671.0, 111.0, 0.0085,
                    app.util.Expressions.periodicTerm(t, 449334.0, 188.0, 0.0079,
                    app.util.Expressions.periodicTerm(t, 926533.0, 323.0, 0.0068,
                    app.util.Expressions.periodicTerm(t, 31932.0, 107.0, 0.0052,
                    app.util.Expressions.periodicTerm(t, 481266.0, 205.0, 0.005,
                    app.util.Expressions.periodicTerm(t, 1331734.0, 283.0, 0.004,
                    app.util.Expressions.periodicTerm(t, 1844932.0, 56.0, 0.004,
                    app.util.Expressions.periodicTerm(t, 133.0, 29.0, 0.004,
                    app.util.Expressions.periodicTerm(t, 1781068.0, 21.0, 0.0038,
                    app.util.Expressions.periodicTerm(t, 541062.0, 259.0, 0.0037,
                    app.util.Expressions.periodicTerm(t, 1934.0, 145.0, 0.0028,
                    app.util.Expressions.periodicTerm(t, 918399.0, 182.0, 0.0027,
                    app.util.Expressions.periodicTerm(t, 1379739.0, 17.0, 0.0026,
                    app.util.Expressions.periodicTerm(t, 99863.0, 122.0, 0.0024,
                    app.util.Expressions.periodicTerm(t, 922466.0, 163.0, 0.0023,
                    app.util.Expressions.periodicTerm(t, 818536.0, 151.0, 0.0022,
                    app.util.Expressions.periodicTerm(t, 990397.0, 357.0, 0.0021,
                    app.util.Expressions.periodicTerm(t, 71998.0, 85.0, 0.0021,
                    app.util.Expressions.periodicTerm(t, 341337.0, 16.0, 0.0021,
                    app.util.Expressions.periodicTerm(t, 401329.0, 274.0, 0.0018,
                    app.util.Expressions.periodicTerm(t, 1856938.0, 152.0, 0.0016,
                    app.util.Expressions.periodicTerm(t, 1267871.0, 249.0, 0.0012,
                    app.util.Expressions.periodicTerm(t, 1920802.0, 186.0, 0.0011,
                    app.util.Expressions.periodicTerm(t, 858602.0, 129.0, 0.0009,
                    app.util.Expressions.periodicTerm(t, 1403732.0, 98.0, 0.0008,
                    app.util.Expressions.periodicTerm(t, 790672.0, 114.0, 0.0007,
                    app.util.Expressions.periodicTerm(t, 405201.0, 50.0, 0.0007,
                    app.util.Expressions.periodicTerm(t, 485333.0, 186.0, 0.0007,
                    app.util.Expressions.periodicTerm(t, 27864.0, 127.0, 0.0007,
                    app.util.Expressions.periodicTerm(t, 111869.0, 38.0, 0.0006,
                    app.util.Expressions.periodicTerm(t, 2258267.0, 156.0, 0.0006,
                    app.util.Expressions.periodicTerm(t, 1908795.0, 90.0, 0.0005,
                    app.util.Expressions.periodicTerm(t, 1745069.0, 24.0, 0.0005,
                    app.util.Expressions.periodicTerm(t, 509131.0, 242.0, 0.0005,
                    app.util.Expressions.periodicTerm(t, 39871.0, 223.0, 0.0004,
                    app.util.Expressions.periodicTerm(t, 12006.0, 187.0, 0.0004,
                    app.util.Expressions.periodicTerm(t, 958465.0, 340.0, 0.0003,
                    app.util.Expressions.periodicTerm(t, 381404.0, 354.0, 0.0003,
                    app.util.Expressions.periodicTerm(t, 349472.0, 337.0, 0.0003,
                    app.util.Expressions.periodicTerm(t, 1808933.0, 58.0, 0.0003,
                    app.util.Expressions.periodicTerm(t, 549197.0, 220.0, 0.0003,
                    app.util.Expressions.periodicTerm(t, 4067.0, 70.0, 0.0003, cosDegrees(normalizeDegrees(2322131.0 * t + 191.0)) * 0.0003))))))))))))))))))))))))))))))))))))))))))))))))))))))))))));
            double moonLongitude = normalizeDegrees(normalizeDegrees(normalizeDegrees(481267.8809 * t) + 218.3162) + moonAdjustment);
            double longitudeDifference = moonLongitude - sunLongitude;

            // On the first pass a negative elongation is wrapped to positive so the estimate moves
            // back. Later, the case of the sun near 0 degrees with the moon above 300, and any
            // difference beyond 40 degrees, are wrapped so a crossing of 0/360 does not give a
            // wrong-signed step.
            if (iteration == 1 && longitudeDifference < 0) {
                longitudeDifference = normalizeDegrees(longitudeDifference);
            } else if (sunLongitude >= 0.0 && sunLongitude <= 20.0 && moonLongitude >= 300.0) {
                longitudeDifference = 360.0 - normalizeDegrees(longitudeDifference);
            } else if (absoluteValue(longitudeDifference) > 40.0) {
                longitudeDifference = normalizeDegrees(longitudeDifference);
            }

            // Degrees of elongation become days at 29.530589 days per 360 degrees: 90 degrees
            // gives 7.3826 days, split into stepWhole 7 and stepFraction 0.3826, both subtracted
            // from the estimate.
            longitudeDifference = longitudeDifference * 29.530589 / 360.0;
            stepWhole = (int) longitudeDifference;
            stepFraction = longitudeDifference - stepWhole;
            day -= stepWhole;
            dayFraction -= stepFraction;

            // Borrows a whole day so the fraction stays within 0..1.
            if (dayFraction < 0.0) {
                dayFraction += 1.0;
                day -= 1.0;
            }

            // If the search has still not converged after 15 passes, it restarts from the start of
            // the day 26 days before the original start.
            if (iteration == 15 && absoluteValue(stepWhole + stepFraction) > 1.0 / 86400.0) {
                day = (int) (startDay - 26.0);
                dayFraction = 0.0;
            } else if (iteration > 30 && absoluteValue(stepWhole + stepFraction) > 1.0 / 86400.0)
                // Without convergence the start day itself is returned.
                break;

            iteration++;
        }

        return resultFraction + startDay + 0.375;
    }

    /**
     * Compares the sun's longitude on this day and on the next, each rounded down to a multiple of
     * 15 degrees. A change means a term begins within the day, and the name at index next/15 is
     * returned; otherwise the result is empty. Example: 14.8 and 15.7 degrees become 0 and 15,
     * giving index 1. currentNoon is taken from the static julianDay, not from currentDate.
     */
    public static String solarTermName(int year, int month, int day) {
        double currentTermLongitude, nextTermLongitude;
        double currentDate = toJulianDay(year, month, day), currentNoon = Math.floor(julianDay);

        currentTermLongitude = sunLongitude((currentNoon - 2.451545E+6) / 36525.0 + (currentDate - currentNoon - 0.375 + 0.5) / 36525.0);
        double nextDate = currentDate + 1.0;
        double nextNoon = Math.floor(nextDate);
        nextTermLongitude = sunLongitude((nextNoon - 2.451545E+6) / 36525.0 + (nextDate - nextNoon - 0.375 + 0.5) / 36525.0);
        currentTermLongitude = 15.0 * Math.floor(currentTermLongitude / 15.0);
        nextTermLongitude = 15.0 * Math.floor(nextTermLongitude / 15.0);
        return currentTermLongitude != nextTermLongitude ? new String[] {"春分", "清明", "穀雨", "立夏", "小満", "芒種", "夏至", "小暑", "大暑", "立秋", "処暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至", "小寒", "大寒", "立春", "雨水", "啓蟄"}[(int) (nextTermLongitude / 15.0)] : "";
    }

    /**
     * Returns the six-day label for a date, and as side effects fills solarTerms, newMoons and
     * lunarDate.
     */
    public static String rokuyo(final int year, final int month, final int day) {
        double searchStart, targetLongitude, step;
        boolean precedingIntercalation = false;

        AlmanacCalculator.year = year;
        AlmanacCalculator.month = month;
        AlmanacCalculator.day = day;
        final double currentDate = toJulianDay(year, month, day);
        julianDay = currentDate;
        lunarDate[0] = AlmanacCalculator.year;
        lunarDate[2] = AlmanacCalculator.month;
        lunarDate[3] = AlmanacCalculator.day;
        final int dayNumber = (int) currentDate;

        double wholeDay = dayNumber;
        double dayFraction = currentDate - wholeDay - 0.375;
        // The target is the multiple of 90 degrees at or below the sun's longitude on the date, so
        // 100 degrees gives 90.
        targetLongitude = (int) (sunLongitude((wholeDay - 2.451545E+6) / 36525.0 + (dayFraction + 0.5) / 36525.0) / 90.0) * 90;

        double stepFraction = 1.0, stepWhole = 0.0;

        // Each pass moves the estimate by the remaining angle at 365.2/360 days per degree, after
        // wrapping the angle into -180..180 so targets near 0/360 step the short way. With the sun
        // 10 degrees past the target, that is about 10.14 days back.
        while (absoluteValue(stepWhole + stepFraction) > 1.0 / 86400.0) {
            step = sunLongitude((wholeDay - 2.451545E+6) / 36525.0 + (dayFraction + 0.5) / 36525.0) - targetLongitude;

            if (step > 180.0) {
                step -= 360.0;
            } else if (step < -180.0) {
                step += 360.0;
            }

            step = step * 365.2 / 360.0;
            stepWhole = (int) step;
            stepFraction = step - stepWhole;
            wholeDay -= stepWhole;
            dayFraction -= stepFraction;

            if (dayFraction < 0.0) {
                dayFraction += 1.0;
                wholeDay -= 1.0;
            }
        }

        // The 0.375 offset is added back to the fraction before the whole day is added.
        termAnchors[0][0] = dayFraction += 0.375;
        termAnchors[0][0] += wholeDay;
        termAnchors[0][1] = targetLongitude;
        solarTerms[0][0] = termAnchors[0][0];
        solarTerms[0][1] = termAnchors[0][1];

        // Each later term is searched from 32 days after the previous one. Flooring the longitude
        // there to a multiple of 30 picks the boundary, and stepWhole starts at 1 only so the loop
        // is entered.
        for (index = 1; index < 4; ++index) {
            searchStart = solarTerms[index - 1][0] + 32.0;
            wholeDay = (int) searchStart;
            dayFraction = searchStart - wholeDay - 0.375;
            targetLongitude = (int) (sunLongitude((wholeDay - 2.451545E+6) / 36525.0 + (dayFraction + 0.5) / 36525.0) / 30.0) * 30.0;
            stepWhole = 1.0;
            stepFraction = 0.0;

            while (absoluteValue(stepWhole + stepFraction) > 1.0 / 86400.0) {
                double termStep = sunLongitude((wholeDay - 2.451545E+6) / 36525.0 + (dayFraction + 0.5) / 36525.0) - targetLongitude;

                if (termStep > 180.0) {
                    termStep -= 360.0;
                } else if (termStep < -180.0) {
                    termStep += 360.0;
                }

                termStep = termStep * 365.2 / 360.0;
                stepWhole = (int) termStep;
                dayFraction -= stepFraction = termStep - stepWhole;
                wholeDay -= stepWhole;

                if (dayFraction < 0.0) {
                    dayFraction += 1.0;
                    --wholeDay;
                }
            }

            solarTerms[index][0] = dayFraction + 0.375 + wholeDay;
            solarTerms[index][1] = targetLongitude;
        }

        // The first new moon is at or before the anchor term. Each later one is searched 30 days
        // on, and a result within 26 days of the previous one is searched again from 35 days on.
        newMoons[0] = findNewMoon(solarTerms[0][0]);

        for (index = 1; index < 5; ++index) {
            julianDay = newMoons[index - 1] + 30.0;
            newMoons[index] = findNewMoon(julianDay);

            if (absoluteValue((int) newMoons[index - 1] - (int) newMoons[index]) <= 26.0) {
                newMoons[index] = findNewMoon(newMoons[index - 1] + 35.0);
            }
        }

        // Realigns so the anchor term's day is on or after newMoons[0] and before newMoons[1]. The
        // list shifts down with a new last moon, or shifts up with a new first moon found from 27
        // days earlier.
        if ((int) newMoons[1] <= (int) solarTerms[0][0]) {
            for (index = 0; index < 5; ++index) {
                newMoons[index] = newMoons[index + 1];
            }

            newMoons[4] = findNewMoon(newMoons[3] + 35.0);
        } else if ((int) newMoons[0] > (int) solarTerms[0][0]) {
            for (index = 4; index > 0; --index) {
                newMoons[index] = newMoons[index - 1];
            }

            newMoons[0] = findNewMoon(newMoons[0] - 27.0);
        }

        // Five new moons bound four months; if the fifth falls on or before the fourth term's day,
        // one of those months lacks a term and is marked leap below.
        if ((int) newMoons[4] <= (int) solarTerms[3][0]) {
            precedingIntercalation = true;
        }

        // Each row is {month number, leap flag 0 or 1, first day count}.
        int[][] kyuuReki = new int[5][3];
        // The month number comes from the anchor term: 270 degrees gives 9 + 2 = 11, and 0 degrees
        // gives 2.
        kyuuReki[0][0] = ((int) (solarTerms[0][1] / 30.0)) + 2;

        if (kyuuReki[0][1] > 12) {
            kyuuReki[0][0] -= 12;
        }

        kyuuReki[0][2] = (int) newMoons[0];
        kyuuReki[0][1] = 0;

        for (index = 1; index < 5; ++index) {
            // While the flag is set, the first of months 1 to 3 whose term day is not strictly
            // inside it repeats the previous number with leap flag 1, and the flag is cleared.
            // Example: 11, 12 and a month without a term become 11, 12, leap 12, and the next
            // month becomes 1.
            if (precedingIntercalation && index != 1 && ((int) solarTerms[index - 1][0] <= (int) newMoons[index - 1] || (int) solarTerms[index - 1][0] >= (int) newMoons[index])) {
                kyuuReki[index - 1][0] = kyuuReki[index - 2][0];
                kyuuReki[index - 1][1] = 1;
                kyuuReki[index - 1][2] = (int) newMoons[index - 1];
                precedingIntercalation = false;
            }

            kyuuReki[index][0] = kyuuReki[index - 1][0] + 1;

            if (kyuuReki[index][0] > 12) {
                kyuuReki[index][0] -= 12;
            }

            kyuuReki[index][2] = (int) newMoons[index];
            kyuuReki[index][1] = 0;
        }

        boolean exactMatch = false;

        // Finds the last month starting on or before the date. An exact start stops the scan
        // there; otherwise the scan stops at the first later start, or after all five months, and
        // steps back one.
        for (index = 0; index < 5; ++index) {
            if (dayNumber < kyuuReki[index][2]) break;
            if (dayNumber == kyuuReki[index][2]) {
                exactMatch = true;
                break;
            }
        }

        if (!exactMatch) {
            --index;
        }

        lunarDate[1] = kyuuReki[index][1];
        lunarDate[2] = kyuuReki[index][0];
        // Counts from 1, so a date four days after the month's first day gives 5.
        lunarDate[3] = dayNumber - kyuuReki[index][2] + 1;

        // Lunar months 10 to 12 that are later than the Gregorian month belong to the previous
        // lunar year, as with a January date in lunar month 12.
        if (lunarDate[2] > 9 && lunarDate[2] > AlmanacCalculator.month) {
            --lunarDate[0];
        }

        // Fixed one-day correction for this range of Julian days.
        if (currentDate >= 2.45781E+6 && currentDate <= 2.457839E+6)
            if (++lunarDate[3] > 30) {
                // A day pushed past 30 becomes day 1 of the next month number.
                lunarDate[2] += 1;
                lunarDate[3] = 1;
            }

        // Index (month + day - 2) mod 6: day 1 of month 1 gives the first label and day 1 of month
        // 2 the second; the leap flag plays no part.
        return new String[] {"先勝", "友引", "先負", "仏滅", "大安", "赤口"}[(lunarDate[2] + lunarDate[3] - 2) % 6];
    }
}
