/*
 * Converts colors between sRGB ints and the CAM16 appearance model under fixed default viewing
 * conditions. fromArgb linearizes the channels, maps them to XYZ and then to cone responses,
 * adapts and compresses those, and derives hue, chroma, lightness, a brightness-like value and the
 * UCS a*, b* coordinates. fromJch fills the same record from lightness, chroma and hue alone.
 * toXyz runs the forward steps in reverse under the given viewing conditions and returns a packed
 * color int from ColorUtils.
 */
package app.color;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public final class CamColor {

    public final float hue;
    public final float chroma;
    public final float lightness;
    /**
     * Holds 1.7J / (1 + 0.007J), computed the same way in both factories; for J = 50 it is 85 /
     * 1.35 ≈ 62.96.
     */
    public final float brightness;
    /**
     * axisA and axisB are the UCS a* and b* coordinates, that is M* scaled by the cosine and sine
     * of the hue.
     */
    public final float axisA;
    public final float axisB;

    public CamColor(float hue, float chroma, float lightness, float brightness, float axisA, float axisB) {
        this.hue = hue;
        this.chroma = chroma;
        this.lightness = lightness;
        this.brightness = brightness;
        this.axisA = axisA;
        this.axisB = axisB;
    }

    /**
     * Always uses ViewingConditions.DEFAULT, so the result depends only on argb.
     */
    public static CamColor fromArgb(int argb) {
        // Transform ARGB int to XYZ
        ViewingConditions conditions = ViewingConditions.DEFAULT;
        float red = CamUtils.linearized(Color.red(argb));
        float green = CamUtils.linearized(Color.green(argb));
        float blue = CamUtils.linearized(Color.blue(argb));
        float x = (CamUtils.SRGB_TO_XYZ[0][0] * red + CamUtils.SRGB_TO_XYZ[0][1] * green + CamUtils.SRGB_TO_XYZ[0][2] * blue);
        float y = (CamUtils.SRGB_TO_XYZ[1][0] * red + CamUtils.SRGB_TO_XYZ[1][1] * green + CamUtils.SRGB_TO_XYZ[1][2] * blue);
        float z = (CamUtils.SRGB_TO_XYZ[2][0] * red + CamUtils.SRGB_TO_XYZ[2][1] * green + CamUtils.SRGB_TO_XYZ[2][2] * blue);

        // Transform XYZ to 'cone'/'rgb' responses
        float rC = CamUtils.XYZ_TO_CAM16RGB[0][0] * x + CamUtils.XYZ_TO_CAM16RGB[0][1] * y + CamUtils.XYZ_TO_CAM16RGB[0][2] * z;
        float gC = CamUtils.XYZ_TO_CAM16RGB[1][0] * x + CamUtils.XYZ_TO_CAM16RGB[1][1] * y + CamUtils.XYZ_TO_CAM16RGB[1][2] * z;
        float bC = CamUtils.XYZ_TO_CAM16RGB[2][0] * x + CamUtils.XYZ_TO_CAM16RGB[2][1] * y + CamUtils.XYZ_TO_CAM16RGB[2][2] * z;

        // Discount illuminant
        float rD = conditions.rgbD[0] * rC;
        float gD = conditions.rgbD[1] * gC;
        float bD = conditions.rgbD[2] * bC;

        // Chromatic adaptation
        float rAF = (float) Math.pow(conditions.fl * Math.abs(rD) / 100.0, 0.42);
        float gAF = (float) Math.pow(conditions.fl * Math.abs(gD) / 100.0, 0.42);
        float bAF = (float) Math.pow(conditions.fl * Math.abs(bD) / 100.0, 0.42);
        float rA = Math.signum(rD) * 400.0F * rAF / (rAF + 27.13F);
        float gA = Math.signum(gD) * 400.0F * gAF / (gAF + 27.13F);
        float bA = Math.signum(bD) * 400.0F * bAF / (bAF + 27.13F);

        // Redness-greenness
        float a = (float) (11.0 * rA + -12.0 * gA + bA) / 11.0F;

        // Yellowness-blueness
        float b = (float) (rA + gA - 2.0 * bA) / 9.0F;

        // Auxiliary components
        float u = (20.0F * rA + 20.0F * gA + 21.0F * bA) / 20.0F;
        float p2 = (40.0F * rA + 20.0F * gA + bA) / 20.0F;

        // Hue angle
        float atanDegrees = (float) Math.atan2(b, a) * 180.0F / (float) Math.PI;
        // atan2 yields -180..180 degrees, so negative angles are shifted up: -90 becomes 270,
        // which keeps hue in [0, 360).
        float hue = atanDegrees < 0.0F ? atanDegrees + 360.0F : atanDegrees >= 360.0F ? atanDegrees - 360.0F : atanDegrees;
        float hueRadians = (float) Math.PI * hue / 180.0F;

        // Achromatic response to color
        float ac = p2 * conditions.nbb;

        // Lightness
        float j = (float) Math.pow(ac / conditions.aw, conditions.z * conditions.c) * 100.0F;
        Math.sqrt(j / 100.0F);
        float aPlus4 = conditions.aw + 4.0F;

        // Chroma
        float ab = hue >= 20.14 ? hue : hue + 360.0F;
        float eHue = (float) (Math.cos(ab * Math.PI / 180.0 + 2.0) + 3.8) * 0.25F;
        float t = eHue * 3846.1538F * conditions.nc * conditions.ncb * (float) Math.sqrt(b * b + a * a) / (u + 0.305F);
        float alpha = (float) Math.pow(1.64 - Math.pow(0.29, conditions.n), 0.73) * (float) Math.pow(t, 0.9);
        float c = alpha * (float) Math.sqrt(j / 100.0);

        // Colorfulness
        float m = conditions.flRoot * c;
        Math.sqrt(alpha * conditions.c / aPlus4);

        // UCS components
        float mStar = (float) Math.log(m * 0.0228F + 1.0F) * 43.85965F;
        float aStar = mStar * (float) Math.cos(hueRadians);
        float bStar = mStar * (float) Math.sin(hueRadians);
        float s = 1.7F * j / (1.0F + 0.007F * j);

        return new CamColor(hue, c, j, s, aStar, bStar);
    }

    /**
     * Takes J, C and h directly and does no color conversion, so brightness and a*, b* are derived
     * only from these three inputs.
     */
    public static CamColor fromJch(float j, float c, float hue) {
        ViewingConditions conditions = ViewingConditions.DEFAULT;
        double jRatio = j / 100.0;
        Math.sqrt(jRatio);
        float aPlus4 = conditions.aw + 4.0F;

        // Colorfulness
        float m = conditions.flRoot * c;
        Math.sqrt(c / (float) Math.sqrt(jRatio) * conditions.c / aPlus4);

        // UCS components
        float mStar = (float) Math.log(m * 0.0228 + 1.0) * 43.85965F;
        double hueRadians = (float) Math.PI * hue / 180.0F;
        float aStar = mStar * (float) Math.cos(hueRadians);
        float bStar = mStar * (float) Math.sin(hueRadians);

        return new CamColor(hue, c, j, 1.7F * j / (1.0F + 0.007F * j), aStar, bStar);
    }

    public final int toXyz(ViewingConditions conditions) {
        // Zero chroma or zero lightness forces alpha to 0, which avoids dividing by sqrt(0) and
        // leads to t = 0, so the rebuilt a and b are both 0.
        float alpha = this.chroma == 0.0 || this.lightness == 0.0 ? 0.0F : this.chroma / (float) Math.sqrt(this.lightness / 100.0);
        // Inverts alpha = k * t^0.9 from fromArgb, where k = (1.64 - 0.29^n)^0.73, by raising
        // alpha / k to the power 1/0.9.
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, conditions.n), 0.73), 1.0 / 0.9);
        double hueRadians = this.hue * (float) Math.PI / 180.0F;
        float eHue = (float) (Math.cos(2.0 + hueRadians) + 3.8) * 0.25F;
        // Inverts J = 100 (ac/aw)^(c*z): dividing 1 by c and then by z gives 1/(c*z), and ac = aw
        // * ft restores the achromatic response.
        float ft = (float) Math.pow(this.lightness / 100.0, 1.0 / conditions.c / conditions.z);
        float ac = conditions.aw * ft;
        float p1 = eHue * 3846.1538F * conditions.nc * conditions.ncb;
        float p2 = ac / conditions.nbb;
        float hSin = (float) Math.sin(hueRadians);
        float hCos = (float) Math.cos(hueRadians);
        float gamma = (0.305F + p2) * 23.0F * t / (t * 108.0F * hSin + (11.0F * t * hCos + p1 * 23.0F));
        float a = hCos * gamma;
        float b = gamma * hSin;
        // Recovers the three adapted responses from p2, a and b by solving the linear relations
        // fromArgb used to build those values.
        float rA = (float)((460.0F * p2 + 451.0F * a + 288.0F * b) / 1403.0F);
        float gA = (float)((460.0F * p2 - 891.0F * a - 261.0F * b) / 1403.0F);
        float bA = (float)((460.0F * p2 - 220.0F * a - 6300.0F * b) / 1403.0F);
        // Undoes the 400F / (F + 27.13) compression; the max with 0 clamps the result when |rA|
        // exceeds 400 and the denominator turns negative, and the sign is applied again on the
        // next line.
        float rF = (float) Math.max(0.0, 27.13 * Math.abs(rA) / (400.0 - Math.abs(rA)));
        float rC = Math.signum(rA) * 100.0F / conditions.fl * (float) Math.pow(rF, 1.0 / 0.42);
        float gF = (float) Math.max(0.0, 27.13 * Math.abs(gA) / (400.0 - Math.abs(gA)));
        float gC = Math.signum(gA) * 100.0F / conditions.fl * (float) Math.pow(gF, 1.0 / 0.42);
        float bF = (float) Math.max(0.0, 27.13 * Math.abs(bA) / (400.0 - Math.abs(bA)));
        float bC = Math.signum(bA) * 100.0F / conditions.fl * (float) Math.pow(bF, 1.0 / 0.42);
        // Dividing by rgbD reverses the illuminant discount that fromArgb applied by multiplying.
        float rD = rC / conditions.rgbD[0];
        float gD = gC / conditions.rgbD[1];
        float bD = bC / conditions.rgbD[2];
        float x = (CamUtils.CAM16RGB_TO_XYZ[0][0] * rD + CamUtils.CAM16RGB_TO_XYZ[0][1] * gD + CamUtils.CAM16RGB_TO_XYZ[0][2] * bD);
        float y = (CamUtils.CAM16RGB_TO_XYZ[1][0] * rD + CamUtils.CAM16RGB_TO_XYZ[1][1] * gD + CamUtils.CAM16RGB_TO_XYZ[1][2] * bD);
        float z = (CamUtils.CAM16RGB_TO_XYZ[2][0] * rD + CamUtils.CAM16RGB_TO_XYZ[2][1] * gD + CamUtils.CAM16RGB_TO_XYZ[2][2] * bD);
        return ColorUtils.XYZToColor(x, y, z);
    }
}
