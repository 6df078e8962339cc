import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {

    @Test
    public void angleOfAgreesWithSineAndCosineInAllFourQuadrants() {
        for (int angle = -FixedMath.ONE / 2 + 200; angle < FixedMath.ONE / 2; angle += 1259) {
            int sin = FixedMath.sine(angle);
            int cos = FixedMath.cosine(angle);
            assertEquals(angle, FixedMath.angleOf(sin * 3, cos * 3), 20);
        }
        assertEquals(FixedMath.ONE / 2, FixedMath.angleOf(0, -5), 1);
        assertEquals(FixedMath.ONE / 4, FixedMath.angleOf(5, 0), 1);
    }
}
