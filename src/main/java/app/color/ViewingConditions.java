/*
 * Computes the CAM16 constants that depend only on the viewing situation: make derives every value
 * from a white point, adapting luminance, background L*, surround and discounting flag, and the
 * private constructor only stores them. DEFAULT is built through make at class initialisation.
 */
package app.color;

/**
 * CAM16 viewing conditions (AndroidX keeps its own package-private). DEFAULT: sRGB's D65 white, an
 * adapting luminance of a mid-grey (L* 50) surround at 200/pi, average surround, illuminant not
 * discounted.
 */
public final class ViewingConditions {

    /**
     * yFromLstar(50) is about 18.42, so the adapting luminance is 200/π × 18.42 / 100 ≈ 11.73;
     * surround 2.0 gives f = 1.0.
     */
    public static final ViewingConditions DEFAULT = make(new float[]{95.047F, 100.0F, 108.883F},
            (float) (200.0 / Math.PI * yFromLstar(50.0) / 100.0), 50.0F, 2.0F, false);

    /** achromatic response of white */
    public final float aw;
    /** background induction factor */
    public final float nbb;
    /** chromatic induction factor */
    public final float ncb;
    /** surround exponent */
    public final float c;
    /** chromatic surround factor */
    public final float nc;
    /** background relative luminance */
    public final float n;
    /** degree-of-adaptation factors per cone */
    public final float[] rgbD;
    /** luminance-level adaptation factor */
    public final float fl;
    /** fourth root of fl */
    public final float flRoot;
    /** base exponential nonlinearity */
    public final float z;

    private ViewingConditions(float aw, float nbb, float ncb, float c, float nc, float n, float[] rgbD, float fl, float flRoot, float z) {
        this.aw = aw;
        this.nbb = nbb;
        this.ncb = ncb;
        this.c = c;
        this.nc = nc;
        this.n = n;
        this.rgbD = rgbD;
        this.fl = fl;
        this.flRoot = flRoot;
        this.z = z;
    }

    /**
     * L* to luminance Y on a 0-100 scale: cube law above L* 8, linear below; 50 gives about 18.42.
     */
    private static double yFromLstar(double lstar) {
        double fy = (lstar + 16.0) / 116.0;
        return 100.0 * (lstar > 8.0 ? fy * fy * fy : lstar / (24389.0 / 27.0));
    }

    static ViewingConditions make(float[] whitePoint, float adaptingLuminance, float backgroundLstar, float surround, boolean discountingIlluminant) {
        float[][] matrix = CamUtils.XYZ_TO_CAM16RGB;
        float rW = whitePoint[0] * matrix[0][0] + whitePoint[1] * matrix[0][1] + whitePoint[2] * matrix[0][2];
        float gW = whitePoint[0] * matrix[1][0] + whitePoint[1] * matrix[1][1] + whitePoint[2] * matrix[1][2];
        float bW = whitePoint[0] * matrix[2][0] + whitePoint[1] * matrix[2][1] + whitePoint[2] * matrix[2][2];
        // Surround 0, 1, 2 maps f to 0.8, 0.9, 1.0, and c interpolates linearly within each half:
        // f = 1.0 gives c = 0.69.
        float f = 0.8F + surround / 10.0F;
        float c = f >= 0.9F ? 0.59F + (0.69F - 0.59F) * ((f - 0.9F) * 10.0F) : 0.525F + (0.59F - 0.525F) * ((f - 0.8F) * 10.0F);
        float d = discountingIlluminant ? 1.0F
                : f * (1.0F - (1.0F / 3.6F) * (float) Math.exp((-adaptingLuminance - 42.0F) / 92.0F));
        d = Math.max(0.0F, Math.min(1.0F, d));
        // With full adaptation (d = 1) each cone gain is 100 over the white's response, so the
        // adapted white reads 100 per channel; d = 0 leaves every gain 1.
        float[] rgbD = {d * (100.0F / rW) + 1.0F - d, d * (100.0F / gW) + 1.0F - d, d * (100.0F / bW) + 1.0F - d};
        float k = 1.0F / (5.0F * adaptingLuminance + 1.0F);
        float k4 = k * k * k * k;
        float k4F = 1.0F - k4;
        // For DEFAULT, k ≈ 1/59.6 makes k4 negligible, so fl ≈ 0.1 × cbrt(58.6) ≈ 0.39.
        float fl = k4 * adaptingLuminance + 0.1F * k4F * k4F * (float) Math.cbrt(5.0 * adaptingLuminance);
        // For DEFAULT, n ≈ 18.42/100 = 0.184, so z ≈ 1.91 and nbb ≈ 1.02.
        float n = (float) yFromLstar(backgroundLstar) / whitePoint[1];
        float z = 1.48F + (float) Math.sqrt(n);
        float nbb = 0.725F / (float) Math.pow(n, 0.2);
        float[] rgbAFactors = {
                (float) Math.pow(fl * rgbD[0] * rW / 100.0, 0.42),
                (float) Math.pow(fl * rgbD[1] * gW / 100.0, 0.42),
                (float) Math.pow(fl * rgbD[2] * bW / 100.0, 0.42)};
        float[] rgbA = {
                400.0F * rgbAFactors[0] / (rgbAFactors[0] + 27.13F),
                400.0F * rgbAFactors[1] / (rgbAFactors[1] + 27.13F),
                400.0F * rgbAFactors[2] / (rgbAFactors[2] + 27.13F)};
        float aw = (2.0F * rgbA[0] + rgbA[1] + 0.05F * rgbA[2]) * nbb;
        // nbb is passed for both nbb and ncb, and f becomes nc.
        return new ViewingConditions(aw, nbb, nbb, c, f, n, rgbD, fl, (float) Math.pow(fl, 0.25), z);
    }
}
