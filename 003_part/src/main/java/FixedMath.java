/**
 * 16.16 fixed point arithmetic; angles are in fixed-point radians.
 */
public final class FixedMath {

    public static final int ONE = 65536;
    public static final int PI = 205887;

    // a target heading that jumps by more than this in one step has wrapped round
    public static int tolerance = PI;

    public static String text(int id) {
        return "fixed point " + id;
    }

    public static int toFixed(int v) {
        return v << 16;
    }

    public static int toInt(int f) {
        return f >> 16;
    }

    public static int normalize(int f) {
        return f >> 16;
    }

    public static int absolute(int v) {
        return v < 0 ? -v : v;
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
        return sin(angle);
    }

    public static int cosine(int angle) {
        return cos(angle);
    }

    /**
     * The angle whose sine goes with a and cosine with b, in (-PI, PI]; CLDC has no atan2, so the
     * arc tangent of the smaller over the larger side is approximated (within 0.0015 radians).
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
        return (int)(r * ONE);
    }
}
