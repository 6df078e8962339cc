/**
 * One road or scenery piece: polygons of 9 ints (x edges, two depths or heights, colour, flags,
 * alternate colour) and lines of 6 ints.
 */
public final class TrackSection {

    public int[] polygons;
    public int[] lines;

    public TrackSection(int[] polygons, int[] lines) {
        this.polygons = polygons;
        this.lines = lines;
    }
}
