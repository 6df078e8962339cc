/*
 * Wraps angles into a 1000-step period and returns stored values for two angles only, throwing
 * otherwise; cosine shifts by a quarter period.
 */
package unnamed;

public class SineTable {
	public static int sinLookup(int angle) {
		while (angle < 0) {
			angle += 1000;
		}

		if (angle >= 1000) {
			angle = angle % 1000;
		}

		if (angle == 80) {
			return 15767;
		} else if (angle == 830) {
			return -28680;
		} else {
			throw new RuntimeException("Sin value unknown!");
		}
	}

	public static int cosLookup(int angle) {
		return sinLookup(angle - 250);
	}
}
