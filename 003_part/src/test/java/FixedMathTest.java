import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

    @Test
    public void angleOfAgreesWithSinAndCosInAllFourQuadrants() {
        for (int angle = -FixedMath.PI + 1000; angle < FixedMath.PI; angle += 7919) {
            int sin = FixedMath.sin(angle);
            int cos = FixedMath.cos(angle);
            assertEquals(angle, FixedMath.angleOf(sin * 3, cos * 3), 120);
        }
        assertEquals(FixedMath.PI, FixedMath.angleOf(0, -5), 1);
        assertEquals(FixedMath.PI / 2, FixedMath.angleOf(5, 0), 1);
    }
}
