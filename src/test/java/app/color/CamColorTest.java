/*
 * Converts fixed ARGB colours into CamColor lightness, chroma and hue and compares them with
 * expected values, within 0.05 (0.01 for white's chroma). It then rebuilds blue from its own three
 * values with fromJch and converts blue and red back under ViewingConditions.DEFAULT, expecting
 * the exact ARGB each started from.
 */
package app.color;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CamColorTest {

    @Test
    public void whiteAndRedHaveTheirPublishedCam16Values() {
        CamColor white = CamColor.fromArgb(0xFFFFFFFF);
        assertEquals(100.0, white.lightness, 0.05);
        assertEquals(2.869, white.chroma, 0.01);
        assertEquals(209.492, white.hue, 0.05);

        CamColor red = CamColor.fromArgb(0xFFFF0000);
        assertEquals(46.445, red.lightness, 0.05);
        assertEquals(113.357, red.chroma, 0.05);
        assertEquals(27.408, red.hue, 0.05);
    }

    @Test
    public void aColourMadeFromItsLightnessChromaAndHueGoesBackToTheSameArgb() {
        CamColor blue = CamColor.fromArgb(0xFF0000FF);
        assertEquals(282.788, blue.hue, 0.05);
        CamColor rebuilt = CamColor.fromJch(blue.lightness, blue.chroma, blue.hue);
        // An exact int match is needed here: the rebuilt colour must round back to pure blue with
        // full alpha.
        assertEquals(0xFF0000FF, rebuilt.toXyz(ViewingConditions.DEFAULT));
        assertEquals(0xFFFF0000, CamColor.fromArgb(0xFFFF0000).toXyz(ViewingConditions.DEFAULT));
    }
}
