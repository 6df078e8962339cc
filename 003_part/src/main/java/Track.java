/**
 * A loaded track: one centre point per section (x, y, z with z in 16.16) and, per section, the id
 * of its road piece and of its scenery piece. The game, the cars and the renderer name the same
 * arrays differently, so each group of names below shares one array.
 */
public final class Track {

    // x, y, z per section
    public int[] pointData;
    public int[] curveTable;
    public int[] points;

    public TrackSection[] trackSections;
    public TrackSection[] sectionSprites;
    public TrackSection[] segmentShapes;

    public byte[] sectionOrder;
    public byte[] sectionTypes;
    public byte[] segmentIds;

    public TrackSection[] scenery;
    public TrackSection[] sideSprites;
    public TrackSection[] laneShapes;

    public byte[] sceneryOrder;
    public byte[] sectionSides;
    public byte[] segmentLanes;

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
        curveTable = pointData;
        points = pointData;
        read = null;
    }

    // shares the pieces and orders read by the game with the cars and the renderer
    public final void prepare() {
        sectionSprites = trackSections;
        segmentShapes = trackSections;
        sectionTypes = sectionOrder;
        segmentIds = sectionOrder;
        sideSprites = scenery;
        laneShapes = scenery;
        sectionSides = sceneryOrder;
        segmentLanes = sceneryOrder;
        segmentScale = 128;
        skyColor = 0x10A0C0;
    }
}
