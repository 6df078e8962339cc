/**
 * 16.16 fixed point arithmetic. sin and cos take fixed-point radians; the cars' angles (angleOf,
 * sine, cosine) run ONE to a turn, so that 359 * angle >> 16 is in degrees.
 */
public final class FixedMath {

    public static final int ONE = 65536;
    public static final int PI = 205887;

    // a target heading that jumps by more than half a turn in one step has wrapped round
    public static int tolerance = ONE / 2;

    public static String text(int id) {
        return "fixed point " + id;
    }

    public static int toFixed(int v) {
        return v << 16;
    }

    public static int toInt(int f) {
        return f >> 16;
    }

    public static int mul(int a, int b) {
        return (int)(((long)a * b) >> 16);
    }

    public static int div(int a, int b) {
        return (int)(((long)a << 16) / b);
    }

    public static int sqrt(int f) {
        return (int)Math.sqrt((double)f * ONE);
    }

    public static int sin(int angle) {
        return (int)(Math.sin(angle / (double)ONE) * ONE);
    }

    public static int cos(int angle) {
        return (int)(Math.cos(angle / (double)ONE) * ONE);
    }

    public static int sine(int angle) {
        return sin((int)((long)angle * 2 * PI >> 16));
    }

    public static int cosine(int angle) {
        return cos((int)((long)angle * 2 * PI >> 16));
    }

    /**
     * The angle whose sine goes with a and cosine with b, in (-ONE/2, ONE/2]; CLDC has no atan2, so
     * the arc tangent of the smaller over the larger side is approximated (within 0.0015 radians).
     */
    public static int angleOf(int a, int b) {
        double y = Math.abs((double)a);
        double x = Math.abs((double)b);
        if (x == 0 && y == 0) {
            return 0;
        }
        double z = y < x ? y / x : x / y;
        double r = Math.PI / 4 * z - z * (z - 1) * (0.2447 + 0.0663 * z);
        if (y > x) {
            r = Math.PI / 2 - r;
        }
        if (b < 0) {
            r = Math.PI - r;
        }
        if (a < 0) {
            r = -r;
        }
        return (int)(r / (2 * Math.PI) * ONE);
    }
}
