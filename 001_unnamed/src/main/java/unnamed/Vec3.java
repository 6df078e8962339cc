/*
 * Mutable integer vector whose distanceSquared measures only the x and z axes, ignoring y.
 */
package unnamed;

public class Vec3 {
	public int x;

	public int y;

	public int z;

	public void set(Vec3 vec) {
		x = vec.x;
		y = vec.y;
		z = vec.z;
	}

	public int distanceSquared(Vec3 vec) {
		return (x - vec.x) * (x - vec.x) + (z - vec.z) * (z - vec.z);
	}

	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
