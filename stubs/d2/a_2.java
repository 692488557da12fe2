/*
 * Stand-in for a merged static holder (not Google's or AndroidX's code): Play services'
 * ApiExceptionUtil.fromStatus, the member that the sign-in code calls, and the colour-science
 * statics of CamColor (sRGB linearisation and the CAM16 matrices, written from the CAM16 model).
 */
package d2;

import com.google.android.gms.common.api.Status;

public final class a_2 {
    private a_2() {
    }

    /** fromStatus */
    public static v1.b_2 A(Status status) {
        return new v1.b_2(status);
    }

    /** sRGB (linear, 0-100) to XYZ */
    public static final float[][] l0 = {
            {0.41233895F, 0.35762064F, 0.18051042F},
            {0.2126F, 0.7152F, 0.0722F},
            {0.01932141F, 0.11916382F, 0.95034478F}};

    /** XYZ to CAM16 cone responses */
    public static final float[][] i0 = {
            {0.401288F, 0.650173F, -0.051461F},
            {-0.250268F, 1.204414F, 0.045854F},
            {-0.002079F, 0.048952F, 0.953127F}};

    /** CAM16 cone responses to XYZ */
    public static final float[][] j0 = {
            {1.86206786F, -1.01125463F, 0.14918677F},
            {0.38752654F, 0.62144744F, -0.00897398F},
            {-0.01584150F, -0.03412294F, 1.04996444F}};

    /**
     * An 8-bit sRGB channel as linear light from 0 to 100.
     */
    public static float P(int channel) {
        float normalized = channel / 255.0F;
        return (normalized <= 0.04045F ? normalized / 12.92F : (float) Math.pow((normalized + 0.055F) / 1.055F, 2.4F)) * 100.0F;
    }
}
