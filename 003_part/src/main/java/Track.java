/**
 * A loaded track: one centre point per section (x, y, z with z in 16.16) and, per section, the id
 * of its road piece and of its scenery piece.
 */
public final class Track {

    // x, y, z per section
    public int[] pointData;

    public TrackSection[] trackSections;

    public byte[] sectionOrder;

    public TrackSection[] scenery;

    public byte[] sceneryOrder;

    public int segmentScale;
    public int skyColor;

    private int[] read = new int[3 * 64];
    private int readCount = 0;

    public final void addPoint(int x, int y, byte id) {
        if (readCount + 3 > read.length) {
            final int[] bigger = new int[read.length * 2];
            System.arraycopy(read, 0, bigger, 0, readCount);
            read = bigger;
        }
        read[readCount++] = x;
        read[readCount++] = y;
        read[readCount++] = FixedMath.toFixed(id);
    }

    // turns the points read into the point table
    public final void build() {
        pointData = new int[readCount];
        System.arraycopy(read, 0, pointData, 0, readCount);
        read = null;
    }

    // sets the renderer's fog distance divisor and sky colour
    public final void prepare() {
        segmentScale = 128;
        skyColor = 0x10A0C0;
    }
}
