/*
 * Holds the state and constant data of the game canvas, then the code of each of its parts. The data covers
 * packed integer lookup tables, parallel per-car and per-rider arrays, image slots, localized
 * strings, and timing and menu counters. Nearly every field is static, so all instances and
 * threads share one copy. Resetting that state therefore means rewriting fields one by one;
 * creating a new screen does not reset it. The only per-instance state is the Camera, SaveManager
 * and Random made with each object, the music players, plus the volatile pausedScreen. The
 * public tables are final references, but their elements stay writable from any class.
 */
package GaltaTix;
import java.util.Random;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Declared final, so no class can extend it.
 */
public final class GameScreen extends GameCanvas {

   /**
    * Rows vary in length: nine leading values, then pairs starting at index 9, with row[7] giving
    * the pair count, so every row has exactly 9 + 2 * row[7] entries. The first row has row[7] = 4
    * and holds 9 + 8 = 17 values; the row led by 56 has row[7] = 0 and ends after nine. The
    * leading values cover each number from 25 to 71 exactly once, though not in order. Index 2 is
    * always 6, 7 or 0.
    */
   public static final int[][] MENU_LAYOUT = {
    {25, 35, 6, 0, 5,
      60, 0, 4, 0, 36, -20, 37, -21, 38, 28, 39, 29},
    {60, 16, 6, 0, 4,
      25, 0, 2, 0, 2, 25, 1, -26},
    {62, 16, 6, 0, 0,
      0, 0, 2, 0, 2, -28, 1, -29},
    {61, 58, 6, 0, 4,
      -20, 0, 2, 0, 1, -27, 2, -33},
    {67, 62, 6, 0, 4,
      27, 0, 2, 0, 1, -35, 2, -34},
    {65, 13, 6, 0, 4,
      48, 0, 2, 0, 1, -32, 2, -38},
    {68, 12, 6, 0, 4,
      58, 0, 2, 0, 1, -36, 2, -39},
    {26, 36, 6, 0, 4,
      25, 0, 3, 0, 40, 32, 41, -14, 42, 31},
    {32, 40, 6, 0, 4,
      26, 1, 5, 0, 53, 6, 54, 33, 92, 36, 55, 35, 57, 34},
    {34, 93, 6, -2, 4,
      0, 0, 4, 0, 69, -2, 70, -2, 71, -2, 72, -2},
    {33, 54, 6, -3, 4,
      0, 3, 9, 0, 102, -3, 103, -3, 104, -3, 105, -3, 106, -3, 107, -3, 108, -3, 109, -3, 110, -3},
    {35, 55, 6, -4, 4,
      0, 2, 8, 1, 22, -4, 23, -4, 24, -4, 25, -4, 26, -4, 27, -4, 28, -4, 29, -4},
    {36, 92, 6, -5, 4,
      0, 4, 3, 0, 89, -5, 90, -5, 91, -5},
    {27, 37, 6, 0, 4,
      25, 0, 3, 0, 40, 37, 43, -17, 42, 39},
    {37, 40, 6, 0, 4,
      27, 5, 5, 0, 53, 7, 54, 51, 92, 36, 55, 35, 57, 34},
    {28, 38, 6, 0, 4,
      25, 0, 5, 2, 45, 40, 46, 54, 81, 55, 208, 69, 47, 56},
    {56, 47, 0, 0, 4,
      28, 18, 0, 0},
    {66, 37, 7, 27, 4,
      25, 0, 1, 3, 52, 27},
    {54, 46, 6, 0, 4,
      28, 0, 2, 0, 212, -22, 213, -22},
    {55, 81, 6, 0, 4,
      28, 0, 2, 0, 214, -23, 215, -23},
    {69, 208, 6, 0, 4,
      28, 0, 2, 0, 209, -37, 210, -37},
    {29, 39, 7, 30, 4,
      25, 0, 1, 3, 48, 30},
    {30, 39, 7, 70, 4,
      29, 0, 1, 3, 50, 70},
    {70, 39, 0, 0, 4,
      30, 0, 1, 3, 49, -40},
    {40, 134, 6, 0, 4,
      28, 0, 4, 0, 85, -6, 86, -6, 87, -6, 88, -6},
    {41, 68, 6, 0, 4,
      26, 6, 5, 0, 63, 46, 136, 42, 137, 43, 60, 44, 67, 45},
    {38, 68, 6, 0, 4,
      27, 6, 3, 0, 63, 57, 136, 42, 137, 43},
    {42, 139, 6, 0, 0,
      0, 7, 0, 0},
    {43, 140, 6, 0, 0,
      0, 8, 0, 0},
    {44, 60, 6, 0, 4,
      41, 9, 4, 1, 142, -7, 145, -7, 157, -7, 160, -7},
    {45, 138, 6, 0, 4,
      0, 0, 9, 0, 117, -8, 118, -8, 119, -8, 120, -8, 121, -8, 122, -8, 123, -8, 124, -8, 125, -8},
    {46, 93, 6, -9, 4,
      41, 0, 4, 0, 69, -9, 70, -9, 71, -9, 72, -9},
    {57, 93, 6, -24, 4,
      38, 0, 4, 0, 69, -24, 70, -24, 71, -24, 72, -24},
    {47, 73, 0, 0, 4,
      46, 11, 4, 0, 78, 47, 79, 47, 80, 47, 81, 47},
    {48, 180, 6, -10, 8,
      65, 12, 9, 0, 102, -10, 103, -10, 104, -10, 105, -10, 106, -10, 107, -10, 108, -10, 109, -10, 110, -10},
    {58, 43, 6, -25, 8,
      68, 19, 6, 0, 111, -25, 112, -25, 113, -25, 114, -25, 115, -25, 116, -25},
    {49, 206, 6, 0, 4,
      48, 13, 3, 4, 203, -11, 204, -11, 205, -11},
    {59, 206, 6, 0, 4,
      58, 13, 3, 4, 203, -11, 204, -11, 205, -11},
    {31, 42, 6, 0, 4,
      26, 14, 5, 0, 53, 10, 54, 33, 55, 35, 57, 34, 56, 50},
    {50, 56, 0, 0, 4,
      0, 15, 0, 0},
    {39, 42, 6, 0, 4,
      27, 14, 5, 0, 53, 11, 54, 51, 55, 35, 57, 34, 56, 50},
    {51, 54, 6, -12, 4,
      0, 3, 6, 0, 111, -12, 112, -12, 113, -12, 114, -12, 115, -12, 116, -12},
    {52, 73, 0, 0, 0,
      0, 17, 4, 0, 78, 52, 79, 52, 80, 52, 81, 52},
    {53, 10, 6, 0, 0,
      0, 0, 2, 0, 11, -19, 15, 62},
    {71, 10, 6, 0, 0,
      0, 0, 1, 0, 11, -19},
    {63, 10, 6, 0, 0,
      0, 0, 3, 0, 11, -19, 14, 64, 15, 62},
    {64, 14, 6, 0, 0,
      0, 0, 2, 0, 2, 63, 1, -31},
  };

  private static byte menuSelection;
  /**
   * Row of MENU_LAYOUT for the current screen; it changes only when findScreenIndex finds a
   * matching id, so an unknown id leaves the old row in place.
   */
  private static byte layoutRow;
  private static byte colorIndex;
  /**
   * Index of the highlighted item on list-style pages; it picks rider frames, track images, text
   * rows and the upgrade row being edited.
   * Cursor row in the current list, reset to 0 on each screen change; handleInput keeps it below
   * layout[7] when moving down, and stops it at 0 when moving up.
   */
  private static byte selectedItem;
  private static int marginX;
  private static int marginY;
  /**
   * These four arrays have no initializer, so they are null until assigned and must be allocated
   * before any element access.
   * Per-item text colours; the slot at colorIndex holds the base colour that faded items return
   * to.
   */
  private static int[] itemColors;
  /**
   * Per-row indices into Camera.sineTable; entry 2 drives the whole-panel slide, entries 0 to 7
   * drive the staggered rows of the records page.
   * Per-item indices into Camera.sineTable; an item is drawn at marginX - (256 -
   * sineTable[offset]), so the offset sets its horizontal slide.
   */
  private static int[] itemOffsets;
  /**
   * Highlight state per item: on the upgrade page the row being left is set to 2 and the newly
   * selected row to 1.
   * Per-item marks: 1 = highlighted and pulsing, 2 = fading back to the base colour, 0 = idle.
   */
  private static byte[] cursorMarks;
  /**
   * Per-item frame delays; an item's offset only starts advancing once its timer reaches 0.
   */
  private static byte[] itemTimers;
  private static int titleColor;
  private static int softKeyColor;
  private static byte savedLayoutRow;
  private static byte savedItem;
  private static int savedScreen;
  /**
   * Screen id opened by command -28.
   */
  private static int pauseMenuScreen;
  /**
   * Target of command -29: a non-negative value is a screen id, and -30 restarts the race state.
   */
  private static int pauseQuitTarget;
  /**
   * Set by the up key; in scrolling-text screens it makes drawHud scroll back one line, then it
   * is cleared.
   */
  private static boolean upPressed;
  /**
   * Set by the down key; drawHud consumes it to scroll forward only when more text remains.
   */
  private static boolean downPressed;
  /**
   * First visible line of a scrolling-text screen, never below 0.
   */
  private static int firstTextLine;
  private static int scrollOffset;
  private static String label;
  /**
   * The only non-final instance field; volatile guarantees that a write by one thread is seen by
   * reads in another thread.
   * Set to -1 on race and most menu frames; volatile, so a write from the paint thread is
   * visible to other threads.
   * Screen that was showing when the race was paused. pauseGame only acts while this is -1, and
   * resumeGame returns to it.
   * Holds the screen that was showing when the canvas was hidden, or -1 when none is saved;
   * volatile because visibility callbacks and the game thread both touch it.
   */
  private volatile int pausedScreen;
  /**
   * Phase into Camera.sineTable for the highlight pulse, stepped by 8 and wrapped to 0 once it
   * passes 180.
   */
  private static int colorPhase;
  /**
   * Maps a selection on the description page to a row of texts, spaced 3 apart from TEXT[143];
   * selection 2 gives row 5, so TEXT[158].
   * Maps a menu row to a riderChoice value in command -7, e.g. row 2 gives 5.
   */
  public static final int[] RIDER_PROFILES = {0, 1, 5, 6};

  /**
   * Four values repeated three times. Within each run the step is constant: 801 + 797 = 1598, +
   * 797 = 2395, + 797 = 3192. Editing one copy without the others makes the runs disagree.
   * Palette argument for each of the 12 billboard images in load step 10, read at the same index
   * as BILLBOARD_FRAMES; the four values repeat three times.
   */
  public static final int[] BILLBOARD_PALETTES = {
    801, 1598, 2395, 3192, 801, 1598, 2395, 3192, 801, 1598, 2395, 3192
  };
  /**
   * Fifteen entries that rise and fall, so lookups cannot rely on any ordering.
   * Byte offsets into mapData, one per entry of mapImages; step 27 builds each image from
   * the chunk at that offset.
   */
  public static final int[] MAP_IMAGE_OFFSETS = {
    4698, 3383, 1654, 4, 2214, 1155, 583, 2842, 4096, 5319, 6845, 7790, 5903, 6365, 7349
  };
  /**
   * Thirteen strictly increasing entries. The gaps between neighbours run from 114 (118 − 4) to
   * 134 (872 − 738).
   * Byte offsets into riderFrameData for the 13 carFrames built in step 27.
   * Thirteen ascending values, so twelve consecutive differences; no use of them is shown here.
   */
  public static final int[] RIDER_FRAME_OFFSETS = {
    4, 118, 237, 355, 478, 605, 738, 872, 992, 1109, 1227, 1348, 1475
  };
  /**
   * 126 entries, strictly ascending from 4 to 100135. This ordering is what makes a binary search
   * over it valid. Values above 65535 mean the table cannot be narrowed to short or char without
   * overflow.
   */
  public static final int[] CLASS_IMAGE_OFFSETS = {
    4, 775, 1587, 2412, 3253, 4136, 5028, 5943, 6763, 7578, 8441, 9327, 10214, 11124, 12129, 12709, 13031, 13884, 14775, 15601, 16448, 17333, 18045, 18802, 19582, 20368, 21187, 21998, 22799, 23554, 24350, 25194, 26040, 26899, 27743, 28554, 29133, 29455, 30190, 30916, 31664, 32407, 33183, 34003, 34836, 35708, 36592, 37479, 38382, 39317, 40170, 41039, 41915, 42813, 43731, 44664, 45509, 46184, 46577, 47427, 48262, 49145, 50005, 50877, 51735, 52595, 53514, 54438, 55369, 56313, 57201, 58058, 58975, 59897, 60829, 61774, 62672, 63461, 63988, 64379, 65226, 66045, 66926, 67751, 68585, 69344, 70167, 70983, 71822, 72686, 73581, 74469, 75306, 76158, 77023, 77913, 78819, 79721, 80585, 81295, 81617, 82366, 83114, 83895, 84650, 85431, 86123, 86817, 87564, 88327, 89120, 89907, 90688, 91438, 92213, 93011, 93800, 94611, 95422, 96229, 96941, 97263, 97962, 98661, 99404, 100135
  };
  /**
   * 42 entries, with many values repeated. Indices 42 to 44, which are valid in the 45-entry width
   * and height tables, would be out of range here.
   */
  public static final int[] SIGN_IMAGE_OFFSETS = {
    3814, 3814, 1583, 3814, 3814, 1583, 1321, 3634, 2633, 3634, 4, 3191, 2053, 2053, 4732, 2361, 2361, 5052, 3814, 3814, 2633, 4, 3814, 3191, 308, 2053, 2633, 4732, 2053, 3191, 3634, 3634, 2633, 1321, 3634, 3191, 510, 903, 2633, 903, 510, 3191
  };
  /**
   * 45 entries. After two leading values and a run of four, the values come in runs of three equal
   * entries.
   */
  public static final int[] FRONT_LAYER_OFFSETS = {
    7309, 7309, 4410, 4410, 4410, 4410, 5279, 5279, 5279, 4410, 4410, 4410, 6327, 6327, 6327, 4410, 4410, 4410, 6327, 6327, 6327, 4410, 4410, 4410, 5279, 5279, 5279, 4, 4, 4, 987, 987, 987, 2918, 2918, 2918, 1453, 1453, 1453, 2065, 2065, 2065, 3634, 3634, 3634
  };
  /**
   * 45 entries in fifteen groups of three: two equal values, then 4968, which closes every group.
   */
  public static final int[] BACK_LAYER_OFFSETS = {
    9168, 9168, 4968, 7646, 7646, 4968, 1382, 1382, 4968, 9629, 9629, 4968, 7646, 7646, 4968, 6646, 6646, 4968, 6646, 6646, 4968, 2710, 2710, 4968, 9629, 9629, 4968, 6646, 6646, 4968, 4, 4, 4968, 9629, 9629, 4968, 4, 4, 4968, 2710, 2710, 4968, 2710, 2710, 4968
  };
  /**
   * 75 entries in fifteen groups of five. Each group starts 4, 2844 and has equal third and fourth
   * values. The first nine groups are identical, with 4024 + 704 = 4728 as the fifth. In the last
   * six, the third value rises by 64 per group and the fifth is always the third plus 384, for
   * example 4088 + 384 = 4472.
   */
  public static final int[] ROAD_TEXTURE_OFFSETS = {
    4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4088, 4088, 4472, 4, 2844, 4152, 4152, 4536, 4, 2844, 4216, 4216, 4600, 4, 2844, 4280, 4280, 4664, 4, 2844, 4344, 4344, 4728, 4, 2844, 4408, 4408, 4792
  };
  /**
   * Fourteen rows of sixteen, with every value appearing twice in a row. Rows 1 to 6 begin 5080,
   * 5304 up to 6200 in steps of 224. Rows 8 to 13 begin 112 higher, at 5192 up to 6312. All rows
   * except 0, 2, 7 and 9 are constant. From entry 6 on, rows 0 and 2 share values stepping by 112
   * from 6424 to 6872, and rows 7 and 9 share the run from 6984 to 7432.
   */
  public static final int[][] GROUND_PALETTES = {
    {
      7544, 7544, 4856, 4856, 4856, 4856, 6424, 6424, 6536, 6536, 6648, 6648, 6760, 6760, 6872, 6872
    },
    {
      5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080, 5080
    },
    {
      5304, 5304, 5304, 5304, 5304, 5304, 6424, 6424, 6536, 6536, 6648, 6648, 6760, 6760, 6872, 6872
    },
    {
      5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528, 5528
    },
    {
      5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752, 5752
    },
    {
      5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976, 5976
    },
    {
      6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200, 6200
    },
    {
      7656, 7656, 4968, 4968, 4968, 4968, 6984, 6984, 7096, 7096, 7208, 7208, 7320, 7320, 7432, 7432
    },
    {
      5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192, 5192
    },
    {
      5416, 5416, 5416, 5416, 5416, 5416, 6984, 6984, 7096, 7096, 7208, 7208, 7320, 7320, 7432, 7432
    },
    {
      5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640, 5640
    },
    {
      5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864, 5864
    },
    {
      6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088, 6088
    },
    {
      6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312, 6312
    }
  };
  /**
   * Sixty entries from 0 to 9, stored as pairs: every even index holds an even value and the next
   * index holds that value plus one.
   */
  public static final int[] GROUND_TEXTURES = {
    0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 4, 5, 4, 5, 6, 7, 2, 3, 6, 7, 0, 1, 4, 5, 0, 1, 2, 3, 6, 7, 8, 9, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 4, 5, 4, 5, 6, 7, 2, 3, 6, 7, 0, 1, 4, 5
  };
  /**
   * Twelve entries in three runs of four: 0, then 1, then 7.
   * Frame offset inside a bike class's 21-entry CLASS_IMAGE_OFFSETS block for each billboard image,
   * so the 12 billboards reuse frames 0, 1 and 7.
   */
  public static final int[] BILLBOARD_FRAMES = {
    0, 0, 0, 0, 1, 1, 1, 1, 7, 7, 7, 7
  };
  /**
   * Every value lies in 0 to 255, so each would fit an unsigned byte. Long stretches repeat
   * six-value runs such as 109, 187, 252, 221, 237, 243 and 21, 22, 28, 68, 74, 85.
   */
  public static final int[] SKY_GRADIENTS = {
    109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187,
    252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221,
    237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243,
    109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243,
    48, 105, 176, 159, 228, 229, 190, 112, 78, 242, 239, 141, 108, 187,
    252, 221, 237, 243, 164, 82, 98, 255, 193, 132, 148, 188, 254, 168,
    169, 173,
    148, 188, 254, 168, 169, 173, 132, 146, 152, 183, 209, 229, 132, 146,
    152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183,
    209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229,
    132, 146, 152, 183, 209, 229,
    132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 113, 124,
    129, 188, 198, 205, 236, 235, 199, 157, 140, 153, 131, 145, 151, 189,
    199, 207,
    138, 127, 139, 233, 190, 175, 123, 125, 145, 151, 117, 99, 123, 125,
    145, 151, 117, 99,
    21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
    21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
    21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
    21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
    21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
    21, 22, 28, 68, 74, 85
  };
  /**
   * Created once per instance and never reassigned, unlike the static state around it.
   * Per-object curve and row state is read from this instance (curveActive, curveDir, minRow,
   * rowBias), while the projection tables are read from Camera's static fields.
   * Step 1 clears this object's asphaltImages and step 8 fills its gridObjects.
   */
  private final Camera track = new Camera();
  private final SaveManager saveManager = new SaveManager();
  /**
   * Public so other classes can draw from this generator. The no-argument constructor seeds it
   * differently on each run, so sequences do not repeat between runs.
   */
  public final Random random = new Random();

  private static GaltaTix_2 midlet;
  private static Thread gameThread2;
  public static boolean paused;
  public static int variant;
  public static int frameTicks;

  /**
   * A single 32768-byte array shared by the whole program. Whatever one user writes stays in place
   * for the next reader, so overlapping uses would overwrite each other.
   * Shared work area for loadStrings, loadIntTable and loadImageFromChunks; whatever they decode
   * must fit in 32768 bytes.
   * A shared 32 KB scratch buffer, allocated once and never reallocated by this class.
   */
  public static final byte[] recordBuffer = new byte[32768];

  /**
   * Four bytes, exactly enough to hold one 32-bit int.
   * Holds the 4 bytes last read as a tag or length field; step 20 copies it into decodeBuffer
   * right after a read.
   */
  private static final byte[] lengthBytes = new byte[4];
  private static byte[] paletteData;
  /**
   * Allocated up front at 1024 bytes, while paletteData and bkData stay null until assigned.
   */
  private static byte[] checkBuffer = new byte[1024];
  private static byte[] bkData;

  /**
   * Set to 60 by keyState bit 128 while the player is moving, and reset to 0 when a race starts.
   */
  private static int gestureTimer;

  /**
   * Tells paintRace whether the frontLayer image wraps horizontally; scrollLayerB does the same
   * for backLayer. Load step 4 makes exactly one of them true.
   */
  private static boolean scrollLayerA;
  private static boolean scrollLayerB;

  private static Image frontLayer;

  private static Image iconImage;
  private static Image panelImage;
  private static Image frameImage;
  private static Image overlayImage;
  private static Image splashImage;
  public static Image fbImage;
  /**
   * Fixed-size image slots. Every element is null until an image is stored, so drawing code must
   * not assume any slot is filled.
   * Rider body frames, indexed by the values in steerFrames (0 to 12); frame 0 is also drawn
   * under every bump, wobble and idle overlay.
   */
  private static final Image[] carFrames = new Image[13];
  private static final Image[] hudImages = new Image[2];
  private static final Image[] mapImages = new Image[15];

  private static byte[] riderFrameData;
  private static byte[] rdData;
  private static byte[] hbData;
  private static byte[] hfData;
  private static byte[] mapData;

  /**
   * Eight colours packed as 0xRRGGBB. The top byte is zero, so none of them carries an alpha
   * value.
   */
  private static final int[] PALETTE_COLORS = {
    0xff0000,
    0x00ff00,
    0x0000ff,
    0xffcc00,
    0x0080ff,
    0xff00ff,
    0x808080,
    0xe0a060
  };

  public static byte[] edData;
  public static byte[] obData;

  /**
   * The length of the last entry or chunk decoded by loadSpgBytes or copyChunk; callers read it
   * right after those calls.
   */
  public static int entryLength;

  private static Image rainImage;

  private static Image logoImage;

  /**
   * Cursor into bumpFrames. It only counts up here, so the bump animation stops being drawn once
   * it reaches bumpFrames.length (18), until other code resets it.
   */
  private static int bumpFrame;

  /**
   * Cursor into wobbleFramesA, kept in 0..15 by a 0xf mask. That branch runs only while the
   * cursor is nonzero, so a start at any value 1..15 plays through to 15, wraps to 0 and stops.
   */
  private static int wobbleFrameA;

  /**
   * Cursor into wobbleFramesB. It follows the same one-shot rule as wobbleFrameA, and the 0xf
   * mask means only the first 16 of its 18 entries are ever used.
   * Set to 1 with a 1 in 16 chance when the player is held back behind a slower rival.
   */
  private static int wobbleFrameB;

  private static Image gaugeImage;
  private static final int[] accumulators = new int[30];

  /**
   * The arrays of length 30 are parallel slot tables: setupRace puts the eight riders in slots 0
   * to 7 and track objects in slots 8 to 29, and slotKind == -1 marks a free slot.
   */
  private static final int[] lapCounts = new int[30];
  private static final int[] opponentLane = new int[30];
  /**
   * Signed side offset per slot, projected as 175 + row * offset / 100 + (offset >> 4). Kinds 19
   * and 20 instead use it as an index into their six wall colors, so for them it must be 0..5.
   * Sideways steering value per racer. The curve drift keeps it within about ±250, and contact
   * nudges move it by 60.
   */
  private static final int[] lateralOffset = new int[30];
  /**
   * Kind code per slot, used as the switch key. A value of -1 means the slot is empty and is
   * skipped.
   * -1 marks an inactive slot that updateRace skips. Values 0, 1 and 2 select how the racer
   * advances, and any other value only tracks distance.
   */
  public static final int[] slotKind = new int[30];
  public static final int[] carSpeed = new int[30];
  public static final int[] carLean = new int[30];
  public static final int[] carLap = new int[30];
  public static final int[] carDistance = new int[30];
  public static byte trackIndex;
  public static byte lapCount;
  public static byte riderIndex;
  public static byte bikeIndex;
  public static byte difficultyLevel;
  public static byte soundOption;
  public static byte vibrationOption;

  private static int menuTimer;
  private static int menuState;
  private static int menuFrame;

  public static final int[] lapTimes = new int[15];
  public static char[] nameChars = new char[12];
  public static char[] timeChars = new char[12];
  public static char[] lapChars = new char[12];
  public static char[] scoreChars = new char[12];

  public static int nextScreen;
  public static int currentScreen;

  private static long startTime;
  private static long lastFrameTime;
  private static long pauseTime;
  private static int lastRightTime;
  private static int lastLeftTime;
  private static int keyHoldTime;

  public static int speedGauge;
  public static int rpmGauge;
  public static int gearValue;
  public static int lapValue;
  public static int positionValue;
  public static int distanceValue;
  public static int leanValue;
  public static int throttleValue;
  private static int blinkTimer;
  private static int flashTimer;

  /**
   * These four arrays are sized four, like sectorTimes and sectorBest.
   */
  public static int[] sectorTimes = {0, 0, 0, 0};
  public static int[] sectorBest = {0, 0, 0, 0};
  public static int[] standingsPoints = {0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * Starts as the identity order 0 to 7, so before any reordering position i names rider i.
   */
  public static int[] standingsOrder = {0, 1, 2, 3, 4, 5, 6, 7};

  /**
   * Eight descending values, matching the eight standings slots; bonusTable below follows the same
   * shape.
   */
  private static final int[] pointsTable = {120, 118, 80, 78, 76, 40, 38, 36};
  private static final int[] bonusTable = {50, 43, 30, 28, 26, 10, 8, 6};
  /**
   * The pattern 20, 240, −180 repeats and is cut off after eight entries.
   */
  private static final int[] angleOffsets = {20, 240, -180, 20, 240, -180, 20, 240};
  /**
   * These five layout values are not final, so code can change them at run time; they begin at 41,
   * 6, 8, 6 and 8.
   */
  private static int menuTop = 41;
  private static int menuSpacingX = 6;
  private static int menuSpacingY = 8;
  private static int itemSpacingX = 6;
  private static int itemSpacingY = 8;
  /**
   * Maps four indices onto three results; indices 0 and 1 both give 0.
   * Level table indexed by frameTicks & 3, so results 0 and 1 both give level 0, 2 gives 1 and 3
   * gives 2: level 0 is twice as likely as either other.
   */
  private static final int[] levelMap = {0, 0, 1, 2};
  private static boolean soundOn = false;
  private static boolean vibrationOn = false;
  private static boolean demoMode = false;
  /**
   * The four label tables are indexed by uiLanguage (0..4), the language picked on screen 24.
   */
  private static final String[] LANGUAGE_NAMES = {"English", "Fran\u00e7ais", "Italiano",
    "Deutsch", "Espa\u00f1ol"};

  private static final String[] SELECT_LABELS = {"SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC."};
  private static final String[] EXIT_LABELS = {"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR"};
  private static int scrollTarget;
  private static int scrollSpeed;
  private static int selectedLanguage;
  private static int menuCursor;
  private static int menuCount;

  /**
   * Sized eight, like riderOrder and the standings arrays.
   * Championship points per rider, indexed by rider number, where 0 is the player.
   */
  public static final int[] riderPoints = new int[8];
  /**
   * Fixed at 23 slots, all zero until written.
   */
  public static final int[] recordTimes = new int[23];
  private static int countdownTimer;
  private static int countdownStep;
  private static int finishTimer;

  private static long lapStartTime;
  private static long lapTime;
  private static long bestLapTime;
  private static long raceStartTime;
  private static long raceTime;
  private static long bestRaceTime;
  private static long splitTime;
  private static long lastSplitTime;
  private static long pausedAt;
  private static int splitIndex;
  private static final int[] sectorStart = new int[4];
  private static final int[] sectorEnd = new int[4];
  /**
   * A second set of parallel arrays, each sized eight; each index refers to one rider across
   * riderX, riderY, riderSpeed and riderLane.
   */
  private static final int[] riderX = new int[8];
  private static final int[] riderY = new int[8];
  private static final int[] riderSpeed = new int[8];
  private static final int[] riderLane = new int[8];
  private static final int[] sectorSplit = new int[4];
  private static final int[] sectorDelta = new int[4];
  public static final int[] sectorRecords = new int[4];
  private static byte sectorIndex;

  public static byte optionSound;
  public static byte optionVibration;
  public static byte optionLanguage;
  public static byte optionLaps;
  /**
   * Twenty entries in two halves of ten. The first half runs 12, 12, 11 down to 7, and the second
   * runs 1 up to 6, 6. Each half ends in three zeros.
   */
  private static final int[] leanFrames = {12, 12, 11, 10, 9, 8, 7, 0, 0, 0, 1, 2, 3, 4, 5, 6, 6, 0, 0, 0};
    /**
     * Running sum of speed per slot. Only slot 0 is advanced here, and bits 6 to 8 of it pick the
     * shade and length of the rider's trail mark.
     */
    private static final int[] travelAccum = new int[30];
    /**
     * Draw order: entry i is the slot drawn i-th, so later slots paint over earlier ones.
     * Racer indices sorted by descending distance. The player's key gets a boost (see updateRace).
     */
    public static final int[] raceOrder = new int[30];
    /**
     * Track position per slot. Only values 20..299 are drawn; each maps to row depthTable[469 -
     * position], so position 20 reads index 449 and 299 reads index 170.
     * Distance ahead of the player, shifted right by 4. Negative values drop most racers out of
     * play.
     */
    public static final int[] relativeDistance = new int[30];
    /**
     * Any positive value makes the rider throw particles once speed is over 10.
     */
    public static byte weather;
    /**
     * Index into the 15-entry per-type tables (bikeClass, wallHeightShift, spriteInset) and,
     * doubled, into colorPairs, so it must stay within 0..14. Type 12 also gets its own particle
     * color.
     */
    public static byte bikeType;
    /**
     * The bump animation is drawn only while this is below 4.
     */
    private static int racePosition;
    /**
     * Horizontal shift of the rider sprite. It eases toward steerAngle by one pixel per drawn
     * frame, so a jump in steering becomes a slide.
     * Contact tests treat 88 + displayedSteer as the player's screen x.
     */
    private static int displayedSteer;
    /**
     * Steering input. It is mapped to (steerAngle + 16) >> 1 to index the 20-entry steerFrames, so
     * it must stay within -16..23.
     * Player lean, limited to ±steerLimit in updateSteering; its sign sets the direction of
     * lateral movement.
     */
    private static int steerAngle;
    /**
     * Added to the rider's y; together with the speed conditions it also decides whether particles
     * are thrown.
     * 0 while on the track; cycles 1..4 while off it, driven by offTrackTravel.
     */
    private static int jumpHeight;
    /**
     * Player speed recorded on the previous detailed frame. A rise in speed below 80 counts as
     * accelerating and throws particles.
     */
    private static int lastSpeed;
    /**
     * Spin animation counter. A nonzero value starts the spin, which runs until the counter
     * reaches 30 and is reset to 0.
     * While nonzero, the player cannot accelerate and gets the off-track slowdown.
     */
    private static int crashTimer;
    /**
     * Sideways spread of the spin frames. It copies crashTimer only while the bike still moves, so
     * the pose freezes once speed hits 0.
     */
    private static int spinOffset;
    /**
     * A positive value allows the bump animation to be drawn.
     * Any positive value stops player control; the bike then coasts to a stop.
     * Zero while racing. At the finish it is set 5000 ms ahead, and the end screens follow once
     * the player has also stopped.
     */
    private static long finishTime;
    /**
     * Horizontal inset per quarter when an image is drawn as four clipped quarters: 0 top-left, 1
     * top-right, 2 bottom-left, 3 bottom-right.
     */
    private static final int[] clipXOffsets = new int[4];
    /**
     * Vertical inset per quarter, using the same quarter order as clipXOffsets.
     */
    private static final int[] clipYOffsets = new int[4];
    /**
     * Scratch x coordinates of a four-point polygon for fillPolygon. Most cases fill them as near
     * base, near top, far top, far base, and they are overwritten by every quad-drawing case.
     */
    private static final int[] quadX = new int[4];
    /**
     * Scratch y coordinates matching quadX point for point.
     */
    private static final int[] quadY = new int[4];
    /**
     * Filled only by kind 2 gates: x, y, width and height of the strip under the last such gate
     * drawn in the pass.
     */
    public static final int[] bannerRect = new int[4];
    /**
     * Detail switch: particles, the trail mark, sign outlines, streamers, flags and block shading
     * are drawn only when this equals 1.
     */
    public static byte detailOption;
    /**
     * Steering index to rider frame. Index 8 (steerAngle 0 or 1) gives frame 0, the upright pose,
     * where idle and wobble variants can replace it; index 0 gives 12 and index 16 gives 6.
     */
    private static final int[] steerFrames = {12, 12, 11, 10, 9, 8, 7, 0, 0, 0, 1, 2, 3, 4, 5, 6, 6, 0, 0, 0};
    /**
     * Frame numbers for one wobble pass, used for both the overlay image and the frameOffsetX
     * lookup.
     */
    private static final int[] wobbleFramesA = {16, 16, 16, 16, 16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 16};
    /**
     * Frame numbers for the bump animation, played once from cursor 0 to 17.
     */
    private static final int[] bumpFrames = {19, 19, 19, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 19, 19};
    /**
     * Frame numbers for the second wobble; only entries 0..15 are reachable.
     */
    private static final int[] wobbleFramesB = {16, 16, 17, 17, 19, 19, 20, 20, 19, 19, 20, 20, 19, 19, 17, 17, 16, 16};
    /**
     * Two colors per bike type: entry type*2 fills the fence panel of kind 22 and entry type*2+1
     * fills its top and bottom rails.
     */
    private static final int[] colorPairs = {-16744256, -1, -16744256, -1, -16744256, -6237984, -16744256, -1, -16744256, -1,
            -16744256, -1, -16744256, -522133280, -16744256, -1, -12558256, -4339758, -16744256, -1, -16744256, -1,
            -16744256, -6237984, -16744256, -1, -16744256, -1, -16744256, -1};
    /**
     * Per bike type, the left shift that turns a row into fence height for kind 22. A shift of 3
     * at row 20 gives 160 pixels, a shift of 1 gives 40.
     */
    private static final int[] wallHeightShift = {1, 1, 1, 1, 3, 1, 3, 1, 2, 1, 1, 1, 1, 1, 1};
    /**
     * Per bike type, subtracted from the billboard's horizontal squash, so a 1 draws that type's
     * billboards one pixel wider on each side.
     */
    private static final int[] spriteInset = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    /**
     * Maps slot & 3 to a color index, so only the first four entries of cornerColor and
     * strokeColors are ever reached.
     */
    private static final int[] gateColorIndex = {0, 1, 2, 3};
    private static final int[] cornerColor = {16777215, 6324384, 16777215, 16777215, 6324384, 16777215};
    private static final int[] strokeColors = {0, 10535136, 0, 255, 10535136, 255};
    /**
     * After step 20 holds a 4-byte little-endian length from M_RP followed by that many bytes from
     * offset 4, the length-prefixed layout loadImageAt reads; the entry must be at most 1020
     * bytes.
     */
    private static byte[] decodeBuffer;
    private static Image backLayer;
    /**
     * Public and non-final, so any class may replace the whole array as well as its elements.
     * Overlay frames indexed by the wobble and bump table values (16 to 20), by steerFrames
     * values, and by the fixed idle frame 13 and spin frames 14 and 15.
     */
    public static Image[] riderOverlays;
    /**
     * Sign images for slot kinds 25 to 30, picked by kind minus 25.
     */
    private static final Image[] signImages;
    /**
     * Three sets of four billboard images: 0-3 on straights, 4-7 when the curve direction is
     * negative and 8-11 when it is positive.
     */
    private static final Image[] billboardImages;
    private static final Image[] splashScreens;
    /**
     * Player and racer lateral positions from before this frame's movement; updateSteering copies
     * slotX[0] here before it changes it.
     * This block is a set of parallel arrays, each sized 30. The same index refers to the same entry
     * in every one, so resizing one means resizing them all.
     * Each rival's screen x from the previous frame. A contact bump is applied only when the rival
     * was not already overlapping in that frame.
     */
    private static final int[] opponentX;
    /**
     * Lateral position per racer slot; slot 0 is the player. It is clamped to ±610, and beyond
     * ±320 the player counts as off the track.
     * Horizontal screen position per slot, read by the billboard case. For slot 0 its sign chooses
     * the spin direction, and it is clamped to -200..200 when a spin ends.
     */
    public static final int[] slotX;
    /**
     * Speed per racer slot. The player's normal top speed is 450 + upgrades[2], capped further
     * by topSpeeds.
     * Speed per slot. Slot 0 is the player, whose speed lifts the rider sprite, gates the
     * particles and is cut by 10 per frame during a spin.
     */
    public static final int[] speeds;
    public static byte raceLaps;
    public static byte selectedRider;
    public static byte aiLevel;
    public static byte championshipActive;
    /**
     * loadedTrack, loadedClass and loadedWeather hold the bikeType, bike class and weather of the
     * last completed load; -1 after an error forces a full reload.
     */
    private static int loadedTrack;
    private static int loadedClass;
    private static int loadedWeather;
    private static long timeLimitEnd;
    /**
     * Set to 0, 1 or 3 by screens 6–11 before loading starts.
     */
    public static int gameMode;
    /**
     * Four tuning values used by updateSteering: [0] shrinks the steering divisor, [1] adds
     * braking, [2] raises top speed, [3] speeds up acceleration.
     */
    public static int[] upgrades;
    /**
     * Set only by command -26.
     */
    private static boolean exitRequested;
    /**
     * Set by every .spg loader on failure and never cleared by the code here.
     */
    private static boolean errorFlag;
    private static final String[] PLATFORM_NOTES = new String[]{"Also on PC and Xbox", "Egalement sur PC et Xbox", "Anche su PC e Xbox", "Ferner bei PC und Xbox", "Tambi\u00e9n en PC y Xbox"};
    /**
     * Step counter for both loading sequences and the width of their progress bars; it is reset to
     * 0 whenever loading restarts.
     */
    private static int loadProgress;
    private static int offTrackTravel;
    /**
     * Holds the 23 sky gradient colours built by buildSkyGradient.
     */
    public static final int[] skyColors;
    /**
     * System time less pausedTotal, recomputed at the start of every paint.
     * Only its low byte is read: the player's result row is drawn while that byte is below 128,
     * giving a blink with a 50 percent duty cycle.
     */
    private static long currentTime;
    /**
     * Total time spent paused. resumeGame adds each pause's length to it.
     */
    private static long pausedTotal;
    private static long screenDeadline;
    private static int countdown;
    /**
     * While nonzero, both braking and acceleration are disabled.
     * Counts down once per drawMap call. While it is nonzero, racers keep their speed, the clock
     * shows zero and no contact is tested.
     */
    private static byte startLightTimer;
    public static byte uiLanguage;
    /**
     * When 1, the bike keeps accelerating without the throttle key, but only once it is already
     * moving.
     */
    public static byte autoAccelerate;
    /**
     * Per-bikeType class (15 bikes). It picks the 21-image CLASS_IMAGE_OFFSETS block used in load steps
     * 9 and 10.
     * Per bike type, the block of 32 frameOffsetX entries to use. Types 0-8 use block 1, type 9
     * block 0 and types 10-14 blocks 1-5.
     */
    private static final int[] bikeClass;
    /**
     * Per-bike ceiling applied right after acceleration, for example 320 for bikeType 12.
     * This and the following track tables all have fifteen entries and are declared side by side;
     * how they are indexed is not shown here.
     */
    private static final int[] topSpeeds;
    private static final int[] accelPenalty;
    /**
     * Per track, the M_BI entry offset that load step 2 passes to loadIntTable for
     * track.roadTable, objectTable and mapPath.
     */
    public static final int[] roadTableOffsets;
    public static final int[] objectTableOffsets;
    public static final int[] mapPathOffsets;
    /**
     * Frames left during which track.drawOverlay is drawn instead of the turn sign. It counts down
     * by one per drawMap call.
     */
    static int overlayFrames;
    private static Image arrowImage;
    private static final int[] sortKeys = new int[30];
    /**
     * Holds along-track positions multiplied by 16 through a left shift of 4; slots from 8 up are
     * stored relative to the player's start value in distances[0].
     */
    public static final int[] distances = new int[30];
    /**
     * Nine target times filled by computeGridPositions, spaced from the player's own slot.
     * Times shown per finishing row on the race results page, read as standings[row] whatever
     * rider occupies that row.
     */
    public static final int[] gridTimes = new int[15];
    /**
     * Fixed 12-character buffers; the typed length lives in a separate counter, and the whole
     * array is always converted to a String for display, so unused slots must hold spaces.
     */
    public static char[] playerName = new char[12];
    public static char[] careerPlayerName = new char[12];
    /**
     * Copy of racePosition that command -31 restores.
     */
    private static int finalPosition;
    private static int needleAngle;
    public static int subMode;
    /**
     * While 0, the position count early in a race treats rivals level with the player as ahead.
     * computePosition sets it.
     */
    private static int hasBestLap;
    /**
     * Set to -4 or 4 when a rival bumps the player, depending on which side the rival is on.
     */
    private static int bumpDirection;
    /**
     * Minimap segment for each of the first 8 racers. It advances once per 1500 accumulated speed
     * units and wraps at the track's segment count.
     * Eight entries, one per rider slot 0 to 7; setupRace zeroes them at every race start.
     */
    public static final int[] mapSegment = new int[8];
    public static final int[] segmentProgress = new int[8];
    /**
     * Frames for which the displayed position stays unchanged before it is recomputed.
     */
    private static int positionDelay;
    private static long pauseStart;
    /**
     * A fresh best lap blinks until currentTime passes this value.
     */
    private static long bestLapBlinkEnd;
    /**
     * Used in updateRace to wrap a rival's relative distance when the two are one or two laps
     * apart.
     */
    private static final int[] TRACK_LENGTH = {403900, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500, 372200,
            287000, 355500, 352000, 324000, 276500}; // Lap distance per track
    private static Image portraitsImage;
    private static Image flagsImage;
    private static Image menuBackImage;
    public static byte careerActive;
    public static int championshipRound;
    public static int playerRank;
    /**
     * Drop positions in fixed point with 8 fractional bits; drawRain draws each drop at value >>
     * 8.
     */
    private static final int[] rainX = new int[8];
    private static final int[] rainY = new int[8];
    /**
     * Per-drop frame counter used by drawRain; a drop respawns once its counter passes 130.
     * Reset by setupRace to 150, 170, … 290, rising by 20 with the rider index.
     */
    private static final int[] dropAge = new int[8];
    /**
     * Per-drop direction, an index into Camera.sineTable from 0 to 345 in steps of 23.
     */
    private static final int[] dropAngle = new int[8];
    public static int credits;
    public static char[] teamName = new char[12];
    public static char[] careerTeamName = new char[12];
    public static int riderChoice;
    public static int teamChoice;
    public static int upgradePointsTotal;
    public static int upgradePoints;
    public static int careerRound;
    private static int showStandings;
    /**
     * Rider numbers in standings order; an entry of 0 marks the player's row.
     * Racer indices ordered by riderPoints, highest first. It is rebuilt at every
     * points-scoring finish.
     */
    public static int[] riderOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Keyboard cursor: 0 to 35 address a 10-column grid cell as row = cursor / 10 and column =
     * cursor % 10, 40 is the first button under the grid (space) and 41 the second (delete); it
     * starts on the delete button.
     */
    private static int keyCursor = 41;
    /**
     * Typed lengths of the four name buffers, kept separately for the quick-race (gameMode 0) and
     * career pairs; they must stay within 0 to 12.
     */
    private static int playerNameLength = 6;
    private static int teamNameLength = 8;
    private static int careerPlayerNameLength = 6;
    private static int careerTeamNameLength = 8;
    public static byte musicOption;
    /**
     * Loaded looping MIDI player; null until loadLoopMusic succeeds or after releaseMusic.
     */
    private Player musicPlayer;
    /**
     * Player currently started, cleared by stopMusic; its presence gates stopping.
     */
    private Player activePlayer;
    /**
     * True when playback was stopped or failed to start and should be restarted by resumeMusic.
     */
    public static boolean musicPaused;

    private static Thread runningThread;

    public static boolean running;

    public static int boost;

    public static int[] savedUpgrades = new int[] { 0, 0, 0, 0 };

    /**
     * setupRace indexes these three eight-entry tables by grid position minus one, so grid
     * positions must stay between 1 and 8.
     */
    private static final int[] RIVAL_GRID_START = new int[] { 120, 118, 80, 78, 76, 40, 38, 36 };

    private static final int[] PLAYER_GRID_START = new int[] { 50, 43, 30, 28, 26, 10, 8, 6 };

    private static final int[] GRID_SIDE = new int[] { 20, 240, -180, 20, 240, -180, 20, 240 };

    private static boolean ready = false;

    private static boolean visibilityChanged = false;

    private static int cursorY;

    private static int crashFlag2;

    private static long frameStart;

    private static long frameEnd;

    private static long frameDuration;

    public static final int[] carOrder = new int[4];

    private static final int[] frameOffsetX = new int[] { 80, 86, 86, 88, 88, 89, 89, 73, 67, 62, 58, 55,
            47, 0, 0, 0, 80, 81, 81, 80, 80, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 89, 52, 78, 81, 83, 86, 86, 87, 86, 69, 65, 61, 58, 55,
            47, 0, 0, 0, 79, 80, 80, 79, 79, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 86, 51, 71, 78, 82, 83, 83, 84, 85, 64, 62, 59, 55, 53,
            47, 0, 0, 0, 73, 73, 72, 72, 72, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 84, 49, 76, 82, 82, 85, 86, 86, 85, 66, 63, 56, 53, 51,
            43, 0, 0, 0, 76, 77, 76, 76, 76, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 86, 46, 80, 84, 87, 88, 89, 90, 90, 72, 68, 64, 60, 57,
            50, 0, 0, 0, 79, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 89, 54, 78, 82, 84, 86, 86, 85, 87, 68, 63, 57, 52, 50,
            42, 0, 0, 0, 78, 79, 78, 78, 78, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 85, 46 };

    private static final int[] palettePrimary = new int[] { -5000960, -8355712, -4144960, -8355712, -4145152, -4144960,
            -4144960, -4145152, -4144960, -8355712, -8355712, -4144960, -8355712, -4144960, -16777024, -16772956,
            -16744448, -16727872, -4161536, -16777024, -16727872, -16777024, -16728064, -16728064, -8355712, -8355712,
            -4144960, -10461088, -4144960, -16777088, -16763612, -10461088, -10461088, -10461088, -10461088, -10461088,
            -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -16777120 };

    private static final int[] colorMasks = new int[] { 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304,
            4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64, 4210752, 8421504, 12632256, 4210752, 1052688,
            2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376, 4194304, 8388608, 12582912, 4194304,
            4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448, 4210752, 8421504, 12632256, 4210752,
            4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 16384, 32768, 49152, 16384,
            4210688, 8421376, 12632064, 4210688, 16384, 32768, 49152, 16384, 4210752, 8421504, 12632256, 4210752,
            4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912,
            4194304, 4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64, 4210752, 8421504, 12632256, 4210752,
            1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376, 4194304, 8388608, 12582912,
            4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448, 4210752, 8421504, 12632256, 4210752 };

    /**
     * The per-bike lean step per frame in updateSteering; reversing direction uses double this
     * value.
     */
    private static final int[] leanSteps = new int[] { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 6, 2, 4 };

    public static final int[] riderColorOffsets = new int[] { 4786, 1598, 4, 1598, 2395, 3989, 801, 3192 };


    static {
        // Per-racer arrays have 30 slots. Per-bike tables have 15 entries, so bikeType must stay
        // within 0..14.
        decodeBuffer = new byte[1024];
        riderOverlays = new Image[21];
        signImages = new Image[6];
        billboardImages = new Image[12];
        splashScreens = new Image[3];
        opponentX = new int[30];
        slotX = new int[30];
        speeds = new int[30];
        upgrades = new int[]{0, 0, 0, 0};
        exitRequested = false;
        errorFlag = false;
        skyColors = new int[23];
        // Bikes 0–8 and 10 are class 1, bike 9 is class 0, and bikes 11–14 are classes 2–5.
        bikeClass = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 3, 4, 5};
        topSpeeds = new int[]{450, 450, 450, 450, 450, 450, 450, 450, 450, 400, 450, 380, 320, 380, 350};
        accelPenalty = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 3, 2, 3};
        roadTableOffsets = new int[]{2404, 3060, 3796, 4508, 5212, 6028, 6708, 7468, 8196, 8936, 9672, 10288, 11056, 11704, 12360};
        objectTableOffsets = new int[]{2632, 3328, 4040, 4744, 5504, 6272, 6968, 7696, 8440, 9164, 9860, 10548, 11244, 11892, 12500};
        mapPathOffsets = new int[]{2880, 3576, 4288, 4992, 5752, 6520, 7216, 7944, 8692, 9412, 10108, 10796, 11492, 12140, 12748};
    }

    /*
     * Draws the moving objects and roadside scenery of one race frame over a pseudo-3D road whose
     * projection tables live in Camera. It walks 30 object slots in the order given by raceOrder,
     * turns each slot's track position into a screen row through Camera.depthTable, and then draws
     * according to the slot's kind code in slotKind. Kind 0 is the player's bike, and drawing it also
     * advances the steering, bump, wobble and spin animations and changes the player's speed. The
     * other kinds build gates, signs, walls, fences, tunnels and posts from rectangles, quads and
     * quarter-clipped images. The slot-indexed static arrays are shared state that other code fills
     * before each draw, and detailOption == 1 turns on extra detail.
     */
    // Draws every visible slot (the player's bike, opponents, signs, walls, gates) in slot order.
    private final void drawSceneryObjects(Graphics g, int offsetX, int offsetY) {
        // Copying the Camera tables into locals avoids repeated static field reads inside the
        // 30-slot loop.
        int[] sway = Camera.sway;
        int[] depthTable = Camera.depthTable;
        int[][] heightTable = Camera.heightTable;
        int[] rowShifts = Camera.rowShifts;
        int[] pitchOffsets = Camera.pitchOffsets;
        int cameraX = Camera.cameraX;
        int renderY = Camera.cameraY;
        // Fixed entry 80 of the pitch table, added to every rider y so the bike follows the camera
        // pitch.
        int pitchY = Camera.pitchOffsets[80];
        int screenW = super.screenWidth;
        byte group = bikeType;
        // Start of this bike type's block in frameOffsetX. For example bikeType 11 gives bikeClass
        // 2, so the offset is 64.
        int bikeVariantOffset = bikeClass[bikeType] * 32;
        // Slots are visited in draw order, not by index, so nearer objects can be listed later and
        // painted over farther ones.
        for (int idx = 0; idx < 30; idx++) {
            int slot = raceOrder[idx];
            if (slotKind[slot] != -1) {
                int position = relativeDistance[slot];
                int nearRow = -1;
                // Positions outside 20..299 keep nearRow at -1 and are not drawn, which also keeps
                // 469 - position inside 170..449.
                if (position >= 20 && position < 300) {
                    // Converts track position to a screen row. Sizes in every case below scale
                    // with this row, so a larger nearRow draws a larger object; position 100 reads
                    // depthTable[369].
                    nearRow = depthTable[469 - position];
                }
                if (nearRow != -1) {
                    // Extra vertical shift for this row, used by the cases that do not use
                    // pitchOffsets.
                    int baseY = rowShifts[nearRow];
                    switch (slotKind[slot]) {
                        case 0:
                            {
                                // Faster bikes sit higher: speed 160 lifts the rider by 160 >> 5 =
                                // 5 pixels.
                                int riderY = renderY + 4 - (speeds[0] >> 5);
                                // Easing displayedSteer one step per frame toward steerAngle makes
                                // the sprite slide to the new position instead of jumping.
                                if (displayedSteer > steerAngle) {
                                    displayedSteer--;
                                } else if (displayedSteer < steerAngle) {
                                    displayedSteer++;
                                }
                                // Example: steerAngle -6 gives (10 >> 1) = 5, which is
                                // steerFrames[5] = 8; steerAngle 0 gives index 8, the upright
                                // frame 0.
                                int steerIndex = steerAngle + 16 >> 1;
                                // While a bump is playing, only the bump frame is drawn and the
                                // rest of the rider logic is skipped for that frame; the slots
                                // after this one in raceOrder are still drawn.
                                if (finishTime > 0L && bumpFrame < bumpFrames.length && racePosition < 4) {
                                    g.drawImage(carFrames[0], frameOffsetX[bumpFrames[bumpFrame] + bikeVariantOffset] - displayedSteer,
                                            riderY + 72 + pitchY + jumpHeight - carFrames[0].getHeight(), 0);
                                    g.drawImage(riderOverlays[bumpFrames[bumpFrame]],
                                            frameOffsetX[bumpFrames[bumpFrame] + bikeVariantOffset] - displayedSteer,
                                            riderY + 72 + pitchY + jumpHeight - riderOverlays[bumpFrames[bumpFrame]].getHeight(), 0);
                                    bumpFrame++;
                                    break;
                                }
                                // Spin: two frames drift sideways by spinOffset, away from the
                                // centre when slotX[0] is positive and toward it otherwise. No
                                // steering frames or particles are drawn during a spin.
                                if (crashTimer > 0) {
                                    if (speeds[0] > 0) {
                                        spinOffset = crashTimer;
                                    }
                                    if (slotX[0] > 0) {
                                        g.drawImage(riderOverlays[14], 50 - spinOffset,
                                                riderY + 72 + pitchY + jumpHeight - riderOverlays[14].getHeight(), 0);
                                        g.drawImage(riderOverlays[15], 100 - (spinOffset >> 1),
                                                riderY - spinOffset + 52 + pitchY + jumpHeight - riderOverlays[15].getHeight(), 0);
                                    } else {
                                        g.drawImage(riderOverlays[14], 50 + spinOffset,
                                                riderY + 72 + pitchY + jumpHeight - riderOverlays[14].getHeight(), 0);
                                        g.drawImage(riderOverlays[15], 100 + (spinOffset >> 1),
                                                riderY - spinOffset + 52 + pitchY + jumpHeight - riderOverlays[15].getHeight(), 0);
                                    }
                                    // Speed falls by 10 per spin frame and is floored at 0: 45
                                    // becomes 35, 25, 15, 5 and then 0 instead of -5.
                                    if (speeds[0] > 0) {
                                        speeds[0] -= 10;
                                    }
                                    if (speeds[0] < 0) {
                                        speeds[0] = 0;
                                    }
                                    crashTimer++;
                                    // After 30 frames the spin ends with the bike stopped and its
                                    // screen x pulled back into -200..200.
                                    if (crashTimer == 30) {
                                        crashTimer = 0;
                                        speeds[0] = 0;
                                        if (slotX[0] < -200) {
                                            slotX[0] = -200;
                                        }
                                        if (slotX[0] > 200) {
                                            slotX[0] = 200;
                                        }
                                    }
                                    break;
                                }
                                // Frame 0 is the upright pose, which gets variants: the idle frame
                                // 13 when stopped, otherwise a running wobble animation, or else
                                // the plain steering frame.
                                if (steerFrames[steerIndex] == 0) {
                                    if (speeds[0] == 0) {
                                        g.drawImage(carFrames[0], 80 - displayedSteer,
                                                riderY + 72 + pitchY + jumpHeight - carFrames[0].getHeight(), 0);
                                        g.drawImage(riderOverlays[13], 80 - displayedSteer,
                                                riderY + 72 + pitchY + jumpHeight - riderOverlays[13].getHeight(), 0);
                                    } else if (steerAngle == 0 && wobbleFrameB > 0) {
                                        g.drawImage(carFrames[0], frameOffsetX[wobbleFramesB[wobbleFrameB] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + pitchY + jumpHeight - carFrames[0].getHeight(), 0);
                                        g.drawImage(riderOverlays[wobbleFramesB[wobbleFrameB]],
                                                frameOffsetX[wobbleFramesB[wobbleFrameB] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + pitchY + jumpHeight - riderOverlays[wobbleFramesB[wobbleFrameB]].getHeight(), 0);
                                        wobbleFrameB++;
                                        wobbleFrameB &= 0xf;
                                    } else if (steerAngle == 0 && wobbleFrameA > 0) {
                                        g.drawImage(carFrames[0], frameOffsetX[wobbleFramesA[wobbleFrameA] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + pitchY + jumpHeight - carFrames[0].getHeight(), 0);
                                        g.drawImage(riderOverlays[wobbleFramesA[wobbleFrameA]],
                                                frameOffsetX[wobbleFramesA[wobbleFrameA] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + pitchY + jumpHeight - riderOverlays[wobbleFramesA[wobbleFrameA]].getHeight(), 0);
                                        wobbleFrameA++;
                                        wobbleFrameA &= 0xf;
                                    } else {
                                        g.drawImage(carFrames[steerFrames[steerIndex]],
                                                frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + pitchY + jumpHeight - carFrames[steerFrames[steerIndex]].getHeight(), 0);
                                        g.drawImage(riderOverlays[steerFrames[steerIndex]],
                                                frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer,
                                                riderY + 72 + pitchY + jumpHeight - riderOverlays[steerFrames[steerIndex]].getHeight(), 0);
                                    }
                                } else {
                                    g.drawImage(carFrames[steerFrames[steerIndex]],
                                            frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer,
                                            riderY + 72 + pitchY + jumpHeight - carFrames[steerFrames[steerIndex]].getHeight(), 0);
                                    g.drawImage(riderOverlays[steerFrames[steerIndex]],
                                            frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer,
                                            riderY + 72 + pitchY + jumpHeight - riderOverlays[steerFrames[steerIndex]].getHeight(), 0);
                                }
                                // Particles are thrown in any of four cases: airborne and faster
                                // than 10; on the ground, below 80 and speeding up since last
                                // frame; on a surface effect; or bike type 12 above speed 10.
                                if (detailOption == 1 && (jumpHeight > 0 && speeds[0] > 10
                                        || speeds[0] < 80 && jumpHeight == 0 && speeds[0] > lastSpeed
                                        || weather > 0 && speeds[0] > 10 || bikeType == 12 && speeds[0] > 10)) {
                                    // Bike type 12 has its own particle color, then airborne, then
                                    // the default.
                                    if (bikeType == 12) {
                                        g.setColor(11309644);
                                    } else if (jumpHeight > 0) {
                                        g.setColor(12615680);
                                    } else {
                                        g.setColor(10526880);
                                    }
                                    // scatter small particles behind the rear wheel
                                    for (int p = 0; p < 8; p++) {
                                        // Masking with 0xf gives jitter of 0..15 pixels in each
                                        // axis, also for negative nextInt values.
                                        int dx = this.random.nextInt() & 0xf;
                                        int dy = this.random.nextInt() & 0xf;
                                        g.fillRect(dx + frameOffsetX[steerFrames[steerIndex] + bikeVariantOffset] - displayedSteer + 7,
                                                dy + riderY + 112 + pitchY + jumpHeight
                                                        - riderOverlays[steerFrames[steerIndex]].getHeight(), 1, 2);
                                    }
                                }
                                if (detailOption == 1) {
                                    // lastSpeed is updated only on detailed frames, so the
                                    // acceleration test compares against the last frame on which
                                    // it ran.
                                    lastSpeed = speeds[0];
                                    // Bits 6 to 8 of the travel sum give a shade 0..7; travelAccum
                                    // 640 gives 640 >> 6 = 10, and 10 & 7 = 2, so the shade cycles
                                    // as the bike covers distance.
                                    int trailShade = travelAccum[0] >> 6 & 7;
                                    g.setColor(4210752 + trailShade * 1052688);
                                    int absSteer;
                                    if ((absSteer = steerAngle) < 0) {
                                        absSteer = -absSteer;
                                    }
                                    int angle;
                                    // Wrapping steerAngle + 270 into 0..359 means sineTable is read
                                    // at 90..449. Steering 0 reads sineTable[360].
                                    if ((angle = steerAngle + 270) >= 360) {
                                        angle -= 360;
                                    }
                                    if (angle < 0) {
                                        angle += 360;
                                    }
                                    // A two-pixel vertical mark whose x leans with steering and
                                    // with shade times the scaled sine, and which rises as the
                                    // shade grows.
                                    g.drawLine(93 + (steerAngle >> 1) - displayedSteer + (Camera.sineTable[angle + 90] >> 6) * trailShade,
                                            renderY + 14 + pitchY + 42 - trailShade + (absSteer >> 1),
                                            93 + (steerAngle >> 1) - displayedSteer + (Camera.sineTable[angle + 90] >> 6) * trailShade,
                                            renderY + 14 + pitchY + 42 - trailShade + (absSteer >> 1) + 2);
                                }
                                // The distance sum is advanced after drawing, so the shade change
                                // shows on the next frame.
                                travelAccum[0] += speeds[0];
                                break;
                            }
                        case 1:
                            {
                                // Billboards on rows below 3 are too small to draw.
                                if (nearRow < 3) {
                                    break;
                                }
                                // The low two bits of the slot number vary the image; a curve then
                                // moves to the left-curve (+4) or right-curve (+8) set.
                                int frame = slot & 3;
                                if (track.curveActive > 0) {
                                    if (track.curveDir < 0) {
                                        frame += 4;
                                    } else if (track.curveDir > 0) {
                                        frame += 8;
                                    }
                                }
                                Image image;
                                int width = (image = billboardImages[frame]).getWidth();
                                int height = image.getHeight();
                                int halfW = width >> 1;
                                int halfH = height >> 1;
                                int skewX = 0;
                                // Billboards use a scaled row into heightTable: nearRow 50 reads row
                                // 50 * 88 / 100 + 10 = 54.
                                int row = nearRow * 88 / 100 + 10;
                                // The squash shrinks as the road span heightTable[3] -
                                // heightTable[0] grows. With span 110, halfW 24 and inset 0:
                                // squashX = 24 - 160 / 16 = 14, and squashY with halfH 24 is 24 -
                                // 125 / 11 = 13.
                                int squashX = halfW - spriteInset[group] - (heightTable[3][row] - heightTable[0][row] + 50) / 16;
                                int squashY = halfH - (heightTable[3][row] - heightTable[0][row] + 15) / 11;
                                // Clamping to 0..half keeps every quarter inside its own clip box,
                                // between full size and nothing.
                                if (squashX < 0) {
                                    squashX = 0;
                                }
                                if (squashY < 0) {
                                    squashY = 0;
                                }
                                if (squashX > halfW) {
                                    squashX = halfW;
                                }
                                if (squashY > halfH) {
                                    squashY = halfH;
                                }
                                for (int k = 0; k < 4; k++) {
                                    clipXOffsets[k] = squashX;
                                    clipYOffsets[k] = squashY;
                                }
                                // On curves one side's vertical inset is halved and a top
                                // quarter's horizontal inset is halved, and the top half is
                                // shifted by skewX so the sprite leans with the curve.
                                if (frame >= 4 && frame < 8) {
                                    clipXOffsets[3] = squashX;
                                    clipYOffsets[3] = squashY >> 1;
                                    clipXOffsets[0] = squashX >> 1;
                                    skewX = squashX >> 1;
                                } else if (frame >= 8) {
                                    clipXOffsets[2] = squashX;
                                    clipYOffsets[2] = squashY >> 1;
                                    clipXOffsets[1] = squashX >> 1;
                                    skewX = -(squashX >> 1);
                                }
                                int drawY = renderY + nearRow + baseY;
                                int drawX = slotX[slot];
                                // draw the sprite as four clipped quarters, each shifted to scale it down
                                g.setClip(drawX, drawY, halfW, halfH);
                                // Each quarter is clipped to one quadrant around (drawX, drawY),
                                // and the whole image is drawn offset so its edge ends inset
                                // pixels short. With halfW 20 and inset 5, the image's right edge
                                // lands at drawX + 15 instead of drawX + 20.
                                g.drawImage(image, drawX - halfW - clipXOffsets[3], drawY - halfH - clipYOffsets[3], 0);
                                g.setClip(drawX - halfW, drawY, halfW, halfH);
                                g.drawImage(image, drawX - halfW + clipXOffsets[2], drawY - halfH - clipYOffsets[2], 0);
                                if (squashX != 0 || squashY != 0) {
                                    // The top half is shifted by skewX only when the sprite is
                                    // actually squashed.
                                    drawX = slotX[slot] - skewX;
                                }
                                g.setClip(drawX, drawY - halfH, halfW, halfH);
                                g.drawImage(image, drawX - halfW - clipXOffsets[1], drawY - halfH + clipYOffsets[1], 0);
                                g.setClip(drawX - halfW, drawY - halfH, halfW, halfH);
                                g.drawImage(image, drawX - halfW + clipXOffsets[0], drawY - halfH + clipYOffsets[0], 0);
                                // The clip must be restored to the full screen, or every later
                                // draw in this pass would be cut to the last quarter.
                                g.setClip(0, 0, super.screenWidth, super.screenHeight);
                                break;
                            }
                        // Gates: two posts spread by 7 * nearRow on each side of x 175. At nearRow 20,
                        // leftPost = 175 - 140 - 44 = -9 and rightPost = 175 + 140 + 43 = 358. The
                        // posts are 2 * nearRow + 10 tall.
                        case 2:
                        case 4:
                            {
                                int leftPost = 175 + nearRow * -700 / 100 - 44;
                                int rightPost = 175 + nearRow * 700 / 100 + 43;
                                g.setColor(4210752);
                                // Each post is a darker rectangle 2 + nearRow / 8 wide, overlaid two
                                // pixels in by a lighter one nearRow / 8 wide, so small rows show
                                // only the dark edge.
                                g.fillRect(leftPost + cameraX + sway[nearRow], renderY + nearRow + baseY - (nearRow << 1) - 10,
                                        2 + (nearRow >> 3), (nearRow << 1) + 10);
                                g.fillRect(rightPost + cameraX + sway[nearRow], renderY + nearRow + baseY - (nearRow << 1) - 10,
                                        2 + (nearRow >> 3), (nearRow << 1) + 10);
                                g.setColor(8421504);
                                g.fillRect(leftPost + cameraX + sway[nearRow] + 2, renderY + nearRow + baseY - (nearRow << 1) - 10,
                                        nearRow >> 3, (nearRow << 1) + 10);
                                g.fillRect(rightPost + cameraX + sway[nearRow] + 2, renderY + nearRow + baseY - (nearRow << 1) - 10,
                                        nearRow >> 3, (nearRow << 1) + 10);
                                // Kind 2 draws a banner above the posts with a palette stripe at
                                // each end, records the strip under it in bannerRect and returns.
                                // Kind 4 falls through to colors chosen by slot & 3.
                                if (slotKind[slot] == 2) {
                                    g.setColor(10526880);
                                    g.fillRect(leftPost + cameraX + sway[nearRow] - 8,
                                            renderY + nearRow + baseY - (nearRow << 1) - 10 - (nearRow >> 1) - (nearRow >> 1) - 4,
                                            rightPost - leftPost + 2 + (nearRow >> 4) + 16, nearRow + 8);
                                    g.setColor(13684944);
                                    g.fillRect(leftPost + cameraX + sway[nearRow] - 6,
                                            renderY + nearRow + baseY - (nearRow << 1) - 8 - (nearRow >> 1) - (nearRow >> 1) - 4,
                                            rightPost - leftPost + 2 + (nearRow >> 4) + 12, nearRow + 4);
                                    g.setColor(palettePrimary[group + 15]);
                                    // Each end stripe is one seventh of the inner banner width.
                                    int stripeW = (rightPost - leftPost + 2 + (nearRow >> 4) + 12) / 7;
                                    g.fillRect(leftPost + cameraX + sway[nearRow] - 6,
                                            renderY + nearRow + baseY - (nearRow << 1) - 8 - (nearRow >> 1) - (nearRow >> 1) - 4,
                                            stripeW, nearRow + 4);
                                    g.fillRect(rightPost + cameraX + sway[nearRow] - 6 - stripeW + 16,
                                            renderY + nearRow + baseY - (nearRow << 1) - 8 - (nearRow >> 1) - (nearRow >> 1) - 4,
                                            stripeW, nearRow + 4);
                                    bannerRect[0] = leftPost + cameraX + sway[nearRow] - 6;
                                    bannerRect[1] = renderY + nearRow + baseY;
                                    bannerRect[2] = rightPost - leftPost + 2 + (nearRow >> 4) + 12;
                                    bannerRect[3] = (nearRow >> 3) + 1;
                                    break;
                                }
                                // Kind 4 gate board: an outer color, an inner color and a thin
                                // base strip (nearRow / 8) + 1 high along the post feet.
                                g.setColor(cornerColor[gateColorIndex[slot & 3]]);
                                g.fillRect(leftPost + cameraX + sway[nearRow] - 8,
                                        renderY + nearRow + baseY - (nearRow << 1) - 10 - (nearRow >> 1) - (nearRow >> 1) - 4,
                                        rightPost - leftPost + 2 + (nearRow >> 4) + 16, nearRow + 8);
                                g.setColor(strokeColors[gateColorIndex[slot & 3]]);
                                g.fillRect(leftPost + cameraX + sway[nearRow] - 6,
                                        renderY + nearRow + baseY - (nearRow << 1) - 8 - (nearRow >> 1) - (nearRow >> 1) - 4,
                                        rightPost - leftPost + 2 + (nearRow >> 4) + 12, nearRow + 4);
                                g.setColor(0);
                                g.fillRect(leftPost + cameraX + sway[nearRow] - 6, renderY + nearRow + baseY,
                                        rightPost - leftPost + 2 + (nearRow >> 4) + 12, (nearRow >> 3) + 1);
                                break;
                            }
                        // Roadside boards: a quad from this slot's row to the row 100 positions
                        // nearer, with height (row / 2) + 2 at each end. The near-end x is 175 +
                        // nearRow * offset / 100 + (offset >> 4); offset 300 at nearRow 40 gives 175 +
                        // 120 + 18 = 313.
                        case 7:
                        case 8:
                        case 12:
                        case 35:
                        case 36:
                            {
                                int farPos;
                                // The far end is clamped to position 10, keeping the depthTable
                                // index at 459 or less.
                                if ((farPos = relativeDistance[slot] - 100) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                // Boards whose near row is above the track's minimum row are
                                // skipped entirely, including the steerCar call.
                                if (nearRow < track.minRow) {
                                    break;
                                }
                                int offset = lateralOffset[slot];
                                int nearX = 175 + nearRow * offset / 100 + (offset >> 4);
                                int farX = 175 + farRow * offset / 100 + (offset >> 4);
                                quadX[0] = nearX + sway[nearRow] + cameraX;
                                quadX[1] = quadX[0];
                                quadX[2] = farX + sway[farRow] + cameraX;
                                quadX[3] = quadX[2];
                                quadY[0] = renderY + nearRow + pitchOffsets[nearRow + track.rowBias];
                                quadY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                quadY[1] = quadY[0] - (nearRow >> 1) - 2;
                                quadY[2] = quadY[3] - (farRow >> 1) - 2;
                                // Drawn only if some end lies at x >= 0 and some end lies left of
                                // the screen width. This is a loose test, so a board spanning the
                                // screen still draws.
                                if ((quadX[0] >= 0 || quadX[2] >= 0) && (quadX[0] < screenW || quadX[2] < screenW)) {
                                    int shade;
                                    // The shade grows by 65793 per row and caps at 4144959, which
                                    // is reached at nearRow 63.
                                    if ((shade = nearRow * 65793) > 4144959) {
                                        shade = 4144959;
                                    }
                                    // Color by kind: 36 uses a fixed base, 7 palette entry
                                    // type+30, 12 entry type+15, and 8 and 35 entry type+0, each
                                    // plus the shade.
                                    if (slotKind[slot] == 36) {
                                        this.fillPolygon(g, quadX, 0, quadY, 0, 4, -8355712 + shade);
                                    } else if (slotKind[slot] == 7) {
                                        this.fillPolygon(g, quadX, 0, quadY, 0, 4, palettePrimary[group + 30] + shade);
                                    } else if (slotKind[slot] != 8 && slotKind[slot] != 35) {
                                        this.fillPolygon(g, quadX, 0, quadY, 0, 4, palettePrimary[group + 15] + shade);
                                    } else {
                                        this.fillPolygon(g, quadX, 0, quadY, 0, 4, palettePrimary[group + 0] + shade);
                                    }
                                    if (detailOption == 1) {
                                        g.setColor(0);
                                        g.drawLine(quadX[0], quadY[1], quadX[2], quadY[2]);
                                        g.drawLine(quadX[0], quadY[0], quadX[0], quadY[1]);
                                    }
                                }
                                // Kinds 35 and 36 add three streamer lines above the board, each
                                // gap 1.5 times the last. At nearRow 20 the rises are 24, 36 and 54,
                                // and each line is drawn in a different color.
                                if (detailOption == 1 && (slotKind[slot] == 35 || slotKind[slot] == 36)) {
                                    int nearRise = nearRow + 4;
                                    int farRise = farRow + 4;
                                    for (int k = 0; k < 3; k++) {
                                        g.setColor(16777215 - k * 2105376);
                                        g.drawLine(quadX[0], quadY[1] - nearRise, quadX[2], quadY[2] - farRise);
                                        nearRise += nearRise >> 1;
                                        farRise += farRise >> 1;
                                    }
                                }
                                // Hands the board's near and far rows and its side offset to
                                // steerCar with the fixed value 30.
                                steerCar(nearRow, farRow, lateralOffset[slot], lateralOffset[slot], 30);
                                break;
                            }
                        // Walls: kind 19 uses heightTable column 1 and kind 20 column 2 for their
                        // x, then get a far end 50 positions nearer, a height of 3 * row + 16 and
                        // an end cap at the far end.
                        case 19:
                        case 20:
                            {
                                int[] wallColors = {-6251392, -16192, -16727872, -8355712, -8339328, -16776961};
                                int side = 1;
                                if (slotKind[slot] == 20) {
                                    side = 2;
                                }
                                int farPos;
                                if ((farPos = relativeDistance[slot] - 50) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                int nearX = heightTable[side][nearRow] + sway[nearRow] + cameraX;
                                int nearH = nearRow * 3;
                                int farH = farRow * 3;
                                // The end cap is farRow + 10 wide. Kind 20 puts it right of the
                                // far edge and kind 19 left of it, and its bottom quarter is drawn
                                // in a darker color.
                                int depth = farRow + 10;
                                int nearStep = (nearH + 16) / 8;
                                int farStep = (farH + 16) / 8;
                                int nearY = renderY + nearRow + pitchOffsets[nearRow + track.rowBias];
                                int farY = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                quadX[0] = nearX;
                                quadX[1] = nearX;
                                quadX[2] = heightTable[side][farRow] + sway[farRow] + cameraX;
                                quadX[3] = quadX[2];
                                quadY[0] = nearY;
                                quadY[1] = nearY - 16 - nearH;
                                quadY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                quadY[2] = quadY[3] - farH - 16;
                                // lateralOffset is used here as the wall color index, which is why
                                // it must be 0..5 for these kinds.
                                this.fillPolygon(g, quadX, 0, quadY, 0, 4, wallColors[lateralOffset[slot]]);
                                g.setColor(237, 237, 218);
                                int endDx;
                                if (slotKind[slot] == 20) {
                                    g.fillRect(quadX[2], farY - farH - 16, depth, farH + 16);
                                    g.setColor(60, 60, 60);
                                    g.fillRect(quadX[2], farY - (farH + 16 >> 2), depth, farH + 16 >> 2);
                                    endDx = depth;
                                    // The cap-to-edge line fan is drawn only when the far edge
                                    // lies toward the cap's side of the near edge; otherwise the
                                    // case ends after the cap.
                                    if (quadX[2] < nearX) {
                                        break;
                                    }
                                } else {
                                    g.fillRect(quadX[2] - depth, farY - farH - 16, depth, farH + 16);
                                    g.setColor(60, 60, 60);
                                    g.fillRect(quadX[2] - depth, farY - (farH + 16 >> 2), depth, farH + 16 >> 2);
                                    endDx = -depth;
                                    if (quadX[2] > nearX) {
                                        break;
                                    }
                                }
                                g.setColor(8421631 - nearRow * 65792);
                                // One line per farStep going up the cap. With farH 30, farStep is
                                // (30 + 16) / 8 = 5, giving 10 lines; each also runs to a near
                                // point that climbs by nearStep.
                                for (int lineY = farY; lineY > farY - farH - 16; lineY -= farStep) {
                                    g.drawLine(quadX[2] + endDx, lineY, quadX[2], lineY);
                                    g.drawLine(quadX[2], lineY, nearX, nearY);
                                    nearY -= nearStep;
                                }
                                break;
                            }
                        // Fences: a panel from this row to the row 50 positions nearer, with
                        // height row << wallHeightShift, six vertical posts and thin rails along
                        // the bottom and top.
                        case 22:
                            {
                                int farPos;
                                if ((farPos = relativeDistance[slot] - 50) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                int heightShift = wallHeightShift[group];
                                int offset = lateralOffset[slot];
                                int nearX = 175 + nearRow * offset / 100 + (offset >> 4);
                                int farX = 175 + farRow * offset / 100 + (offset >> 4);
                                quadX[0] = nearX + sway[nearRow] + cameraX;
                                quadX[1] = quadX[0];
                                quadX[2] = farX + sway[farRow] + cameraX;
                                quadX[3] = quadX[2];
                                quadY[0] = renderY + nearRow + pitchOffsets[nearRow + track.rowBias];
                                quadY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                quadY[1] = quadY[0] - (nearRow << heightShift) - 2;
                                quadY[2] = quadY[3] - (farRow << heightShift) - 2;
                                if ((quadX[0] >= 0 || quadX[2] >= 0) && (quadX[0] < screenW || quadX[2] < screenW)) {
                                    // The panel uses the first color of the bike type's pair; the
                                    // posts and rails follow only when the panel passed the same
                                    // loose on-screen test as the boards.
                                    this.fillPolygon(g, quadX, 0, quadY, 0, 4, colorPairs[group << 1]);
                                    g.setColor(16777215);
                                    // Posts are placed at 0, 10, …, 50 positions nearer. The last
                                    // one, at 50, recomputes the same far row as the panel, so
                                    // farRow is unchanged for the rails and for steerCar.
                                    for (int step = 0; step < 60; step += 10) {
                                        int pos;
                                        if ((pos = relativeDistance[slot] - step) < 10) {
                                            pos = 10;
                                        }
                                        farRow = Camera.depthTable[469 - pos];
                                        int postX = 175 + farRow * lateralOffset[slot] / 100 + (lateralOffset[slot] >> 4);
                                        quadX[0] = postX + sway[farRow] + cameraX;
                                        quadY[0] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                        quadY[1] = quadY[0] - (farRow << heightShift) - 2;
                                        g.drawLine(quadX[0], quadY[0], quadX[0], quadY[1]);
                                    }
                                    // Only quadX[0] was overwritten by the posts, so restoring
                                    // it brings back the panel's near x before the rails are
                                    // filled.
                                    quadX[0] = nearX + sway[nearRow] + cameraX;
                                    quadY[0] = renderY + nearRow + pitchOffsets[nearRow + track.rowBias];
                                    quadY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                    quadY[1] = quadY[0] - (nearRow >> 1) - 2;
                                    quadY[2] = quadY[3] - (farRow >> 1) - 2;
                                    this.fillPolygon(g, quadX, 0, quadY, 0, 4, colorPairs[(group << 1) + 1]);
                                    // The second rail is the first raised by the fence height,
                                    // giving one rail at the foot and one along the top.
                                    quadY[0] = quadY[0] - (nearRow << heightShift) - 2;
                                    quadY[3] = quadY[3] - (farRow << heightShift) - 2;
                                    quadY[1] = quadY[0] - (nearRow >> 1) - 2;
                                    quadY[2] = quadY[3] - (farRow >> 1) - 2;
                                    this.fillPolygon(g, quadX, 0, quadY, 0, 4, colorPairs[(group << 1) + 1]);
                                    g.setColor(12632256);
                                    // The far end block extends left for negative offsets and
                                    // right otherwise, so it always faces away from the road's
                                    // centre x.
                                    if (lateralOffset[slot] < 0) {
                                        g.fillRect(quadX[3] - farRow, quadY[2], farRow,
                                                renderY + farRow + pitchOffsets[farRow + track.rowBias] - quadY[2]);
                                    } else {
                                        g.fillRect(quadX[3], quadY[2], farRow,
                                                renderY + farRow + pitchOffsets[farRow + track.rowBias] - quadY[2]);
                                    }
                                }
                                steerCar(nearRow, farRow, lateralOffset[slot], lateralOffset[slot], 30);
                                break;
                            }
                        // Sign images: the visible size follows the road span at this row, scale =
                        // (span + 10) / 10, capped at the image width. A negative scale skips the
                        // sign.
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                            {
                                Image trafficSign;
                                int width = (trafficSign = signImages[slotKind[slot] - 25]).getWidth();
                                int height = trafficSign.getHeight();
                                int halfW = width >> 1;
                                int halfH = height >> 1;
                                int scale;
                                if ((scale = (heightTable[3][nearRow] - heightTable[0][nearRow] + 10) / 10) > width) {
                                    scale = width;
                                } else if (scale < 0) {
                                    break;
                                }
                                // The inset is (width - scale) / 4 across and width - scale down,
                                // both based on width. Width 40 with scale 20 gives insets of 5
                                // and 20.
                                for (int k = 0; k < 4; k++) {
                                    clipXOffsets[k] = width - scale >> 2;
                                    clipYOffsets[k] = width - scale;
                                }
                                // Lifts the draw centre by the un-inset half height so the
                                // shrunken sign sits on its row.
                                int renderRow = renderY + nearRow + baseY - (halfH - clipYOffsets[3]);
                                int baseX = 175 + nearRow * lateralOffset[slot] / 100 + (lateralOffset[slot] >> 4);
                                int drawX;
                                if (lateralOffset[slot] == 0) {
                                    drawX = baseX + sway[nearRow] + cameraX;
                                } else {
                                    drawX = baseX + sway[nearRow] + cameraX;
                                }
                                g.setClip(drawX, renderRow, halfW, halfH);
                                g.drawImage(trafficSign, drawX - halfW - clipXOffsets[3], renderRow - halfH - clipYOffsets[3], 0);
                                g.setClip(drawX - halfW, renderRow, halfW, halfH);
                                g.drawImage(trafficSign, drawX - halfW + clipXOffsets[2], renderRow - halfH - clipYOffsets[2], 0);
                                g.setClip(drawX, renderRow - halfH, halfW, halfH);
                                g.drawImage(trafficSign, drawX - halfW - clipXOffsets[1], renderRow - halfH + clipYOffsets[1], 0);
                                g.setClip(drawX - halfW, renderRow - halfH, halfW, halfH);
                                g.drawImage(trafficSign, drawX - halfW + clipXOffsets[0], renderRow - halfH + clipYOffsets[0], 0);
                                // Restores the full-screen clip after the quarter draws, as in the
                                // billboard case.
                                g.setClip(0, 0, super.screenWidth, super.screenHeight);
                                break;
                            }
                        // Flag: a pole nearRow / 4 wide and 2 * nearRow + 4 tall, a diagonal line, and
                        // two stacked rectangles reaching out left. Drawn only in detail mode.
                        case 32:
                            if (detailOption == 1) {
                                int baseX;
                                int drawX = (baseX = 175 + nearRow * lateralOffset[slot] / 100 + (lateralOffset[slot] >> 4))
                                        + sway[nearRow] + cameraX;
                                g.setColor(16777215);
                                g.fillRect(drawX, renderY + nearRow + baseY - nearRow - nearRow - 4, nearRow >> 2, nearRow + nearRow + 4);
                                g.drawLine(drawX, renderY + nearRow + baseY - nearRow, drawX - nearRow,
                                        renderY + nearRow + baseY - nearRow - nearRow);
                                g.setColor(14737632);
                                g.fillRect(drawX - nearRow - nearRow, renderY + nearRow + baseY - nearRow - nearRow - 4, nearRow + nearRow,
                                        nearRow >> 3);
                                g.setColor(192);
                                g.fillRect(drawX - nearRow - nearRow - nearRow, renderY + nearRow + baseY - nearRow - nearRow - 4, nearRow,
                                        nearRow >> 2);
                            }
                            break;
                        // Tunnel: a floor strip, then 20 wall and ceiling segments stepping 2
                        // positions nearer each time. The last segment (step 38) uses colors
                        // raised by step * 197379 instead of the fixed ones.
                        case 37:
                            {
                                int farPos;
                                if ((farPos = relativeDistance[slot] - 38) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                // The left edge uses the far row and the right edge the near row,
                                // spreading 6 * row on each side of x 175.
                                int leftEdge = 175 + farRow * -600 / 100 - 38;
                                int rightEdge = 175 + nearRow * 600 / 100 + 37;
                                g.setColor(2105376);
                                g.fillRect(leftEdge + cameraX + sway[farRow], renderY + nearRow + baseY,
                                        rightEdge - leftEdge + farRow * 3, nearRow + 4);
                                for (int step = 0; step < 40; step += 2) {
                                    int pos;
                                    if ((pos = relativeDistance[slot] - step) < 10) {
                                        pos = 10;
                                    }
                                    // Each segment's wall is twice (2 * row + 4) tall and row + 4
                                    // wide, so segments grow as they come nearer.
                                    int wallH = (farRow = depthTable[469 - pos]) * 2 + 4;
                                    int wallW = farRow + 4;
                                    int left = 175 + farRow * -600 / 100 - 38;
                                    int right = 175 + farRow * 600 / 100 + 37;
                                    if (step < 38) {
                                        g.setColor(8421504);
                                        g.fillRect(left + cameraX + sway[farRow] - wallW, renderY + farRow + baseY - wallH - wallH,
                                                wallW, wallH + wallH);
                                    } else {
                                        g.setColor(8421504 + step * 197379);
                                        g.fillRect(left + cameraX + sway[farRow] - wallW, renderY + farRow + baseY - wallH - wallH,
                                                wallW, wallH + wallH);
                                    }
                                    if (step < 38) {
                                        g.setColor(6316128);
                                        g.fillRect(right + cameraX + sway[farRow], renderY + farRow + baseY - wallH - wallH,
                                                wallW, wallH + wallH);
                                    } else {
                                        g.setColor(8421504 + step * 197379);
                                        g.fillRect(right + cameraX + sway[farRow], renderY + farRow + baseY - wallH - wallH,
                                                wallW, wallH + wallH);
                                    }
                                    if (step < 38) {
                                        g.setColor(4210752);
                                        g.fillRect(left + cameraX + sway[farRow], renderY + farRow + baseY - wallH - wallH,
                                                right - left, farRow + 4);
                                    } else {
                                        g.setColor(14737632);
                                        g.fillRect(left + cameraX + sway[farRow], renderY + farRow + baseY - wallH - wallH,
                                                right - left, farRow + 4);
                                    }
                                }
                                // Hands both tunnel sides, at offsets -450 and +450, to steerCar
                                // with the same rows.
                                steerCar(nearRow, farRow, -450, 450, 30);
                                steerCar(nearRow, farRow, 450, 450, 30);
                                break;
                            }
                        // Stacked blocks: five blocks at 0, 10, …, 40 positions nearer, each (row
                        // / 2) + 2 wide and three times (row / 4) + 2 tall. Kind 39 takes its four
                        // colors from entries 4..7 of the bike type's group of 8 in colorMasks,
                        // kind 38 from entries 0..3.
                        case 38:
                        case 39:
                            {
                                int colorBase = 0;
                                int farRow = 0;
                                if (nearRow < track.minRow) {
                                    break;
                                }
                                if (slotKind[slot] == 39) {
                                    colorBase = 4;
                                }
                                for (int step = 0; step < 50; step += 10) {
                                    int pos;
                                    if ((pos = relativeDistance[slot] - step) < 10) {
                                        pos = 10;
                                    }
                                    farRow = depthTable[469 - pos];
                                    int baseX = 175 + farRow * lateralOffset[slot] / 100 + (lateralOffset[slot] >> 4);
                                    int unitH = (farRow >> 2) + 2;
                                    int unitW = (farRow >> 1) + 2;
                                    // A block is drawn only when its left edge is no further right
                                    // than the screen width and its left edge minus one eighth of
                                    // its width is not negative.
                                    if (baseX + cameraX + sway[farRow] - unitW <= screenW
                                            && baseX + cameraX + sway[farRow] - unitW - (unitW >> 3) >= 0) {
                                        if (detailOption == 1) {
                                            g.setColor(colorMasks[colorBase + 0 + (group << 3)]);
                                            g.fillRect(baseX + cameraX + sway[farRow] - unitW,
                                                    renderY + farRow + baseY - unitH - unitH - unitH, unitW, unitH + unitH + unitH);
                                            g.setColor(colorMasks[colorBase + 1 + (group << 3)]);
                                            g.fillRect(baseX + cameraX + sway[farRow] - unitW + (unitW >> 3),
                                                    renderY + farRow + baseY - unitH - unitH - unitH + 1, unitW - (unitW >> 2),
                                                    unitH + unitH + unitH);
                                        }
                                        // The middle fill is always drawn; the outer fills and the
                                        // two horizontal lines need detail mode.
                                        g.setColor(colorMasks[colorBase + 2 + (group << 3)]);
                                        g.fillRect(baseX + cameraX + sway[farRow] - unitW + (unitW >> 2),
                                                renderY + farRow + baseY - unitH - unitH - unitH + 2, unitW - (unitW >> 1),
                                                unitH + unitH + unitH);
                                        if (detailOption == 1) {
                                            g.setColor(colorMasks[colorBase + 3 + (group << 3)]);
                                            g.drawLine(baseX + cameraX + sway[farRow] - unitW, renderY + farRow + baseY - unitH - unitH,
                                                    baseX + cameraX + sway[farRow], renderY + farRow + baseY - unitH - unitH);
                                            g.drawLine(baseX + cameraX + sway[farRow] - unitW, renderY + farRow + baseY - unitH,
                                                    baseX + cameraX + sway[farRow], renderY + farRow + baseY - unitH);
                                        }
                                    }
                                }
                                // The value passed to steerCar is |offset| - 50: offset -200 gives
                                // 150.
                                int span;
                                if ((span = lateralOffset[slot]) < 0) {
                                    span = -span;
                                }
                                span -= 50;
                                steerCar(nearRow, farRow, lateralOffset[slot], span, 30);
                                break;
                            }
                        // Ground strip: a quad from the inner offset to an outer edge 450 further
                        // out on the same side, raised 2 * (row + 2) + 2 pixels. Its color rises
                        // by 256 per unit of the far row.
                        case 40:
                            {
                                int farPos;
                                if ((farPos = relativeDistance[slot] - 100) < 10) {
                                    farPos = 10;
                                }
                                int farRow = depthTable[469 - farPos];
                                int offset = lateralOffset[slot];
                                int nearInner = 175 + nearRow * offset / 100 + (offset >> 4);
                                int farInner = 175 + farRow * offset / 100 + (offset >> 4);
                                int outerOffset;
                                if (offset < 0) {
                                    outerOffset = offset - 450;
                                } else {
                                    outerOffset = offset + 450;
                                }
                                int nearOuter = 175 + nearRow * outerOffset / 100 + (outerOffset >> 4);
                                int farOuter = 175 + farRow * outerOffset / 100 + (outerOffset >> 4);
                                quadX[0] = nearInner + sway[nearRow] + cameraX;
                                quadX[1] = nearOuter + sway[nearRow] + cameraX;
                                quadX[2] = farOuter + sway[farRow] + cameraX;
                                quadX[3] = farInner + sway[farRow] + cameraX;
                                quadY[0] = renderY + nearRow + pitchOffsets[nearRow + track.rowBias];
                                quadY[3] = renderY + farRow + pitchOffsets[farRow + track.rowBias];
                                quadY[1] = quadY[0] - (nearRow + 2 << 1) - 2;
                                quadY[2] = quadY[3] - (farRow + 2 << 1) - 2;
                                // Skipped only when both inner corners lie off the same side of
                                // the screen.
                                if (quadX[0] < 0 && quadX[3] < 0 || quadX[0] >= screenW && quadX[3] >= screenW) {
                                    break;
                                }
                                this.fillPolygon(g, quadX, 0, quadY, 0, 4, -12558336 + farRow * 256);
                                break;
                            }
                        // Post pair: two posts nearRow apart with a framed panel, outer 2 * nearRow
                        // square and inner 4 pixels smaller.
                        case 41:
                            {
                                int baseX;
                                int drawX = (baseX = 175 + nearRow * lateralOffset[slot] / 100 + (lateralOffset[slot] >> 4))
                                        + sway[nearRow] + cameraX;
                                g.setColor(16777215);
                                g.fillRect(drawX, renderY + nearRow + baseY - nearRow - nearRow - 4, nearRow >> 2, nearRow + nearRow + 4);
                                g.fillRect(drawX + nearRow, renderY + nearRow + baseY - nearRow - nearRow - 4, nearRow >> 2,
                                        nearRow + nearRow + 4);
                                g.setColor(14737632);
                                g.fillRect(drawX - 4, renderY + nearRow + baseY - nearRow - nearRow - 4, nearRow + nearRow, nearRow + nearRow);
                                g.setColor(5263615);
                                g.fillRect(drawX - 2, renderY + nearRow + baseY - nearRow - nearRow - 2, nearRow + nearRow - 4,
                                        nearRow + nearRow - 4);
                                break;
                            }
                        // Kinds not listed draw nothing, but they still take their place in the
                        // draw order.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Runs a motorcycle racing canvas. Each paint either draws a race frame (currentScreenId 3) or
     * a screen picked by currentScreenId, and the loading screens advance asset loading by one
     * step per frame while drawing a progress bar. Screen 0 calls loadStep for steps 0..28 and then starts the countdown on
     * screen 1. Screen 12 calls runLoadStep for steps 0..11 to load images for the chosen bike and
     * weather, then switches to the race. Static state links the phases: bikeType and weather
     * index the per-bike tables, loadedTrack/loadedClass/loadedWeather record what is loaded so
     * reloads can be skipped, and errorFlag restarts a loading sequence.
     */
    // Fills skyColors with 23 packed RGB colours blended in 8.8 fixed point.
    private final void buildSkyGradient(int r1, int g1, int b1, int r2, int g2, int b2) {
        int red = r1 << 8;
        int green = g1 << 8;
        int blue = b1 << 8;
        int redEnd = r2 << 8;
        int greenEnd = g2 << 8;
        int blueEnd = b2 << 8;
        // The steps divide the range into 23 parts, but only 23 samples are written, so the last
        // colour stops one step short of the end colour. For example, red 0→230 gives a step of
        // 2560 (10.0), producing reds 0, 10, …, 220.
        int redStep = (redEnd - red) / 23;
        int greenStep = (greenEnd - green) / 23;
        int blueStep = (blueEnd - blue) / 23;
        for (int i = 0; i < 23; ++i) {
            // >>8 drops the fraction before packing 0xRRGGBB. Each component stays within 0..255
            // as long as both input colours do.
            skyColors[i] = ((red >> 8) << 16) + ((green >> 8) << 8) + (blue >> 8);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    /**
     * Moves the player (slot 0) one frame. Lean comes from keys, speed from brake or throttle, and
     * lateral movement from lean and track curve; off-track slowdown and Camera.cameraZ follow.
     * paintRace calls it after drawing, so the result shows on the next frame.
     */
    private final void updateSteering() {
        int steerStep;
        int steerStepFast = (steerStep = leanSteps[bikeType]) << 1;
        // Maximum lean grows with speed (speed 40 allows ±10) and is capped at 16. At standstill
        // it is 0, so the lean keys are clamped back to no lean.
        int steerLimit = speeds[0] / 4;
        // Once the race is finished, the player only loses 10 speed per frame down to 0. No
        // steering, position or camera update happens.
        if (finishTime > 0L) {
            if (speeds[0] > 0) {
                speeds[0] -= 10;
            }
            if (speeds[0] < 0) {
                speeds[0] = 0;
            }
            return;
        }
        if (steerLimit > 16) {
            steerLimit = 16;
        } else if (steerLimit < -16) {
            steerLimit = -16;
        }
        opponentX[0] = slotX[0];
        if ((keyState & 128) == 128 && speeds[0] > 0) {
            gestureTimer = 60;
            wobbleFrameA = 1;
        }
        // keyState bit 4 leans toward negative. If the lean is still positive, an extra double
        // step pulls it back to no further than 0. With step 4, lean 6 and limit 10: 6-4=2, then
        // 2-8 is clamped to 0.
        if ((keyState & 4) == 4) {
            if (steerAngle > -steerLimit) {
                steerAngle -= steerStep;
            }
            if (steerAngle > 0) {
                steerAngle -= steerStepFast;
                if (steerAngle < 0) {
                    steerAngle = 0;
                }
            }
            if (steerAngle < -steerLimit) {
                steerAngle = -steerLimit;
            }
        } else if ((keyState & 8) == 8) {
            if (steerAngle < steerLimit) {
                steerAngle += steerStep;
            }
            if (steerAngle < 0) {
                steerAngle += steerStepFast;
                if (steerAngle > 0) {
                    steerAngle = 0;
                }
            }
            if (steerAngle > steerLimit) {
                steerAngle = steerLimit;
            }
        } else if (steerAngle > 0) {
            --steerAngle;
        } else if (steerAngle < 0) {
            ++steerAngle;
        }
        // Braking takes priority over throttle and removes 6 + upgrades[1]/5 per frame, never
        // going below 0.
        if ((keyState & 2) == 2 && speeds[0] > 0 && startLightTimer == 0) {
            speeds[0] -= 6 + upgrades[1] / 5;
            if (speeds[0] < 0) {
                speeds[0] = 0;
            }
        } else if (!((keyState & 1) == 1 || autoAccelerate == 1 && speeds[0] > 0) || speeds[0] >= 450 + upgrades[2] || startLightTimer != 0 || crashTimer != 0) {
            if (speeds[0] > 0) {
                int decay;
                if ((decay = speeds[0] / 50) == 0) {
                    decay = 1;
                }
                speeds[0] -= decay;
            }
        } else {
            int gain;
            // Acceleration shrinks as speed nears top speed. With offsets 0, bike 0 at speed 0
            // gains 450/30 = 15; at speed 440, 10/30 is 0 and is raised to 1.
            if ((gain = (450 + upgrades[2] - speeds[0]) / (30 - upgrades[3] / 10) - accelPenalty[bikeType]) == 0) {
                gain = 1;
            }
            speeds[0] += gain;
            if (speeds[0] > topSpeeds[bikeType]) {
                speeds[0] = topSpeeds[bikeType];
            }
        }
        int factor;
        // Steering authority falls with speed: speed 100 gives 250, and speed 300 or more hits the
        // floor of 150. At standstill it is 0, so lean cannot move the bike.
        if ((factor = (600 - speeds[0]) / 2) < 150) {
            factor = 150;
        }
        if (speeds[0] == 0) {
            factor = 0;
        }
        // For example, lean 10 at speed 100 with upgrades[0] 0 moves 10*250/100 = 25 units.
        int steerDelta = steerAngle * factor / (100 - upgrades[0]);
        slotX[0] += steerDelta;
        // Curves push the bike sideways in proportion to speed. A higher aiLevel or weather
        // lowers the divisor from 800, which makes the drift stronger.
        if (track.curve != 0) {
            int curveTerm = track.curve * track.curveScale / 110;
            int range = 800 - aiLevel * 100 - weather * 100;
            slotX[0] += curveTerm * speeds[0] / range;
        }
        jumpHeight = 0;
        // The off-track effect is checked before clamping. offTrackTravel gathers speed, and its
        // bits 6–7 give jumpHeight 1..4. Above speed 40 the bike loses a tenth of its speed each
        // frame.
        if (slotX[0] < -320 || slotX[0] > 320 || crashTimer > 0) {
            offTrackTravel += speeds[0];
            jumpHeight = (offTrackTravel >> 6 & 3) + 1;
            if (speeds[0] > 40) {
                speeds[0] -= speeds[0] / 10;
            }
        }
        // The camera follows lateral position: slotX 0 gives -80 and 320 gives -96. It uses the
        // value before clamping.
        Camera.cameraZ = -80 - slotX[0] / 20;
        if (slotX[0] < -610) {
            slotX[0] = -610;
        }
        if (slotX[0] > 610) {
            slotX[0] = 610;
        }
    }

    /**
     * Runs one step of bike and track loading, called by screen 12 with steps 0..11; steps 0, 1
     * and 11 do nothing. Any exception sets loadProgress to 0 and raises errorFlag. Screen 12 then
     * clears the loaded-asset record so the whole sequence runs again.
     */
    private final void runLoadStep(int step) {
        byte bike = bikeType;
        byte level = weather;
        int classIndex = bikeClass[bike];
        try {
            switch (step) {
                case 2:
                    // If the same bike and weather are already loaded, only the race is reset.
                    // loadProgress 11 becomes 12 after screen 12 increments it, so steps 3–10 are
                    // skipped.
                    if (loadedTrack == bike && loadedWeather == level) {
                        loadProgress = 11;
                        setupRace();
                        track.reset();
                        break;
                    }
                    // Old images are dropped and collected before the new backdrops load, so old
                    // and new sets are never held in memory together.
                    frontLayer = null;
                    backLayer = null;
                    clearImages(track.asphaltImages);
                    clearImages(signImages);
                    clearImages(track.kerbImages);
                    clearImages(track.groundImages);
                    track.roadTable = null;
                    track.objectTable = null;
                    track.mapPath = null;
                    collectGarbage();
                    track.roadTable = loadIntTable(track.roadTable, roadTableOffsets[bike], "M_BI");
                    track.objectTable = loadIntTable(track.objectTable, objectTableOffsets[bike], "M_BI");
                    track.mapPath = loadIntTable(track.mapPath, mapPathOffsets[bike], "M_BI");
                    break;
                case 3:
                    setupRace();
                    track.reset();
                    break;
                case 4:
                    // Three weather entries per bike; for example, bike 2 at level 1 reads
                    // entry 7.
                    int index = level + bike * 3;
                    frontLayer = loadImageAt(hfData, FRONT_LAYER_OFFSETS[index]);
                    backLayer = loadImageAt(hbData, BACK_LAYER_OFFSETS[index]);
                    // Only bike 0 below level 2 wraps the front layer; every other combination wraps
                    // the back layer.
                    if (bike == 0 && level != 2) {
                        scrollLayerA = true;
                        scrollLayerB = false;
                        break;
                    }
                    scrollLayerA = false;
                    scrollLayerB = true;
                    break;
                case 5:
                    // Five ROAD_TEXTURE_OFFSETS entries per bike: two image offsets followed by three
                    // palette offsets chosen by level. For bike 1 at level 2 these are entries 5
                    // and 6, with palette entry 9.
                    int base = bike * 5;
                    track.asphaltImages[0] = loadImageFromChunks(rdData, ROAD_TEXTURE_OFFSETS[0 + base], paletteData, ROAD_TEXTURE_OFFSETS[2 + level + base]);
                    track.asphaltImages[1] = loadImageFromChunks(rdData, ROAD_TEXTURE_OFFSETS[1 + base], paletteData, ROAD_TEXTURE_OFFSETS[2 + level + base]);
                    break;
                case 6:
                    // Bikes 0..8 share group 0, and bikes 9..14 map to groups 1..6; each group
                    // owns six SIGN_IMAGE_OFFSETS entries.
                    int group = 0;
                    if (bike >= 9) {
                        group = bike - 9 + 1;
                    }
                    for (int i = 0; i < 6; ++i) {
                        signImages[i] = loadImageFromChunks(obData, SIGN_IMAGE_OFFSETS[i + group * 6], paletteData, 7768);
                    }
                    break;
                case 7:
                    group = 0;
                    if (bike >= 9) {
                        group = bike - 9 + 1;
                    }
                    // Level 2 moves to the second set of GROUND_PALETTES rows, 7 and up.
                    if (level == 2) {
                        group += 7;
                    }
                    track.kerbImages[0] = loadImageFromChunks(edData, 157, paletteData, GROUND_PALETTES[group][0]);
                    track.kerbImages[1] = loadImageFromChunks(edData, 234, paletteData, GROUND_PALETTES[group][1]);
                    track.kerbImages[2] = loadImageFromChunks(edData, 4, paletteData, GROUND_PALETTES[group][2]);
                    track.kerbImages[3] = loadImageFromChunks(edData, 80, paletteData, GROUND_PALETTES[group][3]);
                    track.kerbImages[4] = loadImageFromChunks(edData, 157, paletteData, GROUND_PALETTES[group][4]);
                    track.kerbImages[5] = loadImageFromChunks(edData, 234, paletteData, GROUND_PALETTES[group][5]);
                    break;
                case 8:
                    group = 0;
                    if (bike >= 9) {
                        group = bike - 9 + 1;
                    }
                    if (level == 2) {
                        group += 7;
                    }
                    track.groundImages[0] = loadImageFromChunks(edData, 4, paletteData, GROUND_PALETTES[group][6]);
                    track.groundImages[1] = loadImageFromChunks(edData, 157, paletteData, GROUND_PALETTES[group][7]);
                    track.groundImages[2] = loadImageFromChunks(edData, 80, paletteData, GROUND_PALETTES[group][8]);
                    track.groundImages[3] = loadImageFromChunks(edData, 234, paletteData, GROUND_PALETTES[group][9]);
                    track.groundImages[4] = loadImageFromChunks(edData, 80, paletteData, GROUND_PALETTES[group][10]);
                    track.groundImages[5] = loadImageFromChunks(edData, 234, paletteData, GROUND_PALETTES[group][11]);
                    track.groundImages[6] = loadImageFromChunks(edData, 80, paletteData, GROUND_PALETTES[group][12]);
                    track.groundImages[7] = loadImageFromChunks(edData, 234, paletteData, GROUND_PALETTES[group][13]);
                    track.groundImages[8] = loadImageFromChunks(edData, 80, paletteData, GROUND_PALETTES[group][14]);
                    track.groundImages[9] = loadImageFromChunks(edData, 234, paletteData, GROUND_PALETTES[group][15]);
                    break;
                case 9:
                    // Number images are only released when the bike class changes, but all 21 are
                    // reloaded every time this step runs.
                    if (classIndex != loadedClass) {
                        clearImages(riderOverlays);
                        collectGarbage();
                    }
                    for (int i = 0; i < 21; ++i) {
                        riderOverlays[i] = loadImageFromChunks(bkData, CLASS_IMAGE_OFFSETS[i + classIndex * 21], decodeBuffer, 0);
                    }
                    break;
                case 10:
                    if (classIndex != loadedClass) {
                        clearImages(billboardImages);
                        collectGarbage();
                    }
                    // Billboards come from the same 21-image class block as the numbers, with
                    // their own palettes.
                    for (int i = 0; i < 12; ++i) {
                        billboardImages[i] = loadImageFromChunks(bkData, CLASS_IMAGE_OFFSETS[BILLBOARD_FRAMES[i] + classIndex * 21], paletteData, BILLBOARD_PALETTES[i]);
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            loadProgress = 0;
            errorFlag = true;
            return;
        }
    }

    /**
     * Copies riderNames 0..7 into TEXT 22..29. copyRiderNamesHigh writes riderNames 8..15 into
     * the same slots, so whichever runs last wins.
     */
    private final void copyRiderNamesLow() {
        int textIndex = 22;
        for (int i = 0; i < 8; ++i) {
            super.TEXT[textIndex++] = SaveManager.riderNames[i];
        }
    }

    private final void copyRiderNamesHigh() {
        int textIndex = 22;
        for (int i = 0; i < 8; ++i) {
            super.TEXT[textIndex++] = SaveManager.riderNames[i + 8];
        }
    }

    /**
     * Frame 3 draws the race in a fixed order: sky, parallax layers, track update, race update,
     * optional white flash, track, objects, steering, rain, HUD. Every other frame value goes to
     * paintScreen.
     */
    private final void paintRace(Graphics graphics) {
        int screenW = super.screenWidth;
        int frame = super.currentScreenId;
        bindGraphics(graphics);
        // Countdown deadlines and timeLimitEnd are compared with this relative time.
        currentTime = System.currentTimeMillis() - pausedTotal;
        if (frame == 3) {
            resumeMusic();
            pausedScreen = -1;
            Camera.horizonY = 132;
            int horizon = (162 + Camera.depthTable[80]) / 3 - 45;
            int skyIndex = 22;
            int width = super.screenWidth;
            // Draws a 20-pixel band at 110 in colour 22, then 22 bands of 5 pixels from y=105 up
            // to 0 using colours 22 down to 1. skyColors[0] is never drawn.
            graphics.setColor(skyColors[22]);
            graphics.fillRect(0, 110, width, 20);
            for (int y = 105; y >= 0; y -= 5) {
                graphics.setColor(skyColors[skyIndex]);
                graphics.fillRect(0, y, width, 5);
                --skyIndex;
            }
            // The front layer scrolls at half and the back layer at a quarter of this offset. A
            // wrapping layer takes the offset modulo width; Java's % keeps the sign, so x lies
            // strictly between -width and width.
            int scroll = Camera.heightTable[0][50] + Camera.sway[50] + Camera.cameraZ;
            int xFront;
            if (scrollLayerA) {
                xFront = (scroll >> 1) % width;
            } else {
                xFront = scroll >> 1;
            }
            int xBack;
            if (scrollLayerB) {
                xBack = (scroll >> 2) % width;
            } else {
                xBack = scroll >> 2;
            }
            int yBack = 132 - horizon - backLayer.getHeight() + 9;
            graphics.drawImage(backLayer, xBack, yBack, 0);
            if (scrollLayerB) {
                // This test is xBack < 0. A second copy fills the gap on the right when the image
                // is shifted left, otherwise on the left; for example, xBack -30 puts the copy at
                // width-30.
                if (xBack + super.screenWidth < super.screenWidth) {
                    graphics.drawImage(backLayer, xBack + super.screenWidth, yBack, 0);
                } else {
                    graphics.drawImage(backLayer, xBack - super.screenWidth, yBack, 0);
                }
            }
            int yFront = 132 - horizon - frontLayer.getHeight() + 9;
            graphics.drawImage(frontLayer, xFront, yFront, 0);
            if (scrollLayerA) {
                if (xFront + super.screenWidth < super.screenWidth) {
                    graphics.drawImage(frontLayer, xFront + super.screenWidth, yFront, 0);
                } else {
                    graphics.drawImage(frontLayer, xFront - super.screenWidth, yFront, 0);
                }
            }
            track.update(this);
            updateRace(graphics);
            // At weather 2, when the low seven bits of frameTicks are 10 or 12, the area above
            // y=132 is painted white over the layers before the track is drawn.
            if (weather == 2 && ((frameTicks & 0x7f) == 10 || (frameTicks & 0x7f) == 12)) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenW, 132);
            }
            track.draw(graphics, this);
            drawSceneryObjects(graphics, 0, track.trackY);
            updateSteering();
            if (weather > 0) {
                drawRain(graphics);
            }
            drawRaceScreen(graphics);
            return;
        }
        paintScreen(graphics, frame);
    }

    /**
     * Draws and advances every non-race screen picked by currentScreenId. Screens not listed, such as
     * 2, 4 or 13–23, draw nothing.
     */
    private final void paintScreen(Graphics graphics, int screen) {
        switch (screen) {
            // Startup screen: logo, localised texts and a progress bar 4 px per step over 29
            // loadStep calls. The exit check comes first, so exit works mid-load.
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                setLargeFont(graphics);
                graphics.drawImage(logoImage, (super.screenWidth - logoImage.getWidth()) / 2, 32, 0);
                drawCentered(graphics, "(c) Sample Games 2005", super.screenHeight - 64, 0);
                drawCentered(graphics, PLATFORM_NOTES[uiLanguage], super.screenHeight - 40, 0);
                int margin = getMarginX();
                int barY = super.screenHeight / 2 - 9;
                graphics.setColor(0);
                graphics.drawRect(margin + 1, barY, super.screenWidth - margin - margin - 2, 19);
                graphics.setColor(255);
                graphics.fillRect(margin + 2, barY + 1, loadProgress * 4, 18);
                int hintY = super.screenHeight - super.largeFontHeight - getMarginY();
                drawText(graphics, "v0.3.7", 2, hintY, 0);
                drawText(graphics, EXIT_LABELS[uiLanguage], super.screenWidth - graphics.getFont().stringWidth(EXIT_LABELS[uiLanguage]) - getMarginX(), hintY, 0);

                if ((keyState & 512) == 512) {
                    exitRequested = true;
                    return;
                }

                if (errorFlag) {
                    loadProgress = 0;
                    errorFlag = false;
                    return;
                }

                if (loadProgress < 29) {
                    loadStep(loadProgress);
                    ++loadProgress;
                    return;
                } else if (loadProgress == 29 && !errorFlag) {
                    collectGarbage();
                    super.currentScreenId = 1;
                    screenDeadline = System.currentTimeMillis() + 2500L;
                    countdown = 3;
                    return;
                }
                break;

            case 1:
                // countdown 3, 2, 1 selects images 0, 1, 2, and the logo is overlaid on the last
                // one.
                graphics.drawImage(splashScreens[3 - countdown], 0, 0, 0);
                if (countdown == 1) {
                    graphics.drawImage(logoImage, super.screenWidth - logoImage.getWidth() - 8, 8, 0);
                }
                if (screenDeadline < currentTime) {
                    --countdown;
                    if (countdown != 0) {
                        screenDeadline = currentTime + 2500L;
                        return;
                    }
                    try {
                        logoImage = null;
                        clearImages(splashScreens);
                        collectGarbage();
                    } catch (Exception e) {}
                    // After the last image, the images are released and the game moves to screen
                    // 25 with state saved and music started.
                    super.currentScreenId = 25;
                    saveState();
                    startMusic();
                    return;
                }
                break;

            case 5:
                return;

            // Screens 6–11 each pick a variant (0 or 9) and gameMode (0, 1 or 3), then restart
            // loading on screen 12 with a fresh counter.
            case 6:
                variant = 0;
                gameMode = 0;
                loadProgress = 0;
                errorFlag = false;
                super.currentScreenId = 12;
                return;

            case 7:
                variant = 9;
                gameMode = 0;
                loadProgress = 0;
                errorFlag = false;
                super.currentScreenId = 12;
                return;

            case 8:
                variant = 0;
                gameMode = 1;
                loadProgress = 0;
                errorFlag = false;
                super.currentScreenId = 12;
                return;

            case 9:
                variant = 9;
                gameMode = 1;
                loadProgress = 0;
                errorFlag = false;
                super.currentScreenId = 12;
                return;

            case 10:
                variant = 0;
                gameMode = 3;
                loadProgress = 0;
                errorFlag = false;
                super.currentScreenId = 12;
                return;

            case 11:
                variant = 9;
                gameMode = 3;
                loadProgress = 0;
                errorFlag = false;
                super.currentScreenId = 12;
                return;

            case 12:
                resumeMusic();
                drawBackground(graphics);
                saveFont(graphics);
                // Proportional, bold, small font for the title, restored afterwards.
                graphics.setFont(Font.getFont(64, 1, 8));
                drawShadowText(graphics, super.TEXT[9], marginX, 10, titleColor);
                restoreFont(graphics);
                margin = getMarginX();
                barY = super.screenHeight / 2 - 9;
                graphics.setColor(16777215);
                graphics.drawRect(margin + 1, barY, super.screenWidth - margin - margin - 2, 19);
                graphics.setColor(255);
                graphics.fillRect(margin + 2, barY + 1, loadProgress * 12, 18);

                // An error clears the record of loaded assets, so the next pass cannot take the
                // step-2 shortcut.
                if (errorFlag) {
                    loadProgress = 0;
                    errorFlag = false;
                    loadedTrack = -1;
                    loadedWeather = -1;
                    loadedClass = -1;
                    return;
                }

                if (loadProgress < 12) {
                    runLoadStep(loadProgress);
                    ++loadProgress;
                    return;
                } else if (loadProgress == 12 && !errorFlag) {
                    collectGarbage();
                    loadedTrack = bikeType;
                    loadedClass = bikeClass[bikeType];
                    loadedWeather = weather;
                    track.update(this);
                    updateRace(graphics);
                    track.draw(graphics, this);
                    gestureTimer = 0;
                    displayedSteer = 0;
                    steerAngle = 0;
                    timeLimitEnd = currentTime + 600000L;
                    super.currentScreenId = 3;
                }
                break;

            case 24:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                setLargeFont(graphics);
                int fontH = super.largeFontHeight;
                int index = 0;

                // Language list: rows are fontH+4 apart from y=56, and the current choice gets a
                // rounded frame.
                for (int i = 0; i < 5; ++i) {
                    if (uiLanguage == i) {
                        graphics.setColor(0);
                        int stringWidth = graphics.getFont().stringWidth(LANGUAGE_NAMES[i]);
                        graphics.drawRoundRect((super.screenWidth - stringWidth) / 2 - 16, 56 + i * (fontH + 4) - 3, stringWidth + 32, fontH + 3, 16, fontH + 3);
                        drawCentered(graphics, LANGUAGE_NAMES[i], 56 + i * (fontH + 4), 15597568);
                    } else {
                        drawCentered(graphics, LANGUAGE_NAMES[i], 56 + i * (fontH + 4), 0);
                    }
                }

                hintY = super.screenHeight - fontH - getMarginY();
                drawText(graphics, SELECT_LABELS[uiLanguage], getMarginX(), hintY, 0);
                drawText(graphics, EXIT_LABELS[uiLanguage], super.screenWidth - graphics.getFont().stringWidth(EXIT_LABELS[uiLanguage]) - getMarginX(), hintY, 0);

                // keyFlag gating lets each key press move the selection only once; bits 1 and 2
                // step within 0..4.
                if (keyFlag == 1) {
                    if ((keyState & 1) == 1) {
                        keyFlag = 0;
                        if (uiLanguage > 0) {
                            --uiLanguage;
                        }
                    } else if ((keyState & 2) == 2) {
                        keyFlag = 0;
                        if (uiLanguage < 4) {
                            ++uiLanguage;
                        }
                    }
                }

                // Bit 16 or 256 saves the language and returns to screen 0; otherwise bit 512
                // requests exit.
                if ((keyState & 16) != 16 && (keyState & 256) != 256) {
                    if ((keyState & 512) == 512) {
                        exitRequested = true;
                    }
                } else {
                    saveManager.syncSettings(this, 1);
                    super.currentScreenId = 0;
                    errorFlag = false;
                }
                break;

            // These menus repaint and animate without reading input.
            case 42:
            case 43:
            case 47:
            case 52:
                resumeMusic();
                pausedScreen = -1;
                drawBackground(graphics);
                drawHud(graphics);
                updateColors();
                updateTimers();
                break;

            // These read input but, unlike the general case below, neither resume music nor reset
            // pausedScreen.
            case 53:
            case 62:
            case 63:
            case 64:
            case 71:
                drawBackground(graphics);
                drawHud(graphics);
                handleInput();
                updateColors();
                updateTimers();
                break;

            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
            case 46:
            case 48:
            case 49:
            case 50:
            case 51:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                resumeMusic();
                pausedScreen = -1;
                drawBackground(graphics);
                drawHud(graphics);
                handleInput();
                updateColors();
                updateTimers();
        }
    }

    /*
     * Runs one motorcycle race screen: it draws the heads-up display, a track minimap with racer
     * markers, turn signs and the start lights, and it advances up to 30 racers each frame, including
     * the player's contact with rivals, lap counting, best-lap timing and championship points. Racer
     * data lives in parallel static arrays indexed by racer, and index 0 is always the player. Drawing
     * also changes state: drawMap moves the minimap markers and counts down the start lights, and
     * drawRaceScreen recomputes the displayed position and ends a timed race. Pausing saves the
     * current screen and pause start so that resumeGame can return to that screen and add the time
     * spent paused.
     */
    /**
     * Each frame, either leaves the race once it is finished and the player has stopped, or draws
     * the minimap, updates the shown position and paints the timer, speedometer and mode-specific
     * panel.
     */
    private final void drawRaceScreen(Graphics g) {        
        if (finishTime > 0 && speeds[0] == 0) {
            if (gameMode == 1 && subMode == 0) {
                if (variant == 0) {
                    setScreen(49);
                } else {
                    setScreen(59);
                }
                // Hands the position computed from the best lap to the screen that follows.
                racePosition = finalPosition;
                return;
            }
            if (gameMode == 3) {
                // Record the best lap
                String player;
                if (variant == 0) {
                    player = String.valueOf(playerName);
                } else {
                    player = String.valueOf(careerPlayerName);
                }
                // addRecord ignores a zero time, so a run with no completed timed lap adds no
                // entry.
                addRecord(player, (int)bestLapTime);
                setScreen(50);
                return;
            }
            // Top and bottom bars
            drawStripes(g, 0, 0, screenWidth, getImageHeight(0));
            drawStripes(g, 0, screenHeight - getImageHeight(2), screenWidth, getImageHeight(2));
            // Both bars are drawn before screen 16 is painted over the race view.
            drawPage(g, 16);
            return;
        }
        // Bit 512 of the key state pauses the game. pauseGame ignores repeats while a pause is
        // already active.
        if ((GameCanvas.keyState & 512) == 512) {
            pauseGame();
        }
        drawMap(g);
        // The -500 margin means a rival counts as ahead only when it leads by at least 500. With
        // the player at 10000, a rival at 10400 is not counted (9900 < 10000), but one at 10600
        // is. Early in a race with no best lap, the margin is 0.
        int aheadMargin = -500;
        if (distances[0] < 1000 && hasBestLap == 0) {
            aheadMargin = 0;
        }
        if (startLightTimer != 0 || finishTime != 0) {
            // Position stays frozen
        } else {
            // The position starts at 1, and only rivals 1 to 7 are compared with the player.
            int position = 1;
            for (int rival = 1; rival < 8; ++rival) {
                if (distances[rival] + aheadMargin < distances[0]) continue;
                ++position;
            }
            if (positionDelay == 0) {
                racePosition = position;
            } else {
                --positionDelay;
            }
        }
        setLargeFont(g);
        // The timing panel is anchored to the right screen edge, and its text is offset from the
        // panel's left side.
        int panelX = screenWidth - hudImages[1].getWidth();
        g.drawImage(hudImages[1], panelX, 0, 0);
        GameCanvas.drawText(g, TEXT[19], panelX + 8, 5, 16777215);
        GameCanvas.drawText(g, TEXT[20], panelX + 12, 38, 16777215);
        if (startLightTimer == 0) {
            GameCanvas.drawText(g, "" + formatTime(currentTime - lapStartTime), panelX + 14, 17, 16776960);
        } else {
            GameCanvas.drawText(g, "" + formatTime(0L), panelX + 14, 17, 16776960);
        }
        if (bestLapTime > 0) {
            // For the 4000 ms after a new best lap, the time is hidden whenever the low 9 bits of
            // the clock are below 256, which is half of every 512 ms.
            if (bestLapBlinkEnd > currentTime && (currentTime & 511) < 256) {
                // Blink a freshly set best lap
            } else {
                GameCanvas.drawText(g, "" + formatTime(bestLapTime), panelX + 18, 50, 16776960);
            }
        } else {
            GameCanvas.drawText(g, "--:--:--", panelX + 18, 50, 16776960);
        }
        int gaugeX = screenWidth - gaugeImage.getWidth() - getMarginX();
        int gaugeY = screenHeight - gaugeImage.getHeight() - getMarginY();
        g.drawImage(gaugeImage, gaugeX, gaugeY, 0);
        setLargeFont(g);
        // The speed shown is half the internal per-frame speed value.
        GameCanvas.drawText(g, "" + (speeds[0] >> 1), gaugeX + 12, gaugeY + 24, 16757760);
        // The needle angle starts at 150 and rises with speed, wrapping past 360. A speed of 300
        // gives 300. A speed of 450 gives 375, which wraps to 15. Any wrapped angle is capped at
        // 30.
        needleAngle = 150 + (speeds[0] >> 1);
        if (needleAngle >= 360) {
            needleAngle -= 360;
            if (needleAngle > 30) {
                needleAngle = 30;
            }
        }
        g.setColor(16728128);
        int needleX = gaugeX + 19;
        int needleY = gaugeY + 19;
        // sineTable[angle + 90] supplies the cosine term, and both terms are shifted down by 4 to
        // set the needle length.
        g.drawLine(needleX, needleY, needleX + (Camera.sineTable[needleAngle + 90] >> 4), needleY + (Camera.sineTable[needleAngle] >> 4));
        // This mode shows only the timer and the gauge.
        if (gameMode == 1 && subMode == 0) return;
        if (gameMode == 1 && subMode == 1) {
            // Time-limited race: show the remaining time
            int lineHeight = largeFontHeight;
            // Before the start, the full 600000 ms limit is shown, the same amount drawMap sets
            // when the lights finish.
            long timeLeft = startLightTimer > 0 ? 600000L : timeLimitEnd - currentTime;
            if (timeLeft < 0) {
                timeLeft = 0;
            }
            g.setColor(0);
            GameCanvas.drawText(g, TEXT[21], 3, 3, 16777215);
            GameCanvas.drawText(g, "" + formatTime(timeLeft), 3, 3 + lineHeight, 16776960);
            // Once the limit has passed, timeLimitEnd is pinned to the current time so the
            // remaining time stays at zero. The finish and the final position are then computed
            // only once, guarded by finishTime.
            if (currentTime > timeLimitEnd) {
                timeLimitEnd = currentTime;
                if (finishTime == 0) {
                    finishTime = currentTime + 5000;
                    computePosition();
                    computeGridPositions();
                }
            }
            return;
        }
        if (gameMode != 3) {
            // Lap and position panel
            g.drawImage(hudImages[0], 0, 0, 0);
            // Proportional, bold, large font for the big lap and position numbers.
            g.setFont(Font.getFont(64, 1, 16));
            // After the final crossing, lapCounts[0] reaches raceLaps + 1, so the display is
            // capped at raceLaps.
            if (lapCounts[0] > raceLaps) {
                GameCanvas.drawText(g, "" + raceLaps, 16, 18, 16777215);
            } else {
                GameCanvas.drawText(g, "" + lapCounts[0], 16, 18, 16777215);
            }
            GameCanvas.drawText(g, "" + racePosition, 16, 60, 16777215);
            setLargeFont(g);
            GameCanvas.drawText(g, "/ " + raceLaps, 24, 20, 16777215);
            GameCanvas.drawText(g, TEXT[17], 16, 5, 16777215);
            GameCanvas.drawText(g, TEXT[18], 12, 46, 16777215);
        }
    }

    /**
     * Pauses the race: stops the music, remembers the screen and the pause start time, and chooses
     * three screen numbers from variant, gameMode, subMode and whether a finish is already
     * recorded. The first is shown now, and the other two are kept in pauseMenuScreen and
     * pauseQuitTarget.
     */
    private final void pauseGame() {
        if (pausedScreen != -1) {
            // Already paused
            return;
        }
        stopMusic();
        // resumeGame returns to this screen, so it must be saved before setScreen replaces it.
        pausedScreen = currentScreenId;
        int screen = 53;
        int menuScreen;
        int quitTarget;
        if (variant == 0) {
            // Modes 0 and 3 always use the same pair. In the other modes, sub-modes 0 and 1 have
            // fixed choices, and the remaining sub-modes depend on whether finishTime is set.
            if (gameMode != 0 && gameMode != 3) {
                if (subMode == 0) {
                    menuScreen = 53;
                    quitTarget = 49;
                } else if (subMode == 1) {
                    menuScreen = 53;
                    quitTarget = -30;
                } else if (finishTime > 0) {
                    screen = 53;
                    menuScreen = 53;
                    quitTarget = 49;
                } else {
                    screen = 63;
                    menuScreen = 63;
                    quitTarget = 49;
                }
            } else {
                menuScreen = 53;
                quitTarget = 25;
            }
        } else if (gameMode != 0 && gameMode != 3) {
            if (subMode == 0) {
                menuScreen = 53;
                quitTarget = 59;
            } else if (subMode == 1) {
                menuScreen = 53;
                quitTarget = -30;
            } else if (finishTime > 0) {
                screen = 53;
                menuScreen = 53;
                quitTarget = 59;
            } else {
                screen = 63;
                menuScreen = 63;
                quitTarget = 59;
            }
        } else {
            menuScreen = 53;
            quitTarget = 25;
        }
        pauseMenuScreen = menuScreen;
        pauseQuitTarget = quitTarget;
        setScreen(screen);
        // Recorded so that resumeGame can add the paused interval to pausedTotal.
        pauseStart = currentTime;
    }

    /**
     * Must only follow pauseGame, since it relies on the pausedScreen and pauseStart set there.
     */
    private final void resumeGame() {
        setScreen(pausedScreen);
        pausedTotal += currentTime - pauseStart;
    }

    /**
     * Draws the track map at the bottom left and one marker per racer, advancing each marker along
     * the map by that racer's speed. It also draws either the overlay or a turn sign, plus the
     * start lights, which it counts down.
     */
    private final void drawMap(Graphics g) {
        int mapLeft = marginX;
        int mapTop = screenHeight - mapImages[bikeType].getHeight() - marginY;
        g.drawImage(mapImages[bikeType], mapLeft, mapTop, 0);
        // Drawn from racer 7 down to 0 so the player's marker ends up on top.
        for (int racer = 7; racer >= 0; --racer) {
            int markerX = Camera.mapX[mapSegment[racer]];
            int markerY = Camera.mapY[mapSegment[racer]];
            g.setColor(0);
            g.fillRect(mapLeft + markerX - 2, mapTop + markerY - 2, 5, 5);
            g.setColor(PALETTE_COLORS[racer]);
            // The player's marker switches between 5x5 and 3x3 on the low 8 bits of the clock, so
            // it flashes.
            if ((currentTime & 255) < 128 && racer == 0) {
                g.fillRect(mapLeft + markerX - 2, mapTop + markerY - 2, 5, 5);
            } else {
                g.fillRect(mapLeft + markerX - 1, mapTop + markerY - 1, 3, 3);
            }
            segmentProgress[racer] += speeds[racer];
            if (segmentProgress[racer] >= 1500) {
                segmentProgress[racer] -= 1500;
                mapSegment[racer]++;
                // Only the player's wrap around the map reports a completed lap to the track.
                if (mapSegment[racer] == track.segmentCount) {
                    mapSegment[racer] = 0;
                    if (racer == 0) {
                        track.onLapComplete(this);
                    }
                }
            }
        }
        if (overlayFrames != 0) {
            --overlayFrames;
            track.drawOverlay(g, this);
        } else {
            int turn;
            if ((turn = track.turnWarning) != 0) {
                // Pick the turn sign frame from the curve strength
                int arrowFrame = 0;
                if (turn <= -100) {
                    arrowFrame = 0;
                } else if (turn <= -60) {
                    arrowFrame = 1;
                } else if (turn < 0) {
                    arrowFrame = 2;
                } else if (turn >= 100) {
                    arrowFrame = 5;
                } else if (turn >= 60) {
                    arrowFrame = 4;
                } else if (turn > 0) {
                    arrowFrame = 3;
                }
                int arrowX = (screenWidth >> 1) - 16;
                int arrowY = (screenHeight >> 1) - 16;
                // The clip shows one 32-pixel frame of the horizontal arrow strip, which is
                // shifted left by 32 pixels per frame index.
                g.setClip(arrowX, arrowY, 32, 32);
                g.drawImage(arrowImage, arrowX - arrowFrame * 32, arrowY, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        if (startLightTimer > 0) {
            // Start lights countdown
            g.setColor(16777215);
            g.fillRect(60, 60, 56, 56);
            g.setColor(6316128);
            g.fillRect(62, 62, 52, 52);
            g.setColor(0);
            g.fillRect(76, 64, 26, 48);
            int lampShift = 0;
            // While the timer is above 10, the first and last lamps use colors shifted by lampShift, so
            // the lamps change look for the final 10 frames.
            if (startLightTimer > 10) {
                lampShift = 6;
            }
            g.setColor(6291456 + lampShift * 1048576);
            g.fillArc(82, 66, 14, 14, 0, 360);
            g.setColor(10420224 + lampShift * 1048576);
            g.fillArc(85, 68, 8, 8, 0, 360);
            g.setColor(6299648);
            g.fillArc(82, 82, 14, 14, 0, 360);
            g.setColor(8404992);
            g.fillArc(85, 84, 8, 8, 0, 360);
            g.setColor(45056 - lampShift * 4096);
            g.fillArc(82, 98, 14, 14, 0, 360);
            g.setColor(61440 - lampShift * 4096);
            g.fillArc(85, 100, 8, 8, 0, 360);
            startLightTimer--;
            // The lap clock and the 600000 ms time limit both start at the moment the lights
            // finish.
            if (startLightTimer == 0) {
                lapStartTime = currentTime;
                timeLimitEnd = currentTime + 600000L;
            }
        }
    }

    /**
     * Inserts a time into this track's 8-entry table, which starts at trackIndex * 8 and is kept
     * in ascending order. The new time goes before the first stored time that is larger, lower
     * entries shift down one place, and the eighth entry drops out. For example, inserting 60 into
     * 50, 60, 70 lands at slot 2, behind the equal 60. The table is synced even when nothing was
     * inserted.
     */
    private final void addRecord(String name, int time) {
        int base = bikeType * 8;
        if (time == 0) { return; }
        for (int i = 0; i < 8; ++i) {
            if (saveManager.times[base + i] <= time) continue;
            for (int k = 7; k >= i + 1; --k) {
                saveManager.times[base + k] = saveManager.times[base + k - 1];
                SaveManager.highScoreTeams[base + k] = SaveManager.highScoreTeams[base + k - 1];
            }
            saveManager.times[base + i] = time;
            SaveManager.highScoreTeams[base + i] = name;
            break;
        }
        saveManager.syncHighScores(this, 1);        
    }

    /**
     * Ranks the best lap against the first seven referenceTimes for this track, counting one
     * place for each time that is faster. For example, a best lap of 61000 against 55000, 60000 and
     * 62000 beats only the third, so the position is 3. With no timed lap, the player is ranked
     * 8th.
     */
    private final void computePosition() {
        racePosition = 1;
        if (bestLapTime == 0) {
            racePosition = 8;
            hasBestLap = 0;
            finalPosition = 8;
            return;
        }
        for (int i = 0; i < 7; ++i) {
            if (bestLapTime > saveManager.referenceTimes[i + bikeType * 8]) {
                racePosition += 1;
            }
        }
        hasBestLap = 1;
        finalPosition = racePosition;
    }

    /**
     * Splits milliseconds into minutes, seconds and hundredths. For example, 83450 ms becomes 8345
     * hundredths, then 1 minute, 23 seconds and 45, giving "1:23:45". Times over 60000 hundredths
     * drop the last field.
     */
    private final String formatTime(long ms) {
        long tenths = ms / 10L;
        long minutes = tenths / 6000L;
        long seconds = tenths / 100L - minutes * 60L;
        long fraction = tenths - seconds * 100L - minutes * 6000L;
        String sep1 = seconds >= 10L ? ":" + seconds : ":0" + seconds;
        String sep2 = fraction >= 10L ? ":" + fraction : ":0" + fraction;
        if (tenths > 60000L) {
            return "" + minutes + sep1;
        }
        return "" + minutes + sep1 + sep2;
    }

    /**
     * Advances every active racer by its state, then rebuilds raceOrder. State 1 rivals get a
     * screen position, drift with curves, can slow or bump the player, and steer toward a target
     * speed. State 2 entries drive the player's lap counting, finish and championship points.
     */
    private final void updateRace(Graphics g) {
        int curve = track.curve;
        byte type = bikeType;
        for (int i = 0; i < 30; ++i) {
            if (slotKind[i] == -1) continue;
            switch (slotKind[i]) {
                case 0: {
                    distances[i] = distances[i] + speeds[i];
                    relativeDistance[i] = 20;
                    break;
                }
                case 1: {
                    // Distance to the player, wrapped around the lap
                    relativeDistance[i] = distances[i] - distances[0] >> 4;
                    // When the player leads by at least a lap, the distance is measured from the
                    // lap wrap. For example, with a length of 403900, the player at 410000 and the
                    // rival at 5000, the result is (2000 - 1100) >> 4 = 56.
                    if (distances[0] - distances[i] >= TRACK_LENGTH[type]) {
                        relativeDistance[i] = 2000 - (distances[0] - distances[i] - TRACK_LENGTH[type]) >> 4;
                    }
                    if (distances[i] - distances[0] >= TRACK_LENGTH[type]) {
                        relativeDistance[i] = distances[i] - distances[0] - TRACK_LENGTH[type] >> 4;
                    }
                    if (distances[i] - distances[0] >= TRACK_LENGTH[type] << 1) {
                        relativeDistance[i] = distances[i] - distances[0] - (TRACK_LENGTH[type] << 1) >> 4;
                    }
                    int ahead = relativeDistance[i];
                    // Clamping to 0..300 keeps the depthTable index within 169..469.
                    if (ahead < 0) {
                        ahead = 0;
                    } else if (ahead > 300) {
                        ahead = 300;
                    }
                    int row = Camera.depthTable[469 - ahead];
                    int baseX = 175 + row * lateralOffset[i] / 100 + (lateralOffset[i] >> 5);
                    slotX[i] = baseX + Camera.sway[row] + Camera.cameraX;
                    // Beyond 50 units ahead, and while the track curves, rivals drift 10 per frame
                    // toward the side opposite the curve sign, stopping once they pass ±250.
                    if (relativeDistance[i] >= 50 && track.curveActive > 0) {
                        if (curve < 0) {
                            if (lateralOffset[i] < 250) {
                                lateralOffset[i] = lateralOffset[i] + 10;
                            }
                        } else if (curve > 0 && lateralOffset[i] > -250) {
                            lateralOffset[i] = lateralOffset[i] - 10;
                        }
                    }
                    // Contact applies only for rivals 5 to 65 units ahead, after the start, and
                    // within 26 pixels of the player's x.
                    if (relativeDistance[i] > 5 && relativeDistance[i] < 65 && startLightTimer == 0 && slotX[i] - (88 + displayedSteer) < 26 && slotX[i] - (88 + displayedSteer) > -26) {
                        if (relativeDistance[i] < 20) {
                            if (lateralOffset[i] < 0) {
                                lateralOffset[i] = lateralOffset[i] + 60;
                            } else {
                                lateralOffset[i] = lateralOffset[i] - 60;
                            }
                        } else if (speeds[0] > speeds[i]) {
                            // A faster player is held just below the rival's speed.
                            speeds[0] = speeds[i] - 16;
                            if ((random.nextInt() & 15) == 0 && wobbleFrameB == 0) {
                                wobbleFrameB = 1;
                            }
                        }
                        if (opponentX[i] - (88 + displayedSteer) < 26 && opponentX[i] - (88 + displayedSteer) > -26 || relativeDistance[i] < 25) {
                            // Already overlapping in the previous frame
                        } else {
                            // On fresh contact, the player is pushed away from the rival's side by
                            // 40 plus the player's own x drift, and loses 40 + 10 * aiLevel
                            // speed, floored at 0.
                            int drift = opponentX[0] - slotX[0];
                            if (drift < 0) {
                                drift = -drift;
                            }
                            int speedLoss = 40 + aiLevel * 10;
                            if (slotX[i] - (88 + displayedSteer) >= 0) {
                                slotX[0] = slotX[0] - (40 + drift);
                                bumpDirection = -4;
                                speeds[0] = speeds[0] - speedLoss;
                                if (speeds[0] < 0) {
                                    speeds[0] = 0;
                                }
                            } else {
                                slotX[0] = slotX[0] + (40 + drift);
                                bumpDirection = 4;
                                speeds[0] = speeds[0] - speedLoss;
                                if (speeds[0] < 0) {
                                    speeds[0] = 0;
                                }
                            }
                        }
                    }
                    distances[i] = distances[i] + speeds[i];
                    int step;
                    // The step shrinks near top speed. A speed of 300 gives 5, and a speed of 440
                    // gives 0, which is raised to 1.
                    if ((step = (450 - speeds[i]) / 30) == 0) {
                        step = 1;
                    }
                    int curveSlowdown = curve;
                    if (aiLevel == 0) {
                        curveSlowdown *= 3;
                    }
                    if (curveSlowdown < 0) {
                        curveSlowdown = -curveSlowdown;
                    }
                    if (relativeDistance[7] > 200) {
                        curveSlowdown += 200;
                    }
                    if (curveSlowdown > 250) {
                        curveSlowdown = 250;
                    }
                    // Target speed falls with curve strength (tripled at AI level 0, plus 200 when
                    // racer 7 leads by over 200, capped at 250) and rises for lower racer indices.
                    // For example, racer 3 on a curve of 20 at AI level 1 targets 350 - 20 + 75 = 405.
                    int targetSpeed = 350 - curveSlowdown + (8 - i) * 15;
                    if (startLightTimer == 0) {
                        if (speeds[i] < targetSpeed) {
                            speeds[i] = speeds[i] + step;
                            if (speeds[i] > topSpeeds[type]) {
                                speeds[i] = topSpeeds[type];
                            }
                        } else if (speeds[i] > targetSpeed) {
                            speeds[i] = speeds[i] - step;
                        }
                    }
                    // Kept so the next frame can tell a new contact from a continuing one.
                    opponentX[i] = slotX[i];
                    break;
                }
                case 2: {
                    int previousDistance = relativeDistance[i];
                    relativeDistance[i] = distances[i] - distances[0] >> 4;
                    // A lap is counted when this entry's relative distance drops from at least 20
                    // to below 20. The first crossing only starts lap timing.
                    if (relativeDistance[i] < 20 && previousDistance >= 20) {
                        ++lapCounts[0];
                        if (lapCounts[0] > 1) {
                            if (currentTime - lapStartTime < bestLapTime || bestLapTime == 0) {
                                bestLapTime = currentTime - lapStartTime;
                                bestLapBlinkEnd = currentTime + 4000;
                            }
                            lapStartTime = currentTime;
                        }
                        // The race finishes on the crossing that makes the count raceLaps + 1.
                        // Timed mode instead finishes through the clock in drawRaceScreen.
                        if ((gameMode != 1 || subMode != 1) && lapCounts[0] == raceLaps + 1) {
                            computeGridPositions();
                            finishTime = currentTime + 5000;
                            if (gameMode == 1 && subMode == 2) {
                                riderPoints[0] = riderPoints[0] + SaveManager.racePoints[racePosition - 1];
                                int pointSlot = 0;
                                // Rivals take the remaining point slots in order, skipping the
                                // player's slot. For example, in 3rd place, rivals 1, 2 and 3 get
                                // slots 0, 1 and 3.
                                for (int j = 1; j < 8; ++j) {
                                    if (pointSlot == racePosition - 1) {
                                        ++pointSlot;
                                    }
                                    riderPoints[j] = riderPoints[j] + SaveManager.racePoints[pointSlot];
                                    ++pointSlot;
                                }
                                for (int j = 0; j < 8; ++j) {
                                    riderOrder[j] = j;
                                }
                                // Bubble sort by points, highest first. It swaps only when points
                                // are strictly lower, so tied racers keep index order.
                                for (int pass = 0; pass < 8; ++pass) {
                                    for (int j = 0; j < 7; ++j) {
                                        if (riderPoints[riderOrder[j]] >= riderPoints[riderOrder[j + 1]]) continue;
                                        int swap = riderOrder[j];
                                        riderOrder[j] = riderOrder[j + 1];
                                        riderOrder[j + 1] = swap;
                                    }
                                }
                            }
                        }
                    }
                    if (relativeDistance[i] < 0) {
                        slotKind[i] = -1;
                    }
                    break;
                }
                default: {
                    relativeDistance[i] = distances[i] - distances[0] >> 4;
                    if (relativeDistance[i] < 0) {
                        slotKind[i] = -1;
                    }
                    break;
                }
            }
        }
        for (int i = 0; i < 30; ++i) {
            sortKeys[i] = distances[i];
            raceOrder[i] = i;
        }
        // The player's key is boosted by speed + 100 so the player sorts ahead of rivals at nearly
        // the same distance.
        sortKeys[0] = sortKeys[0] + speeds[0] + 100;
        for (int i = 0; i < 30; ++i) {
            for (int j = 0; j < 29; ++j) {
                if (sortKeys[raceOrder[j]] > sortKeys[raceOrder[j + 1]]) continue;
                int swap = raceOrder[j];
                raceOrder[j] = raceOrder[j + 1];
                raceOrder[j + 1] = swap;
            }
        }
    }

    /**
     * Spreads nine target times around the leader time so that the player's own slot, racePosition
     * - 1, gets exactly that time and each other slot is offset by one gap per place. For example,
     * with frameTicks & 3 at 1 the gap is 476, so in 3rd place slot 0 is 952 below the leader time and
     * slot 3 is 476 above it.
     */
    private final void computeGridPositions() {
        int gap = 238 * ((frameTicks & 3) + 1);
        long leaderTime = bestLapTime;
        // With no timed lap, this track's first stored score is used as the leader time.
        if (leaderTime == 0) {
            leaderTime = saveManager.referenceTimes[bikeType * 8];
        }
        for (int i = 0; i < 9; ++i) {
            int dist = i - (racePosition - 1);
            gridTimes[i] = (int)leaderTime + dist * gap;
        }
    }

    /**
     * Loads "/res/<name>.png". Any failure sets errorFlag and returns null, so callers must cope
     * with a null image.
     */
    private final Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /*
     * Loads game resources in numbered steps and draws the background, rain and menu decorations on a
     * GameCanvas. Step 1 of loadStep releases every image, byte table and sound. Steps 2 to 26 fill
     * the static fields from /res files. Step 27 assembles images from byte tables loaded in steps 8,
     * 15 and 22, so those steps must run first. The readers share static scratch state: lengthBytes
     * holds the last 4-byte field read, entryLength the length decoded from it, and buffer is a 32 KB
     * work area reused by string, table and image decoding, so those calls must not interleave. Any
     * loader failure sets errorFlag and yields null instead of throwing.
     */
    /**
     * Performs one loading step; callers step through 1 to 28 in order, since later steps use data
     * from earlier ones. Any exception is swallowed and only sets loadProgress to 0, so fields meant
     * to be set later in that step stay null.
     */
    private final void loadStep(int step) {
        try {
            switch(step) {
                case 1:
                    this.clearImages(splashScreens);
                    this.clearImages(carFrames);
                    this.clearImages(mapImages);
                    this.clearImages(hudImages);
                    this.clearImages(this.track.asphaltImages);
                    fbImage = frontLayer = backLayer = portraitsImage = flagsImage = menuBackImage = rainImage = arrowImage = gaugeImage = null;
                    mapData = rdData = riderFrameData = hbData = hfData = null;
                    this.clearImages(images);
                    paletteData = obData = bkData = edData = null;
                    TEXT = null;
                    stopMusic();
                    releaseMusic();
                    break;
                case 2:
                    // Rebuilds the 216 UI strings in the language chosen by uiLanguage, which
                    // must be 0 to 6 for loadStrings.
                    TEXT = new String[216];
                    loadStrings(TEXT, uiLanguage);
                    copyRiderNamesLow();
                    splashScreens[0] = loadImage("thq");
                    break;
                case 3:
                    splashScreens[1] = loadImage("rgl");
                    break;
                case 4:
                    splashScreens[2] = loadImage("spl");
                    break;
                case 5:
                    images[0] = loadImage("H");
                    break;
                case 6:
                    images[1] = loadImage("M");
                    break;
                case 7:
                    images[2] = loadImage("F");
                    loadImageHeights();
                    break;
                case 8:
                    this.track.gridObjects = loadIntTable(this.track.gridObjects, 4, "M_BI");
                    mapData = loadRawBytes(mapData, 8330, "M_MA");
                    break;
                case 9:
                    images[3] = loadImage("X_H");
                    break;
                case 10:
                    images[4] = loadImage("X_M");
                    break;
                case 11:
                    images[5] = loadImage("X_F");
                    break;
                case 12:
                    menuBackImage = loadImage("menuback");
                    break;
                case 13:
                    portraitsImage = loadImage("riders");
                    fbImage = loadImage("FB");
                    break;
                case 14:
                    flagsImage = loadImage("flags");
                    break;
                case 15:
                    paletteData = loadRawBytes(paletteData, 8642, "M_BP");
                    break;
                case 16:
                    obData = loadRawBytes(obData, 5356, "M_OB");
                    break;
                case 17:
                    hudImages[0] = loadImage("LapPos");
                    break;
                case 18:
                    hudImages[1] = loadImage("times");
                    break;
                case 19:
                    gaugeImage = loadImage("s");
                    arrowImage = loadImage("a");
                    break;
                case 20:
                    bkData = loadRawBytes(bkData, 100907, "M_BK");
                    // Reads the M_RP entry whose length field sits at byte 4786 into decodeBuffer
                    // from offset 4, then the next line copies that length field into bytes 0 to
                    // 3.
                    loadSpgBytes(decodeBuffer, false, 4786, 4, "M_RP");
                    System.arraycopy(lengthBytes, 0, decodeBuffer, 0, 4);
                    break;
                case 21:
                    rdData = loadRawBytes(rdData, 5797, "M_RD");
                    break;
                case 22:
                    riderFrameData = loadRawBytes(riderFrameData, 1606, "M_SD");
                    break;
                case 23:
                    rainImage = loadImage("rain");
                    break;
                case 24:
                    hbData = loadRawBytes(hbData, 10709, "M_HB");
                    break;
                case 25:
                    hfData = loadRawBytes(hfData, 8389, "M_HF");
                    break;
                case 26:
                    edData = loadRawBytes(edData, 311, "M_ED");
                    break;
                case 27:
                    int i;
                    // All images share the header chunk at offset 8565 of paletteData; frames use the
                    // one at 3989.
                    for(i = 0; i < MAP_IMAGE_OFFSETS.length; ++i) {
                        mapImages[i] = loadImageFromChunks(mapData, MAP_IMAGE_OFFSETS[i], paletteData, 8565);
                    }

                    for(i = 0; i < 13; ++i) {
                        carFrames[i] = loadImageFromChunks(riderFrameData, RIDER_FRAME_OFFSETS[i], paletteData, 3989);
                    }
                    break;
                case 28:
                    loadLoopMusic();
            }
        } catch (Exception e) {
            loadProgress = 0;
        }

    }

    /**
     * Draws and moves drops only while speeds[0] exceeds 40; weather 1 uses 3 drops instead of
     * 6. A respawned drop starts with its counter at i*10 and is offset from the centre in
     * proportion to it, then lives until the counter passes 130: 131 frames for drop 0, 81 for
     * drop 5.
     */
    private final void drawRain(Graphics graphics) {
        int drops = 6;
        if (weather == 1) {
            drops = 3;
        }

        if (speeds[0] > 40) {
            for(int i = 0; i < drops; ++i) {
                if (dropAge[i] > 130) {
                    // respawn the drop near the screen centre in a random direction
                    dropAge[i] = i * 10;
                    // (random & 15) picks one of 16 directions, 0, 23, ... 345; with the +90
                    // lookup, Camera.sineTable must hold at least 436 entries.
                    dropAngle[i] = (this.random.nextInt() & 15) * 23;
                    // Both centre coordinates are shifted left 8 bits to match the fixed-point
                    // positions.
                    rainX[i] = (screenWidth >> 1 << 8) + Camera.sineTable[dropAngle[i] + 90] * dropAge[i];
                    rainY[i] = (screenHeight >> 1 << 8) + Camera.sineTable[dropAngle[i]] * dropAge[i];
                }

                graphics.drawImage(rainImage, rainX[i] >> 8, rainY[i] >> 8, 0);
                // The step is sine * speed / ((i + 1) << 7), so drop 0 divides by 128 and drop 2
                // by 384: higher-index drops move more slowly.
                rainX[i] += Camera.sineTable[dropAngle[i] + 90] * speeds[0] / (i + 1 << 7);
                rainY[i] += Camera.sineTable[dropAngle[i]] * speeds[0] / (i + 1 << 7);
                ++dropAge[i];
            }
        }

    }

    /**
     * Reads one entry from /res/name.spg. It checks the 4-byte "SPNG" tag, skips to absolute byte
     * skip and reads a little-endian length there into entryLength. It then fills target from
     * offset with exactly that many bytes, and readFully throws at end of stream. With allocate it
     * returns a new array of that length; otherwise target is reused and must hold offset + length
     * bytes. Example: skip 4786 skips 4782 bytes after the tag, so the length field starts at byte
     * 4786.
     */
    private final byte[] loadSpgBytes(byte[] target, boolean allocate, int skip, int offset, String name) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(name).append(".spg").toString());
            if (null == inputStream) {
                errorFlag = true;
                return null;
            } else {
                DataInputStream data = new DataInputStream(inputStream);
                if (null == data) {
                    errorFlag = true;
                    return null;
                } else {
                    String magic;
                    try {
                        data.readFully(lengthBytes, 0, 4);
                        magic = new String(lengthBytes, 0, 4);
                        if (!magic.equals("SPNG")) {
                            errorFlag = true;
                            return null;
                        }

                        // skip to the entry, then read its little-endian length
                        data.skip(skip - 4);
                        data.readFully(lengthBytes, 0, 4);
                        entryLength = this.readInt(lengthBytes, 0);
                        if (allocate) {
                            target = new byte[entryLength];
                        }

                        data.readFully(target, offset, entryLength);
                        data.close();
                    } catch (Exception e) {
                        errorFlag = true;
                        return null;
                    }

                    return target;
                }
            }
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Reads the start of /res/name.spg into a new array of the caller's length, with no tag or
     * length field; the returned array replaces target rather than filling it.
     */
    private final byte[] loadRawBytes(byte[] target, int length, String name) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(name).append(".spg").toString());
            if (null == inputStream) {
                errorFlag = true;
                return null;
            } else {
                DataInputStream data = new DataInputStream(inputStream);
                if (null == data) {
                    errorFlag = true;
                    return null;
                } else {
                    byte[] resultBytes = new byte[length];
                    data.readFully(resultBytes);
                    data.close();
                    return resultBytes;
                }
            }
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Decodes one .spg entry into buffer, then converts it to entryLength / 4 big-endian ints;
     * example: length 12 gives ints from bytes 0-3, 4-7 and 8-11. A length that is not a multiple
     * of 4 makes the loop index past the array, and the method returns null.
     */
    private final int[] loadIntTable(int[] resultInts, int skip, String name) {
        try {
            this.loadSpgBytes(recordBuffer, false, skip, 0, name);
            int[] table = new int[entryLength >> 2];
            int index = 0;

            for(int pos = 0; pos < entryLength; pos += 4) {
                table[index] = this.readIntBigEndian(recordBuffer, pos);
                ++index;
            }

            return table;
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Reads a chunk stored as a 4-byte little-endian length followed by that many image bytes,
     * starting at offset.
     */
    private final Image loadImageAt(byte[] data, int offset) {
        try {
            System.arraycopy(data, offset, lengthBytes, 0, 4);
            return Image.createImage(data, offset + 4, this.readInt(lengthBytes, 0));
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Copies the payload of the length-prefixed chunk at sourceOffset to targetOffset and leaves
     * its length in entryLength for the caller.
     */
    private final byte[] copyChunk(byte[] source, byte[] target, int sourceOffset, int targetOffset) {
        System.arraycopy(source, sourceOffset, lengthBytes, 0, 4);
        entryLength = this.readInt(lengthBytes, 0);
        System.arraycopy(source, sourceOffset + 4, target, targetOffset, entryLength);
        return target;
    }

    // builds an image from a shared header chunk followed by the image's own chunk
    private final Image loadImageFromChunks(byte[] source, int sourceOffset, byte[] header, int headerOffset) {
        try {
            int position = 0;
            // With header length h and image chunk length s, the header goes to buffer[33..33+h)
            // and the chunk follows at 33+h, so position becomes h + s. The last copy moves the
            // chunk's final 33 bytes to buffer[0..33), over the header bytes placed there just
            // before, and the image is built from the first h + s bytes. Example: h 100, s 500
            // puts the chunk at 133 to 632 and decodes bytes 0 to 599. Needs s >= 33 and 33 + h +
            // s <= 32768.
            this.copyChunk(header, recordBuffer, headerOffset, 33);
            System.arraycopy(recordBuffer, 33, recordBuffer, 0, 33);
            int imageEnd = 33 + entryLength;
            this.copyChunk(source, recordBuffer, sourceOffset, imageEnd);
            position = imageEnd + (entryLength - 33);
            System.arraycopy(recordBuffer, position, recordBuffer, 0, 33);
            return Image.createImage(recordBuffer, 0, position);
        } catch (Exception e) {
            errorFlag = true;
            return null;
        }
    }

    /**
     * Reads /res/name, with no extension added, into target and returns a status. It returns 0 on
     * success, -1 when the resource is missing, -3 when reading fails and -2 or -4 for the other
     * branches. Unlike the .spg loaders it never sets errorFlag.
     */
    private final int readResource(byte[] target, String name) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(name).toString());
            if (null == inputStream) {
                return -1;
            } else {
                DataInputStream data = new DataInputStream(inputStream);
                if (null == data) {
                    return -2;
                } else {
                    try {
                        // A stream may return fewer bytes than asked, so read until it ends.
                        int done = 0;
                        int count;
                        while ((count = data.read(target, done, target.length - done)) > 0) {
                            done += count;
                        }
                        data.close();
                        return 0;
                    } catch (Exception e) {
                        return -3;
                    }
                }
            }
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * A languageIndex outside 0 to 6 throws before the try block, so that exception reaches the
     * caller.
     */
    private final void loadStrings(String[] strings, int languageIndex) {
        String[] languages = new String[] {"en", "fr", "it", "de", "es", "nl", "pt"};
        int offset = 0;
        int pos = 0;
        int length = 0;
        this.readResource(recordBuffer, new StringBuffer().append("cUItext_").append(languages[languageIndex]).append(".bin").toString());

        try {
            // each entry is a 16-bit little-endian length followed by the text bytes
            for(int i = 0; i < 216; ++i) {
                // readShort is signed, so a length above 32767 turns negative and the String
                // constructor throws; any exception ends the loop and leaves later entries
                // unchanged. Example: bytes 5, 0 then 5 text bytes make one entry and advance
                // offset by 7.
                length = this.readShort(recordBuffer, offset);
                offset += 2;
                strings[pos++] = new String(recordBuffer, offset, length);
                offset += length;
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Little-endian 16-bit: bytes 0x34, 0x12 give 0x1234.
     */
    private final short readShort(byte[] data, int offset) {
        int low = data[offset] & 255;
        return (short)(low + ((data[offset + 1] & 255) << 8));
    }

    /**
     * Little-endian 32-bit: bytes 1, 0, 0, 0 give 1.
     */
    private final int readInt(byte[] data, int offset) {
        return (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16) + ((data[offset + 3] & 255) << 24);
    }

    /**
     * The same bytes in big-endian order: 1, 0, 0, 0 give 16777216.
     */
    private final int readIntBigEndian(byte[] data, int offset) {
        return (data[offset + 3] & 255) + ((data[offset + 2] & 255) << 8) + ((data[offset + 1] & 255) << 16) + ((data[offset] & 255) << 24);
    }

    /**
     * Stacks three images: the top at y 0, the middle directly below it and the bottom aligned to
     * the screen bottom. A variant other than 0 picks the set at indices 3 to 5 loaded in steps 9
     * to 11, but positions always use the heights of images[0] and images[2].
     */
    public final void drawBackground(Graphics graphics) {
        int i = 0;
        if (variant != 0) {
            i = 3;
        }

        graphics.drawImage(images[0 + i], 0, 0, 0);
        graphics.drawImage(images[1 + i], 0, images[0].getHeight(), 0);
        graphics.drawImage(images[2 + i], 0, screenHeight - images[2].getHeight(), 0);
    }

    /**
     * Snapshots currentScreenId, layoutRow and selectedItem; restoreState copies the same three back,
     * and without an earlier saveState it writes the default zeros.
     */
    private final void saveState() {
        savedScreen = currentScreenId;
        savedLayoutRow = layoutRow;
        savedItem = selectedItem;
    }

    private final void restoreState() {
        currentScreenId = savedScreen;
        layoutRow = savedLayoutRow;
        selectedItem = savedItem;
    }

    /**
     * Resets slots 0 to colorIndex - 1 from the template colour kept in the extra last slot, with
     * offset 20 and timers 2, 6, 10 and so on. The byte timer wraps from slot 32 on: 2 + 4*32 =
     * 130 becomes -126.
     */
    private final void resetSlots() {
        byte timer = 2;

        for(int i = 0; i < colorIndex; ++i) {
            itemColors[i] = itemColors[colorIndex];
            cursorMarks[i] = 0;
            itemOffsets[i] = 20;
            itemTimers[i] = timer;
            timer = (byte)(timer + 4);
        }

        cursorMarks[selectedItem] = 1;
    }

    /**
     * Each array gets one entry more than slotCount; index slotCount holds firstColor as the
     * template resetSlots copies. The font heights are added to, not assigned, so each init call
     * shifts them further.
     */
    private final void init(byte slotCount, int firstColor, int titleTextColor, int softKeyTextColor, int hudXStart, int hudBottomStart, int fontDelta) {
        itemColors = new int[slotCount + 1];
        itemOffsets = new int[slotCount + 1];
        cursorMarks = new byte[slotCount + 1];
        itemTimers = new byte[slotCount + 1];
        colorIndex = slotCount;
        itemColors[colorIndex] = firstColor;
        this.resetSlots();
        titleColor = titleTextColor;
        softKeyColor = softKeyTextColor;
        marginX = hudXStart;
        marginY = hudBottomStart;
        selectedItem = 0;
        cursorMarks[0] = 1;
        layoutRow = 0;
        largeFontHeight += fontDelta;
        mediumFontHeight += fontDelta;
        smallFontHeight += fontDelta;
    }

    /**
     * Returns the hudXStart value stored by init.
     */
    private final int getMarginX() {
        return marginX;
    }

    /**
     * Returns the hudBottomStart value stored by init.
     */
    private final int getMarginY() {
        return marginY;
    }

    /**
     * Draws two small solid triangles, each 4 pixels wide, growing left from x1 and right from x2.
     * Column i is 7 - 2i pixels tall (7, 5, 3, 1), so both triangles point outward from the span
     * between them.
     */
    private final void drawSideArrows(Graphics graphics, int x1, int x2, int y, int color) {
        graphics.setColor(color);

        for(int i = 0; i < 4; ++i) {
            graphics.drawLine(x1 - i, y + i, x1 - i, y + 6 - i);
            graphics.drawLine(x2 + i, y + i, x2 + i, y + 6 - i);
        }

    }

    /**
     * The first flag draws a triangle whose rows widen from 1 to 7 pixels downward from (x, y),
     * pointing up. The second draws the mirror image centred on x - 10, widening upward from y +
     * 4, pointing down.
     */
    private final void drawArrows(Graphics graphics, int x, int y, boolean up, boolean down) {
        graphics.setColor(16777200);
        int i;
        if (up) {
            for(i = 0; i < 4; ++i) {
                graphics.drawLine(x + i, y + i, x - i, y + i);
            }
        }

        if (down) {
            for(i = 0; i < 4; ++i) {
                graphics.drawLine(x - 10 + i, y + 4 - i, x - 10 - i, y + 4 - i);
            }
        }

    }

    // lines in the text are separated by '|'
    private final boolean drawWrappedText(Graphics graphics, int firstLine, int x, int y, int height, int lineHeight, String text, int color, boolean centered) {
        // firstLine is the index of the first line shown, x the horizontal text position and y the
        // starting vertical position. height is in pixels, giving height / lineHeight lines, so
        // 60 and 15 show 4 lines. Every line, including the last, must end with '|', or
        // indexOf returns -1 and substring throws. Returns false when the text runs out inside the
        // block, true when the block fills.
        int charPos = 0;
        int linesPerBlock = height / lineHeight;
        int lineY = y;
        boolean hasMore = true;

        for(int i = 0; i < firstLine; ++i) {
            charPos += text.indexOf('|', charPos) - charPos + 1;
        }

        for(int i = firstLine; i < firstLine + linesPerBlock; ++i) {
            if (charPos >= text.length()) {
                hasMore = false;
                break;
            }

            label = text.substring(charPos, text.indexOf('|', charPos));
            int lineLength;
            // An empty line, two '|' in a row, draws nothing but still takes a line of height; the
            // centered path ignores x.
            if ((lineLength = text.indexOf('|', charPos) - charPos) > 0) {
                if (centered) {
                    this.drawCentered(graphics, label, lineY, color);
                } else {
                    GameCanvas.drawText(graphics, label, x, lineY, color);
                }
            }

            lineY += lineHeight;
            charPos += lineLength + 1;
        }

        return hasMore;
    }

    /**
     * Draws three rows only when variant is 0, each largeFontHeight below the last. The first
     * compares championshipRound with position + 1, and equal, less or greater selects TEXT 197, 196
     * or 199. The second shows TEXT[202] with playerRank, or " --" when championshipRound is 1. The
     * third shows TEXT[198] with riderPoints[0].
     */
    private final void drawPositionInfo(Graphics graphics, int x, int y, int position) {
        this.setLargeFont(graphics);
        if (variant == 0) {
            if (championshipRound == position + 1) {
                GameCanvas.drawText(graphics, TEXT[197], x, y, 16776960);
            } else if (championshipRound < position + 1) {
                GameCanvas.drawText(graphics, TEXT[196], x, y, 16711680);
            } else {
                GameCanvas.drawText(graphics, TEXT[199], x, y, 12632256);
            }

            y += largeFontHeight;
            if (championshipRound == 1) {
                GameCanvas.drawText(graphics, (new StringBuffer()).append(TEXT[202]).append(" --").toString(), x, y, 14737632);
            } else {
                GameCanvas.drawText(graphics, (new StringBuffer()).append(TEXT[202]).append(" ").append(playerRank).toString(), x, y, 14737632);
            }

            y += largeFontHeight;
            GameCanvas.drawText(graphics, (new StringBuffer()).append(TEXT[198]).append(" ").append(riderPoints[0]).toString(), x, y, 14737632);
        }
    }

    /**
     * Draws a one-pixel row of images[2] just above and just below the box and fills the box with
     * menuBackImage once per row, shifted right one pixel on odd rows. Each later draw starts a row
     * lower and covers the rows beneath, so where the image is opaque every row shows its top
     * pixel row. The clip is reset to the full screen at the end.
     */
    private final void drawStripes(Graphics graphics, int x, int y, int width, int height) {
        int lineY = y - 1;
        graphics.setClip(x, lineY, width, 1);
        graphics.drawImage(images[2], x, lineY, 0);
        ++lineY;
        graphics.setClip(x, y, width, height);

        for(int i = 0; i < height; ++i) {
            graphics.drawImage(menuBackImage, x + (i & 1), lineY, 0);
            ++lineY;
        }

        graphics.setClip(x, lineY, width, 1);
        graphics.drawImage(images[2], x, lineY, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /*
     * Draws one menu or results page per call onto a Graphics and, for the interactive pages, also
     * reads the pending key and changes game state. drawPage switches on the page number; each case
     * lays out a striped panel, text and images, shifting every x coordinate by a slide offset looked
     * up in Camera.sineTable so panels can slide sideways. The keyboard, upgrade and results pages react
     * only when GameCanvas.keyFlag is 1, then clear it, so each key press is handled once. The static
     * fields (selection, names and their lengths, race counters, points, standings) persist across
     * pages and calls, and carry choices from one page to the next.
     */
    /**
     * Draws page number page; unknown page numbers draw nothing. The current font is saved first
     * and restored after the switch, so callers keep their font even though every case switches to
     * the large font.
     */
    private final void drawPage(Graphics graphics, int page) {
        // Cached once because every case spaces its lines by this height.
        int lineHeight = super.largeFontHeight;
        ((GameCanvas) this).saveFont(graphics);
        ((GameCanvas) this).setLargeFont(graphics);
        switch (page) {
            case 1:
            case 5:
            case 14:
                {
                    // Panel sits just above the bottom margin imageHeights[2]: it is four lines
                    // plus two margins tall and starts one further margin above that, so with
                    // lineHeight 12 and marginY 4 it begins 60 pixels above that margin.
                    int top = super.screenHeight - super.imageHeights[2] - lineHeight * 4 - marginY * 3;
                    // The horizontal slide offset, taken from Camera.sineTable at itemOffsets[2]
                    // shifted by 90; it is added to every x below so the whole panel moves
                    // together.
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    drawStripes(graphics, 0 + slide, top, super.screenWidth, lineHeight * 4 + marginY * 2);
                    int y = top + marginY;
                    GameCanvas.drawText(graphics, super.TEXT[82] + ": " + super.TEXT[102 + bikeType],
                            marginX + slide, y, itemColors[colorIndex]);
                    y += lineHeight;
                    // Page 14 shows only the level, while pages 1 and 5 append the balancin
                    // setting on the same line.
                    if (page == 14) {
                        GameCanvas.drawText(graphics, super.TEXT[83] + ": " + super.TEXT[89 + weather],
                                marginX + slide, y, itemColors[colorIndex]);
                    } else {
                        GameCanvas.drawText(graphics, super.TEXT[83] + ": " + super.TEXT[89 + weather]
                                + ", " + super.TEXT[45] + ": " + super.TEXT[84 + raceLaps],
                                marginX + slide, y, itemColors[colorIndex]);
                    }
                    y += lineHeight;
                    GameCanvas.drawText(graphics, super.TEXT[77] + ": " + super.TEXT[22 + selectedRider],
                            marginX + slide, y, itemColors[colorIndex]);
                    // The fourth line is drawn at y + lineHeight without advancing y, since
                    // nothing follows it.
                    GameCanvas.drawText(graphics, super.TEXT[93] + ": " + super.TEXT[69 + aiLevel],
                            marginX + slide, y + lineHeight, itemColors[colorIndex]);
                    break;
                }
            case 2:
                {
                    int top = super.imageHeights[0];
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    // Stripes start one line and one margin below the top edge, leaving room for a
                    // heading, and are sized to stop the same distance above the bottom.
                    drawStripes(graphics, 0 + slide, top + lineHeight + marginY, super.screenWidth,
                            super.screenHeight - top * 2 - lineHeight - marginY);
                    int y = top + (marginY + marginY + lineHeight);
                    // The portrait, description and badges exist only in gameMode 0; in other
                    // modes the stat bars start directly below the heading.
                    if (variant == 0) {
                        // portraitsImage is a horizontal strip of 32-pixel frames; clipping to one
                        // 32x32 cell and shifting the strip left by 32 * selection shows only
                        // frame selection. The clip is then reset to the full screen, or later
                        // drawing would be cut off.
                        graphics.setClip(marginX + slide, y, 32, 32);
                        graphics.drawImage(portraitsImage, marginX - 32 * selectedItem + slide, y, 0);
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                        int textX = 32 + marginX + marginX;
                        for (int line = 0; line < 2; line++) {
                            // Each rider owns three consecutive texts from TEXT[141]; the first
                            // two are printed here as two lines, and rider r's name elsewhere is
                            // TEXT[142 + 3r].
                            GameCanvas.drawText(graphics, super.TEXT[141 + selectedItem * 3 + line], textX + slide,
                                    y + line * lineHeight, 16777215);
                        }
                        // Badges go below the portrait strip, one image height plus two margins
                        // down.
                        int badgeY = y + (portraitsImage.getHeight() + marginY + marginY);
                        graphics.setColor(16777215);
                        // Two filled ovals, 26x16, serve as backgrounds for a short label and a
                        // number drawn in the standard small plain proportional font.
                        graphics.fillArc(10 + slide, badgeY, 26, 16, 0, 360);
                        graphics.fillArc(44 + slide, badgeY, 26, 16, 0, 360);
                        graphics.setFont(Font.getFont(32, 0, 8));
                        GameCanvas.drawText(graphics, super.TEXT[94 + selectedItem], 14 + slide, badgeY + 3, 0);
                        GameCanvas.drawText(graphics, SaveManager.riderNumbers[selectedItem], 52 + slide, badgeY + 3, 0);
                        // The stat bars then start below the badges.
                        y = badgeY + (16 + marginY);
                    }
                    ((GameCanvas) this).setLargeFont(graphics);
                    // stat bars of the selected rider
                    for (int stat = 0; stat < 4; stat++) {
                        // Each stat is a full-width background bar with a filled bar of 2 pixels
                        // per stat point over it, so a stat of 40 fills 80 pixels; the stat name
                        // is centred on top.
                        graphics.setColor(8421504);
                        graphics.fillRect(marginX + slide, y + stat * (lineHeight + 1), super.screenWidth - marginX * 2,
                                lineHeight);
                        graphics.setColor(15790080);
                        graphics.fillRect(marginX + slide, y + stat * (lineHeight + 1),
                                SaveManager.riderStats[selectedItem][stat] << 1, lineHeight);
                        label = super.TEXT[78 + stat];
                        GameCanvas.drawText(graphics, label,
                                (super.screenWidth - super.largeFont.stringWidth(label)) / 2 + slide,
                                y + 1 + stat * (lineHeight + 1), 0);
                    }
                    // The up arrow appears unless the first item is selected and the down arrow
                    // unless the last one is; MENU_LAYOUT[layoutRow][7] holds the item count.
                    drawArrows(graphics, super.screenWidth / 2, super.screenHeight - super.imageHeights[2] / 2,
                            selectedItem != 0, MENU_LAYOUT[layoutRow][7] - 1 != selectedItem);
                    break;
                }
            case 3:
                {
                    // Track preview occupies the right half of the screen; the stripes reach one
                    // margin left of the centre line.
                    int half = super.screenWidth / 2;
                    int top = super.imageHeights[0] + marginY;
                    // Image, text and record lookups are all offset by gameMode, so modes index
                    // their own run of entries in mapImages, TEXT and TA.
                    int imageIndex = selectedItem + variant;
                    int width = mapImages[imageIndex].getWidth();
                    int height = mapImages[imageIndex].getHeight();
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    drawStripes(graphics, half + slide - marginX, top, half + marginX,
                            super.imageHeights[1] - marginY * 2);
                    // The track image is centred horizontally in the right half and vertically in
                    // a 54-pixel band; for example with half 88, width 40 and height 30 it is
                    // drawn at x 112 and 12 pixels below top.
                    graphics.drawImage(mapImages[imageIndex], half + (half - width) / 2 + slide, top + (54 - height) / 2, 0);
                    int y = top + 54;
                    if (variant == 0) {
                        // Same strip technique as the rider portrait: a 32x22 clip shows frame
                        // selection of the flag strip.
                        graphics.setClip(half + slide, y, 32, 22);
                        graphics.drawImage(flagsImage, half - 32 * selectedItem + slide, y, 0);
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                        y += flagsImage.getHeight() + marginY;
                    }
                    GameCanvas.drawText(graphics, super.TEXT[102 + selectedItem + variant], half + slide, y, 16777215);
                    y += lineHeight;
                    if (variant == 0) {
                        GameCanvas.drawText(graphics, super.TEXT[117 + selectedItem + variant], half + slide, y,
                                12632256);
                        y += lineHeight;
                    }
                    GameCanvas.drawText(graphics, super.TEXT[45] + ": " + super.TEXT[84 + raceLaps], half + slide, y,
                            12632256);
                    y += lineHeight;
                    GameCanvas.drawText(graphics, super.TEXT[133] + ": ", half + slide, y, 12632256);
                    // Records are stored 8 per track, so (selection + gameMode) * 8 is the first,
                    // best time of that track; selection 2 in gameMode 0 reads TA[16].
                    GameCanvas.drawText(graphics, "" + formatTime(saveManager.times[(selectedItem + variant) * 8]),
                            half + slide, y + lineHeight, 12632256);
                    break;
                }
            case 6:
                {
                    int top = super.screenHeight - super.imageHeights[2] - lineHeight * 4 - marginY * 3;
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    drawStripes(graphics, 0 + slide, top, super.screenWidth, lineHeight * 4 + marginY * 2);
                    int y = top + marginY;
                    String name;
                    String team;
                    // Shows the names belonging to the current mode; rider and team choices are
                    // listed only for gameMode 0.
                    if (variant == 0) {
                        name = String.valueOf(playerName);
                        team = String.valueOf(teamName);
                    } else {
                        name = String.valueOf(careerPlayerName);
                        team = String.valueOf(careerTeamName);
                    }
                    GameCanvas.drawText(graphics, super.TEXT[64] + ": " + name, marginX + slide, y,
                            itemColors[colorIndex]);
                    y += lineHeight;
                    GameCanvas.drawText(graphics, super.TEXT[65] + ": " + team, marginX + slide, y,
                            itemColors[colorIndex]);
                    y += lineHeight;
                    if (variant == 0) {
                        // TEXT[142 + 3 * riderChoice] is the rider name slot in the three-text
                        // groups used on the rider page.
                        GameCanvas.drawText(graphics, super.TEXT[66] + ": " + super.TEXT[142 + riderChoice * 3],
                                marginX + slide, y, itemColors[colorIndex]);
                        GameCanvas.drawText(graphics, super.TEXT[67] + ": " + super.TEXT[117 + teamChoice],
                                marginX + slide, y + lineHeight, itemColors[colorIndex]);
                    }
                    break;
                }
            case 7:
            case 8:
                {
                    // on-screen keyboard for entering the player (7) or team (8) name
                    int top = super.imageHeights[0];
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    // The length variables are local copies so the same editing code serves all
                    // four buffers; the final values are written back at the end of this case.
                    drawStripes(graphics, 0 + slide, top + marginY, super.screenWidth, super.screenHeight - top * 2);
                    String name;
                    int nameLength;
                    String team;
                    int teamLength;
                    if (variant == 0) {
                        name = String.valueOf(playerName);
                        nameLength = playerNameLength;
                        team = String.valueOf(teamName);
                        teamLength = teamNameLength;
                    } else {
                        name = String.valueOf(careerPlayerName);
                        nameLength = careerPlayerNameLength;
                        team = String.valueOf(careerTeamName);
                        teamLength = careerTeamNameLength;
                    }
                    int length;
                    // Page 7 edits the player name, page 8 the team name, each in the buffer pair
                    // for the current mode.
                    if (page == 7) {
                        length = nameLength;
                        GameCanvas.drawText(graphics, super.TEXT[64] + ": " + name, 20 + slide,
                                super.screenHeight - (lineHeight << 2), 16776960);
                    } else {
                        length = teamLength;
                        GameCanvas.drawText(graphics, super.TEXT[65] + ": " + team, 20 + slide,
                                super.screenHeight - (lineHeight << 2), 16776960);
                    }
                    int y = super.imageHeights[0] + marginY;
                    // The grid is laid out as cells 12 pixels wide on a 16-pixel pitch from x 8,
                    // with rows lineHeight + 2 apart; cell i is at column i % 10 and row i / 10.
                    y += 8;
                    for (int column = 0; column < 10; column++) {
                        graphics.setColor(4210752);
                        graphics.fillRect(8 + column * 16 + slide, y + 0 * (lineHeight + 2), 12, lineHeight);
                        graphics.fillRect(8 + column * 16 + slide, y + 1 * (lineHeight + 2), 12, lineHeight);
                        graphics.fillRect(8 + column * 16 + slide, y + 2 * (lineHeight + 2), 12, lineHeight);
                        // Only columns 0 to 5 of the fourth row get a box, so the grid has 36
                        // cells, matching cursor values 0 to 35.
                        if (column < 6) {
                            graphics.fillRect(8 + column * 16 + slide, y + 3 * (lineHeight + 2), 12, lineHeight);
                        }
                        GameCanvas.drawText(graphics, SaveManager.keyChars[column], 12 + column * 16 + slide,
                                y + 0 * (lineHeight + 2) + 1, 16777215);
                        GameCanvas.drawText(graphics, SaveManager.keyChars[column + 10], 12 + column * 16 + slide,
                                y + 1 * (lineHeight + 2) + 1, 16777215);
                        GameCanvas.drawText(graphics, SaveManager.keyChars[column + 20], 12 + column * 16 + slide,
                                y + 2 * (lineHeight + 2) + 1, 16777215);
                        GameCanvas.drawText(graphics, SaveManager.keyChars[column + 30], 12 + column * 16 + slide,
                                y + 3 * (lineHeight + 2) + 1, 16777215);
                    }
                    // The two buttons below the grid take their labels from CW in pairs selected
                    // by the language, and the second button is placed 6 pixels after the first
                    // label's width.
                    GameCanvas.drawText(graphics, SaveManager.softKeyLabels[0 + (uiLanguage << 1)], 8 + slide,
                            y + 4 * (lineHeight + 2) + 1, 16777215);
                    GameCanvas.drawText(graphics, SaveManager.softKeyLabels[1 + (uiLanguage << 1)],
                            8 + slide + super.largeFont.stringWidth(SaveManager.softKeyLabels[0 + (uiLanguage << 1)]) + 6,
                            y + 4 * (lineHeight + 2) + 1, 16777215);
                    // The cursor rectangle is drawn around button one for 40, button two for 41,
                    // otherwise around the grid cell; cursor 23, for instance, frames column 3 of
                    // row 2 at x 56 plus slide.
                    graphics.setColor(itemColors[0]);
                    if (keyCursor == 40) {
                        graphics.drawRect(7 + slide, y + 4 * (lineHeight + 2) + 1,
                                super.largeFont.stringWidth(SaveManager.softKeyLabels[0 + (uiLanguage << 1)]) + 2, lineHeight);
                    } else if (keyCursor == 41) {
                        graphics.drawRect(
                                7 + slide + super.largeFont.stringWidth(SaveManager.softKeyLabels[0 + (uiLanguage << 1)]) + 6,
                                y + 4 * (lineHeight + 2) + 1,
                                super.largeFont.stringWidth(SaveManager.softKeyLabels[1 + (uiLanguage << 1)]) + 2, lineHeight);
                    } else {
                        graphics.drawRect(8 + slide + (keyCursor - keyCursor / 10 * 10) * 16,
                                y + keyCursor / 10 * (lineHeight + 2), 12, lineHeight);
                    }
                    // The continue hint appears only once something is typed, matching the check
                    // that lets the 0x200 key leave the page.
                    if (length > 0) {
                        label = super.TEXT[3];
                        GameCanvas.drawShadowText(graphics, label,
                                super.screenWidth - super.largeFont.stringWidth(label) - marginX,
                                super.screenHeight - lineHeight - marginY, softKeyColor);
                    }
                    if (GameCanvas.keyFlag == 1) {
                        // Either bit 0x10 or 0x100 presses the highlighted key.
                        if ((GameCanvas.keyState & 0x10) == 16 || (GameCanvas.keyState & 0x100) == 256) {
                            Object unusedObject = null;
                            if (keyCursor == 40) {
                                // space
                                if (length < 12) {
                                    if (page == 7) {
                                        if (variant == 0) {
                                            playerName[length] = ' ';
                                        } else {
                                            careerPlayerName[length] = ' ';
                                        }
                                    } else if (variant == 0) {
                                        teamName[length] = ' ';
                                    } else {
                                        careerTeamName[length] = ' ';
                                    }
                                    length++;
                                }
                            } else if (keyCursor == 41) {
                                // delete
                                if (length > 0) {
                                    // Delete shortens the length first, then blanks the slot at
                                    // the new length; at length 0 it just rewrites slot 0 with a
                                    // space.
                                    length--;
                                }
                                if (page == 7) {
                                    if (variant == 0) {
                                        playerName[length] = ' ';
                                    } else {
                                        careerPlayerName[length] = ' ';
                                    }
                                } else if (variant == 0) {
                                    teamName[length] = ' ';
                                } else {
                                    careerTeamName[length] = ' ';
                                }
                            } else {
                                // Only the first character of the key label is stored, and at
                                // length 12 the key press is ignored.
                                char[] key = SaveManager.keyChars[keyCursor].toCharArray();
                                if (length < 12) {
                                    if (page == 7) {
                                        if (variant == 0) {
                                            playerName[length] = key[0];
                                        } else {
                                            careerPlayerName[length] = key[0];
                                        }
                                    } else if (variant == 0) {
                                        teamName[length] = key[0];
                                    } else {
                                        careerTeamName[length] = key[0];
                                    }
                                }
                                if (length < 12) {
                                    length++;
                                }
                            }
                        }
                        // Leaving needs a non-empty name; gameMode 0 opens screen 41 and other
                        // modes screen 38.
                        if (length > 0 && (GameCanvas.keyState & 0x200) == 512) {
                            if (variant == 0) {
                                setScreen(41);
                            } else {
                                setScreen(38);
                            }
                        }
                        // Bit 8 moves right: from 35 the next step lands on button 40 instead of
                        // the missing cells 36 to 39, and the cursor stops at 41.
                        if ((GameCanvas.keyState & 8) == 8) {
                            if (keyCursor < 41) {
                                keyCursor++;
                            }
                            if (keyCursor == 36) {
                                keyCursor = 40;
                            }
                        }
                        // Bit 4 moves left: from 40 the cursor steps back to 39 and is redirected
                        // to 35, the last real cell; it stops at 0.
                        if ((GameCanvas.keyState & 4) == 4) {
                            if (keyCursor > 0) {
                                keyCursor--;
                            }
                            if (keyCursor == 39) {
                                keyCursor = 35;
                            }
                        }
                        // Bit 2 moves down a row; any result past 35, such as 28 becoming 38,
                        // snaps to button 40, and buttons do not move further down.
                        if ((GameCanvas.keyState & 2) == 2) {
                            if (keyCursor < 40) {
                                keyCursor += 10;
                                if (keyCursor > 35) {
                                    keyCursor = 40;
                                }
                            }
                        }
                        // Bit 1 moves up a row from any row but the first; from the buttons 40 and
                        // 41 this lands on cells 30 and 31.
                        if ((GameCanvas.keyState & 1) == 1 && keyCursor >= 10) {
                            keyCursor -= 10;
                        }
                        // Clearing the flag consumes the press, so holding the key does not repeat
                        // the action on the next frame.
                        GameCanvas.keyFlag = 0;
                    }
                    // Writes the edited length back to the counter that matches the page and mode,
                    // so the next frame resumes from it.
                    if (page == 7) {
                        if (variant == 0) {
                            playerNameLength = length;
                            break;
                        }
                        careerPlayerNameLength = length;
                        break;
                    }
                    if (variant == 0) {
                        teamNameLength = length;
                        break;
                    }
                    careerTeamNameLength = length;
                    break;
                }
            case 9:
                {
                    int top = super.imageHeights[0];
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    drawStripes(graphics, 0 + slide, top + lineHeight + marginY, super.screenWidth,
                            super.screenHeight - top * 2 - 8);
                    int y = top + (marginY + marginY + lineHeight);
                    // The description text fills a block imageHeights[1] - marginY high, one
                    // lineHeight per line.
                    drawWrappedText(graphics, 0, marginX + slide, y, super.imageHeights[1] - marginY, lineHeight,
                            super.TEXT[143 + 3 * RIDER_PROFILES[selectedItem]], 16777215, false);
                    drawArrows(graphics, super.screenWidth / 2, super.screenHeight - super.imageHeights[2] / 2,
                            selectedItem != 0, MENU_LAYOUT[layoutRow][7] - 1 != selectedItem);
                    break;
                }
            case 11:
            case 17:
                {
                    // distribution of upgrade points
                    int top = super.screenHeight / 2;
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    // When every point is spent, TEXT[7] is shown at the bottom as a hint;
                    // confirming is only accepted in that state.
                    if (upgradePoints == 0) {
                        GameCanvas.drawShadowText(graphics, super.TEXT[7], marginX,
                                super.screenHeight - lineHeight - marginY, softKeyColor);
                    }
                    drawStripes(graphics, 0 + slide, top, super.screenWidth, top - super.imageHeights[2] - marginY);
                    int y = top + marginY;
                    // Shows total points earned and points still to spend.
                    label = super.TEXT[74] + ": " + upgradePointsTotal + ", " + super.TEXT[75] + ": " + upgradePoints;
                    GameCanvas.drawText(graphics, label,
                            (super.screenWidth - super.largeFont.stringWidth(label)) / 2 + slide, y, 16777215);
                    y += lineHeight;
                    for (int stat = 0; stat < 4; stat++) {
                        graphics.setColor(16776960);
                        graphics.fillRect(marginX + slide, y, super.screenWidth - marginX * 2, lineHeight);
                        graphics.setColor(16711680);
                        // Each upgrade level fills 2 pixels of its bar, the same scale as the
                        // rider stat bars.
                        graphics.fillRect(marginX + slide, y, upgrades[stat] << 1, lineHeight);
                        label = super.TEXT[78 + stat] + ": " + upgrades[stat];
                        GameCanvas.drawText(graphics, label,
                                (super.screenWidth - super.largeFont.stringWidth(label)) / 2 + slide, y + 1, 0);
                        if (selectedItem == stat) {
                            drawSideArrows(graphics, 10 + slide, super.screenWidth - 12 + slide, y + 2, 0);
                        }
                        y += lineHeight + 2;
                    }
                    if (GameCanvas.keyFlag == 1) {
                        // Right moves a point from the pool into the selected stat and left
                        // returns one; the checks keep upgradePoints and every upgrades entry at
                        // zero or above, so the points always add up to upgradePointsTotal.
                        if ((GameCanvas.keyState & 8) == 8 && upgradePoints > 0) {
                            upgrades[selectedItem]++;
                            upgradePoints--;
                        } else if ((GameCanvas.keyState & 4) == 4) {
                            if (upgrades[selectedItem] > 0) {
                                upgrades[selectedItem]--;
                                upgradePoints++;
                            }
                        } else if ((GameCanvas.keyState & 1) == 1) {
                            // Up and down move the selection within 0 to count - 1, marking the
                            // row left with state 2 and the new row with state 1.
                            if (selectedItem != 0) {
                                cursorMarks[selectedItem--] = 2;
                                cursorMarks[selectedItem] = 1;
                            }
                        } else if ((GameCanvas.keyState & 2) == 2) {
                            if (selectedItem < MENU_LAYOUT[layoutRow][7] - 1) {
                                cursorMarks[selectedItem++] = 2;
                                cursorMarks[selectedItem] = 1;
                            }
                        } else if ((GameCanvas.keyState & 0x100) == 256 && upgradePoints == 0) {
                            // Confirming resets the player's position to 8 and draws a new
                            // weather from levelMap before moving on: page 11 sets championshipActive
                            // and opens screen 48, page 17 opens screen 49.
                            racePosition = 8;
                            weather = (byte) levelMap[frameTicks & 3];
                            if (page == 11) {
                                championshipActive = 1;
                                setScreen(48);
                            } else {
                                setScreen(49);
                            }
                        } else if ((GameCanvas.keyState & 0x200) == 512 && page == 11) {
                            setScreen(46);
                        }
                        GameCanvas.keyFlag = 0;
                    }
                    break;
                }
            case 12:
            case 19:
                {
                    int half = super.screenWidth / 2;
                    int top = super.imageHeights[0] + marginY;
                    // Bike preview shares the layout of the track preview: image centred in the
                    // right half, flag strip only in gameMode 0.
                    int imageIndex = selectedItem + variant;
                    int width = mapImages[imageIndex].getWidth();
                    int height = mapImages[imageIndex].getHeight();
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    drawStripes(graphics, half + slide - marginX, top, half + marginX,
                            super.imageHeights[1] - marginY * 2);
                    graphics.drawImage(mapImages[imageIndex], half + (half - width) / 2 + slide, top + (54 - height) / 2, 0);
                    int y = top + 54;
                    int infoY;
                    if (variant == 0) {
                        graphics.setClip(half + slide, y, 32, 22);
                        graphics.drawImage(flagsImage, half - 32 * selectedItem + slide, y, 0);
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                        int textY = y + (flagsImage.getHeight() + marginY);
                        GameCanvas.drawText(graphics, super.TEXT[201] + " " + (selectedItem + 1), half + slide, textY,
                                16777215);
                        infoY = textY + lineHeight;
                    } else {
                        GameCanvas.drawText(graphics, super.TEXT[201] + " " + (selectedItem + 1), half + slide, y,
                                16777215);
                        int textY = y + lineHeight;
                        // In career modes the price is 1000 times the selection and the available
                        // money is credits times 100; selection 2 shows $2000 and 15 credits show
                        // $1500.
                        GameCanvas.drawText(graphics, super.TEXT[207] + " $" + (1000 * selectedItem), half + slide, textY,
                                itemColors[colorIndex]);
                        int moneyY = textY + lineHeight;
                        GameCanvas.drawText(graphics, super.TEXT[211] + " $" + (credits * 100), half + slide, moneyY,
                                itemColors[colorIndex]);
                        infoY = moneyY + lineHeight;
                    }
                    GameCanvas.drawText(graphics, super.TEXT[89 + weather], half + slide, infoY, itemColors[colorIndex]);
                    // Bike stats are indexed by selection + gameMode, the same offset used for the
                    // image.
                    drawPositionInfo(graphics, half + slide, infoY + lineHeight, selectedItem + variant);
                    break;
                }
            case 13:
                {
                    int half = super.screenWidth / 2;
                    int top = super.imageHeights[0] + marginY;
                    // Preview of the upcoming race: the image for bikeType is centred in the
                    // left half while level and stats are drawn in the right half.
                    byte race = bikeType;
                    int width = mapImages[race].getWidth();
                    int height = mapImages[race].getHeight();
                    short slide = Camera.sineTable[itemOffsets[2] + 90];
                    drawStripes(graphics, 0 + slide, top, super.screenWidth, super.screenHeight / 2);
                    int y = top + marginY;
                    label = super.TEXT[181 + bikeType];
                    GameCanvas.drawText(graphics, label,
                            (super.screenWidth - super.largeFont.stringWidth(label)) / 2 + slide, y, 16777215);
                    y += lineHeight;
                    graphics.drawImage(mapImages[race], 0 + (half - width) / 2 + slide, y + (54 - height) / 2, 0);
                    GameCanvas.drawText(graphics, super.TEXT[89 + weather], half + slide, y, itemColors[colorIndex]);
                    drawPositionInfo(graphics, half + slide, y + lineHeight, bikeType);
                    break;
                }
            case 15:
                {
                    // best times of the current track, each row sliding in
                    int recordBase = bikeType * 8;
                    int y = super.imageHeights[0] + marginY;
                    for (int row = 0; row < 8; row++) {
                        // Each row has its own slide index, so rows can move in one after another;
                        // the row is shifted left by 256 minus the table value, so a value of 256
                        // puts it in place.
                        int offset = 256 - Camera.sineTable[itemOffsets[row]];
                        graphics.setColor(8388608);
                        // A row is a 14-pixel position cell followed by a 156-pixel cell holding
                        // the name and, 112 pixels further in, the time.
                        graphics.fillRect(marginX - offset, y, 14, lineHeight + 2);
                        graphics.setColor(0);
                        graphics.fillRect(marginX + 14 - offset, y, 156, lineHeight + 2);
                        GameCanvas.drawText(graphics, "" + (row + 1), marginX + 3 - offset, y + 1, 16777215);
                        GameCanvas.drawText(graphics, SaveManager.highScoreTeams[row + recordBase],
                                marginX + 14 + 2 - offset, y + 1, 16777215);
                        GameCanvas.drawText(graphics, "" + formatTime(saveManager.times[row + recordBase]),
                                marginX + 14 + 112 + 2 - offset, y + 1, 16776960);
                        y += lineHeight + 3;
                    }
                    break;
                }
            case 16:
                {
                    // race results and championship standings
                    int titleY = marginY;
                    int titleX = marginX;
                    // The title depends on the phase: standings get TEXT[34] after race 8 or
                    // TEXT[33] otherwise in gameMode 0, and TEXT[32] in other modes; results use
                    // TEXT[31] or TEXT[30].
                    if (showStandings > 0) {
                        if (variant == 0) {
                            if (bikeType == 8) {
                                GameCanvas.drawShadowText(graphics, super.TEXT[34], titleX, titleY, 16777215);
                            } else {
                                GameCanvas.drawShadowText(graphics, super.TEXT[33], titleX, titleY, 16777215);
                            }
                        } else {
                            GameCanvas.drawShadowText(graphics, super.TEXT[32], titleX, titleY, 16777215);
                        }
                    } else if (gameMode == 1 && subMode == 1) {
                        GameCanvas.drawShadowText(graphics, super.TEXT[31], titleX, titleY, 16777215);
                    } else {
                        GameCanvas.drawShadowText(graphics, super.TEXT[30], titleX, titleY, 16777215);
                    }
                    int y = titleY + (lineHeight + marginY);
                    // The bottom hint is TEXT[7] when the points phase of a championship is
                    // showing, TEXT[5] otherwise.
                    if (gameMode == 1 && subMode == 2) {
                        label = super.TEXT[7];
                    } else {
                        label = super.TEXT[5];
                    }
                    GameCanvas.drawShadowText(graphics, label,
                            super.screenWidth - super.largeFont.stringWidth(label) - marginX,
                            super.screenHeight - lineHeight - marginY, softKeyColor);
                    // Counts computer riders as their rows are filled, so each name appears once
                    // while the player's row is drawn separately.
                    int rider = 0;
                    for (int row = 0; row < 8; row++) {
                        graphics.setColor(8388608);
                        graphics.fillRect(marginX, y, 14, lineHeight + 2);
                        graphics.setColor(0);
                        graphics.fillRect(marginX + 14, y, 156, lineHeight + 2);
                        GameCanvas.drawText(graphics, "" + (row + 1), marginX + 3, y + 1, 16777215);
                        // Standings mode lists riders in riderOrder with their points and records
                        // the player's place in playerRank while drawing.
                        if (showStandings > 0) {
                            if (riderOrder[row] == 0) {
                                GameCanvas.drawText(graphics, String.valueOf(playerName), marginX + 14 + 2, y + 1,
                                        16777215);
                                playerRank = row + 1;
                            } else {
                                GameCanvas.drawText(graphics, super.TEXT[22 + riderOrder[row]], marginX + 14 + 2, y + 1,
                                        16777215);
                            }
                            GameCanvas.drawText(graphics, "" + riderPoints[riderOrder[row]], marginX + 14 + 112 + 2,
                                    y + 1, 16776960);
                            y += lineHeight + 3;
                        } else {
                            // The player's row is the one at racePosition; its name and value
                            // are drawn only while the blink timer's low byte is below 128, so the
                            // row flashes.
                            if (row + 1 == racePosition) {
                                // the player's row blinks
                                if ((currentTime & 0xffL) < 128L) {
                                    // With gameMode 0 the player appears under the name of
                                    // selectedRider; otherwise the player's own name for the
                                    // current mode is shown.
                                    if (gameMode == 0) {
                                        GameCanvas.drawText(graphics, super.TEXT[22 + selectedRider], marginX + 14 + 2, y + 1,
                                                16777215);
                                    } else if (variant == 0) {
                                        GameCanvas.drawText(graphics, String.valueOf(playerName), marginX + 14 + 2,
                                                y + 1, 16777215);
                                    } else {
                                        GameCanvas.drawText(graphics, String.valueOf(careerPlayerName),
                                                marginX + 14 + 2, y + 1, 16777215);
                                    }
                                    // In the points phase the value is the points (gameMode 0) or
                                    // the prize times 100 for the finishing position; otherwise it
                                    // is the player's last race time.
                                    if (gameMode == 1 && subMode == 2) {
                                        if (variant == 0) {
                                            GameCanvas.drawText(graphics,
                                                    "" + SaveManager.racePoints[racePosition - 1],
                                                    marginX + 14 + 112 + 2, y + 1, 16776960);
                                        } else {
                                            GameCanvas.drawText(graphics,
                                                    "$" + SaveManager.sprintPoints[racePosition - 1] * 100,
                                                    marginX + 14 + 112 + 2, y + 1, 16776960);
                                        }
                                    } else {
                                        GameCanvas.drawText(graphics, "" + formatTime(bestLapTime),
                                                marginX + 14 + 112 + 2, y + 1, 16776960);
                                    }
                                }
                            } else {
                                // Skips the rider the player is using, selectedRider when gameMode
                                // is 0 or rider 0 in a championship; with selectedRider 3 and the player
                                // in row 1, rows 0, 2, 3, 4 show riders 0, 1, 2 and 4.
                                if (selectedRider == rider && gameMode == 0 || gameMode == 1 && rider == 0) {
                                    rider++;
                                }
                                GameCanvas.drawText(graphics, super.TEXT[22 + rider], marginX + 14 + 2, y + 1,
                                        16777215);
                                if (gameMode == 1 && subMode == 2) {
                                    if (variant == 0) {
                                        GameCanvas.drawText(graphics, "" + SaveManager.racePoints[row],
                                                marginX + 14 + 112 + 2, y + 1, 16776960);
                                    } else {
                                        GameCanvas.drawText(graphics, "$" + SaveManager.sprintPoints[row] * 100,
                                                marginX + 14 + 112 + 2, y + 1, 16776960);
                                    }
                                } else {
                                    // Times come from standings by row, so they follow the
                                    // finishing order rather than the rider shown.
                                    GameCanvas.drawText(graphics, "" + formatTime(gridTimes[row]),
                                            marginX + 14 + 112 + 2, y + 1, 16776960);
                                }
                                rider++;
                            }
                            y += lineHeight + 3;
                        }
                    }
                    if (GameCanvas.keyFlag == 1) {
                        // All results navigation uses the 0x200 key: a single race returns to
                        // screen 26 or 27 depending on gameMode.
                        if ((GameCanvas.keyState & 0x200) == 512) {
                            if (gameMode == 0) {
                                if (variant == 0) {
                                    setScreen(26);
                                } else {
                                    setScreen(27);
                                }
                            } else if (gameMode == 1 && subMode == 2) {
                                // In the points phase of gameMode 0 the first press switches to
                                // the standings table, and only the second press moves on.
                                if (showStandings == 0 && variant == 0) {
                                    showStandings = 1;
                                } else {
                                    if (variant == 0) {
                                        // Upgrade points reward the top three: position 1 gives 3,
                                        // 2 gives 2, 3 gives 1, any other gives 0 and skips the
                                        // upgrade screen for screen 49.
                                        upgradePoints = 0;
                                        if (racePosition < 4) {
                                            upgradePoints = 4 - racePosition;
                                        }
                                        upgradePointsTotal = upgradePoints;
                                        if (upgradePoints > 0) {
                                            setScreen(52);
                                        } else {
                                            setScreen(49);
                                        }
                                    } else {
                                        // Career prize money is the position's prize scaled by
                                        // careerRound - 9 and is added to credits.
                                        credits += SaveManager.sprintPoints[racePosition - 1] * (careerRound - 9);
                                        setScreen(58);
                                    }
                                    // Advancing the race and resetting counters and positions to 8
                                    // happen after the next screen is chosen but within this
                                    // press, so that screen sees the new race.
                                    bikeType++;
                                    if (variant == 0) {
                                        championshipRound++;
                                    } else {
                                        careerRound++;
                                    }
                                    weather = (byte) levelMap[frameTicks & 3];
                                    hasBestLap = 0;
                                    subMode = 0;
                                    showStandings = 0;
                                    finalPosition = 8;
                                    racePosition = 8;
                                    if (variant == 0) {
                                        // The championship ends once bikeType passes 8 and the
                                        // career once it passes 14; state is reset and screen 25
                                        // overrides the screen chosen above.
                                        if (bikeType > 8) {
                                            resetAll();
                                            setScreen(25);
                                        }
                                    } else if (bikeType > 14) {
                                        resetAll();
                                        setScreen(25);
                                    }
                                }
                            } else if (gameMode == 1 && subMode == 1) {
                                // After the results phase the 0x200 key goes on to screen 49 in
                                // gameMode 0 or screen 59 in other modes.
                                if (variant == 0) {
                                    setScreen(49);
                                } else {
                                    setScreen(59);
                                }
                            }
                        }
                        GameCanvas.keyFlag = 0;
                    }
                    break;
                }
            case 18:
                {
                    // scrolling credits
                    int top = super.imageHeights[0];
                    // Clipping to the panel keeps scrolling lines out of the top and bottom areas.
                    graphics.setClip(0, top, super.screenWidth, super.imageHeights[1]);
                    for (int line = 0; line < SaveManager.creditLines.length; line++) {
                        // Lines are drawn only once below y 0, and the loop stops after the first
                        // line past the bottom edge, so off-screen lines cost nothing.
                        if (top + line * lineHeight + scrollOffset > 0) {
                            ((GameCanvas) this).drawCentered(graphics, SaveManager.creditLines[line],
                                    top + line * lineHeight + scrollOffset, 16777215);
                        }
                        if (top + line * lineHeight + scrollOffset > super.screenHeight) {
                            break;
                        }
                    }
                    // The text moves up 2 pixels per frame; once the offset drops below -96 lines
                    // (for example -1152 with lineHeight 12) it restarts from the bottom edge.
                    scrollOffset -= 2;
                    if (scrollOffset < -(96 * lineHeight)) {
                        scrollOffset = super.screenHeight;
                    }
                    // The full-screen clip is restored so later drawing is not limited to the
                    // panel.
                    graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                    break;
                }
            default:
                break;
        }
        ((GameCanvas) this).restoreFont(graphics);
    }

    /*
     * Drives the game's menu screens and their music. Each screen is one row of MENU_LAYOUT, found
     * by id in setScreen through findScreenIndex; drawHud paints that row's title, item list,
     * highlight box and soft-key labels, and handleInput turns key bits into actions. handleAction
     * either opens a screen (non-negative ids) or runs a command that writes selectedItem into a
     * setting and moves on. updateColors and updateTimers animate the items each frame through the
     * shared cursorMarks, itemColors, itemOffsets and itemTimers arrays. The music methods share
     * musicPlayer, activePlayer and the musicPaused flag, which records that playback should
     * restart on resumeMusic.
     */
    private final void drawHud(Graphics graphics) {
        // Layout row fields used here: 1 title text, 2/4 left and right soft-key text (0 = none),
        // 6 footer type, 7 item count, 8 list style, and 9 + 2i the text of item i.
        int[] layout = MENU_LAYOUT[layoutRow];
        saveFont(graphics);
        graphics.setFont(Font.getFont(64, 1, 8));
        GameCanvas.drawShadowText(graphics, TEXT[layout[1]], marginX, 10, titleColor);
        setLargeFont(graphics);
        int lineHeight = largeFontHeight;
        // Lists start just below the top image plus the bottom margin, unless style 4 moves them.
        int baseY = imageHeights[0] + marginY;
        // The labelled block lets styles 1–3 draw their own content and skip the generic list
        // below, while style 4 and unknown styles fall through to it.
        menu: {
            if (layout[7] != 0) {
                switch (layout[8]) {
                case 1:
                    // Style 1 draws only the selected item's text, on one line that slides by item
                    // 0's offset.
                    GameCanvas.drawText(graphics, TEXT[layout[9 + 2 * selectedItem]], marginX - (256 - Camera.sineTable[itemOffsets[0]]), baseY, itemColors[selectedItem]);
                    break menu;
                case 2:
                    {
                        // Style 2 is a fixed five-row options list, each row showing its label
                        // plus the current value of raceLaps, musicOption, autoAccelerate or
                        // detailOption looked up in TEXT.
                        int shift = 256 - Camera.sineTable[itemOffsets[selectedItem]];
                        if (selectedItem == 0) {
                            // label is built only to size the highlight box for the selected
                            // row, so the box matches the text that will be drawn.
                            label = new StringBuffer().append(TEXT[layout[9]]).append(": ").append(TEXT[84 + raceLaps]).toString();
                        } else if (selectedItem == 1) {
                            label = new StringBuffer().append(TEXT[layout[11]]).append(": ").append(TEXT[212 + musicOption]).toString();
                        } else if (selectedItem == 2) {
                            label = new StringBuffer().append(TEXT[layout[13]]).append(": ").append(TEXT[214 + autoAccelerate]).toString();
                        } else if (selectedItem == 3) {
                            label = new StringBuffer().append(TEXT[layout[15]]).append(": ").append(TEXT[209 + detailOption]).toString();
                        } else if (selectedItem == 4) {
                            label = TEXT[layout[17]];
                        }
                        graphics.setColor(11184640);
                        // The box sits 3 pixels above the row and is 5 wider than the text; it
                        // slides with the selected item's shift, so it enters with the row.
                        graphics.drawRoundRect(1 - shift, baseY + lineHeight * selectedItem - 3, largeFont.stringWidth(label) + 5, lineHeight + 3, 16, lineHeight + 3);
                        GameCanvas.drawText(graphics, new StringBuffer().append(TEXT[layout[9]]).append(": ").append(TEXT[84 + raceLaps]).toString(), marginX - (256 - Camera.sineTable[itemOffsets[0]]), baseY + lineHeight * 0, itemColors[0]);
                        GameCanvas.drawText(graphics, new StringBuffer().append(TEXT[layout[11]]).append(": ").append(TEXT[212 + musicOption]).toString(), marginX - (256 - Camera.sineTable[itemOffsets[1]]), baseY + lineHeight * 1, itemColors[1]);
                        GameCanvas.drawText(graphics, new StringBuffer().append(TEXT[layout[13]]).append(": ").append(TEXT[214 + autoAccelerate]).toString(), marginX - (256 - Camera.sineTable[itemOffsets[2]]), baseY + lineHeight * 2, itemColors[2]);
                        GameCanvas.drawText(graphics, new StringBuffer().append(TEXT[layout[15]]).append(": ").append(TEXT[209 + detailOption]).toString(), marginX - (256 - Camera.sineTable[itemOffsets[3]]), baseY + lineHeight * 3, itemColors[3]);
                        GameCanvas.drawText(graphics, TEXT[layout[17]], marginX - (256 - Camera.sineTable[itemOffsets[4]]), baseY + lineHeight * 4, itemColors[4]);
                        break menu;
                    }
                case 3:
                    {
                        boolean textHit;
                        // Style 3 shows the selected item's text wrapped between baseY and the
                        // bottom image, starting at line firstTextLine; a true result is taken to
                        // mean more text is below, so only then does a pending down press advance
                        // firstTextLine.
                        if ((textHit = drawWrappedText(graphics, firstTextLine, 0, baseY, imageHeights[1] - marginY, lineHeight, TEXT[layout[9 + 2 * selectedItem]], 16777215, true)) && downPressed) {
                            downPressed = false;
                            firstTextLine++;
                        }
                        if (upPressed) {
                            upPressed = false;
                            // An up press scrolls back a line; the clamp keeps firstTextLine at 0 or
                            // more.
                            firstTextLine--;
                            if (firstTextLine < 0) {
                                firstTextLine = 0;
                            }
                        }
                        // The up arrow shows when scrolled past the first line, the down arrow
                        // when more text remains.
                        drawArrows(graphics, screenWidth / 2, screenHeight - imageHeights[2] / 2, firstTextLine != 0, textHit);
                        break menu;
                    }
                case 4:
                    // Style 4 bottom-aligns the list: e.g. 3 items at line height 20 above a
                    // 40-pixel bottom image on a 320 bottom edge start at 320 − 60 − 40 = 220.
                    baseY = screenHeight - layout[7] * lineHeight - imageHeights[2];
                    break;
                }
                int shift = 256 - Camera.sineTable[itemOffsets[selectedItem]];
                graphics.setColor(11184640);
                graphics.drawRoundRect(1 - shift, baseY + lineHeight * selectedItem - 3, largeFont.stringWidth(TEXT[layout[9 + 2 * selectedItem]]) + 5, lineHeight + 3, 16, lineHeight + 3);
                // Each row uses its own offset, so rows whose timers expire later slide in later.
                for (int index = 0; index < layout[7]; index++) {
                    int rowShift = 256 - Camera.sineTable[itemOffsets[index]];
                    GameCanvas.drawText(graphics, TEXT[layout[9 + 2 * index]], marginX - rowShift, baseY + lineHeight * index, itemColors[index]);
                }
            }
        }
        setLargeFont(graphics);
        int bottomLineHeight = largeFontHeight;
        // Soft-key labels sit one line above the bottom edge less the margin; the right one is
        // right-aligned by subtracting its width and marginX from screenWidth.
        if (layout[2] != 0) {
            GameCanvas.drawShadowText(graphics, TEXT[layout[2]], marginX, screenHeight - bottomLineHeight - marginY, softKeyColor);
        }
        if (layout[4] != 0) {
            label = TEXT[layout[4]];
            GameCanvas.drawShadowText(graphics, label, screenWidth - largeFont.stringWidth(label) - marginX, screenHeight - bottomLineHeight - marginY, softKeyColor);
        }
        // The font is restored before the footer so drawPage starts from the font saved on
        // entry.
        restoreFont(graphics);
        int footerType;
        if ((footerType = layout[6]) != 0) {
            drawPage(graphics, footerType);
        }
    }

    /**
     * Linear search for the first layout row whose id matches; the result is ignored by setScreen,
     * so a failed search keeps the previous row.
     */
    private final boolean findScreenIndex(byte screenId) {
        boolean found = false;
        int count = MENU_LAYOUT.length;
        for (int i = 0; i < count; i++) {
            if (MENU_LAYOUT[i][0] == screenId) {
                layoutRow = (byte) i;
                found = true;
                break;
            }
        }
        return found;
    }

    // Non-negative actions open the screen with that id; negative ones are menu commands.
    private final void handleAction(int action) {
        if (action >= 0) {
            if (action == 25) {
                // Opening screen 25 also resets variant to 0 and copies the low rider names first.
                variant = 0;
                copyRiderNamesLow();
            }
            // State is saved before switching so commands that call restoreState can return here.
            saveState();
            selectedItem = 0;
            setScreen(action);
            scrollOffset = screenHeight;
        } else {
            switch (action) {
            case -39:
                resetTeam();
                saveManager.syncSettings(this, 0);
                setScreen(27);
                break;
            case -38:
                resetPlayer();
                saveManager.syncSettings(this, 0);
                setScreen(26);
                break;
            case -37:
                detailOption = selectedItem;
                saveManager.syncSettings(this, 1);
                setScreen(28);
                break;
            case -36:
                saveManager.syncPointTable(this, 1);
                saveManager.syncSettings(this, 1);
                hasBestLap = 0;
                copyRiderNamesHigh();
                setScreen(27);
                break;
            case -35:
                hasBestLap = 0;
                racePosition = 8;
                finalPosition = 8;
                variant = 9;
                copyRiderNamesHigh();
                saveManager.syncPointTable(this, 0);
                setScreen(58);
                break;
            case -34:
                saveManager.syncPointTable(this, 0);
                resetTeam();
                setScreen(38);
                break;
            case -33:
                saveManager.syncPointTable(this, 0);
                resetPlayer();
                setScreen(41);
                break;
            case -32:
                saveManager.syncPointTable(this, 1);
                saveManager.syncSettings(this, 1);
                hasBestLap = 0;
                copyRiderNamesLow();
                setScreen(26);
                break;
            case -31:
                racePosition = finalPosition;
                if (variant == 0) {
                    setScreen(8);
                    break;
                }
                setScreen(9);
                break;
            case -29:
                if (pauseQuitTarget >= 0) {
                    if (pauseQuitTarget == 25) {
                        variant = 0;
                        copyRiderNamesLow();
                    }
                    setScreen(pauseQuitTarget);
                    break;
                }
                if (pauseQuitTarget == -30) {
                    speeds[0] = 0;
                    finishTime = currentTime + 500L;
                    computePosition();
                    computeGridPositions();
                    resumeGame();
                }
                break;
            case -28:
                setScreen(pauseMenuScreen);
                break;
            case -27:
                hasBestLap = 0;
                racePosition = 8;
                finalPosition = 8;
                variant = 0;
                copyRiderNamesLow();
                saveManager.syncPointTable(this, 0);
                setScreen(48);
                break;
            case -26:
                exitRequested = true;
                break;
            case -25:
                // A bike costs 10 credits per row: row 2 needs 20 credits and sets bikeType 11 and
                // damage 12; when credits fall short the method returns before resetSlots, so the
                // menu stays as it is.
                if (credits >= 10 * selectedItem) {
                    bikeType = (byte) (selectedItem + 9);
                    careerRound = bikeType + 1;
                    setScreen(59);
                    break;
                }
                return;
            case -24:
                careerActive = 1;
                aiLevel = selectedItem;
                setScreen(58);
                break;
            case -23:
                autoAccelerate = selectedItem;
                saveManager.syncSettings(this, 1);
                setScreen(28);
                break;
            case -22:
                musicOption = selectedItem;
                saveManager.syncSettings(this, 1);
                // The loaded player is released, and any value but 0 reloads and starts it, though
                // startMusic plays only when it is 1.
                releaseMusic();
                if (musicOption != 0) {
                    loadLoopMusic();
                    startMusic();
                }
                setScreen(28);
                break;
            case -21:
                variant = 9;
                if (bikeType < 9) {
                    bikeType = 9;
                }
                copyRiderNamesHigh();
                setScreen(66);
                break;
            case -20:
                variant = 0;
                if (bikeType >= 9) {
                    bikeType = 0;
                }
                copyRiderNamesLow();
                setScreen(26);
                break;
            case -19:
                resumeGame();
                break;
            case -18:
            case -15:
                gameMode = 3;
                racePosition = 8;
                finalPosition = 8;
                break;
            case -17:
                {
                    int next;
                    // The next screen depends on both a stored point table and careerActive being 1;
                    // otherwise screen 38 opens.
                    if (saveManager.hasPointTable(this) && careerActive == 1) {
                        next = 67;
                    } else {
                        next = 38;
                    }
                    setScreen(next);
                    break;
                }
            case -16:
            case -13:
                gameMode = 0;
                racePosition = 8;
                finalPosition = 8;
                break;
            case -14:
                {
                    int next;
                    if (saveManager.hasPointTable(this) && championshipActive == 1) {
                        next = 61;
                    } else {
                        resetPlayer();
                        next = 41;
                    }
                    setScreen(next);
                    break;
                }
            case -12:
                bikeType = selectedItem;
                bikeType += 9;
                restoreState();
                break;
            case -11:
                subMode = selectedItem;
                // Row 1 becomes 2 when hasBestLap is 1; a final value of 1 clears hasBestLap and
                // bestLapTime.
                if (subMode == 1 && hasBestLap == 1) {
                    subMode = 2;
                }
                if (subMode == 1) {
                    hasBestLap = 0;
                    bestLapTime = 0L;
                }
                if (variant == 0) {
                    setScreen(8);
                    break;
                }
                setScreen(9);
                // Credits are charged only on the non-zero variant path, at 10 per bike tier above
                // 9, and never go below 0.
                credits -= (bikeType - 9) * 10;
                if (credits < 0) {
                    credits = 0;
                }
                break;
            case -10:
                // Only the row matching championshipRound − 1 opens screen 49; any other row returns
                // without resetSlots.
                if (championshipRound == selectedItem + 1) {
                    setScreen(49);
                    break;
                }
                return;
            case -9:
                aiLevel = selectedItem;
                setScreen(47);
                break;
            case -8:
                teamChoice = selectedItem;
                restoreState();
                break;
            case -7:
                riderChoice = RIDER_PROFILES[selectedItem];
                restoreState();
                break;
            case -6:
                raceLaps = (byte) (selectedItem + 1);
                saveManager.syncSettings(this, 1);
                restoreState();
                break;
            case -5:
                weather = selectedItem;
                restoreState();
                break;
            case -4:
                {
                    selectedRider = selectedItem;
                    // The chosen rider picks the riderColorOffsets entry passed to loadSpgBytes;
                    // loadedTrack and loadedClass are then reset to -1.
                    loadSpgBytes(decodeBuffer, false, riderColorOffsets[selectedRider], 4, "M_RP");
                    loadedTrack = -1;
                    loadedClass = -1;
                    restoreState();
                    break;
                }
            case -3:
                bikeType = selectedItem;
                restoreState();
                break;
            case -2:
                aiLevel = selectedItem;
                restoreState();
                break;
            default:
                break;
            }
        }
        // Reached by every path except the early returns of -25 and -10.
        resetSlots();
    }

    private final void handleInput() {
        int[] layout = MENU_LAYOUT[layoutRow];
        // keyFlag marks a pending press; it is cleared at the end so each press is handled only
        // once, and only the first matching key bit counts.
        if (GameCanvas.keyFlag == 1) {
            if ((GameCanvas.keyState & 1) == 1) {
                upPressed = true;
                if (selectedItem != 0) {
                    // The item being left is marked to fade and the new one to pulse.
                    cursorMarks[selectedItem--] = 2;
                    cursorMarks[selectedItem] = 1;
                }
            } else if ((GameCanvas.keyState & 2) == 2) {
                downPressed = true;
                if (selectedItem < MENU_LAYOUT[layoutRow][7] - 1) {
                    cursorMarks[selectedItem++] = 2;
                    cursorMarks[selectedItem] = 1;
                }
            } else if ((GameCanvas.keyState & 0x10) == 16) {
                upPressed = false;
                downPressed = false;
                if (layout[7] != 0) {
                    // The select bit runs the selected item's action from layout[10 + 2i], but
                    // only when the screen has items.
                    handleAction(layout[10 + selectedItem * 2]);
                }
            } else if ((GameCanvas.keyState & 0x100) == 256) {
                upPressed = false;
                downPressed = false;
                if (layout[2] != 0) {
                    // The left soft key runs layout[3] when set, otherwise the selected item's
                    // action, and only when a left label exists.
                    if (layout[3] != 0) {
                        handleAction(layout[3]);
                    } else {
                        handleAction(layout[10 + selectedItem * 2]);
                    }
                }
            } else if ((GameCanvas.keyState & 0x200) == 512) {
                upPressed = false;
                downPressed = false;
                if (layout[4] != 0) {
                    // The right soft key runs layout[5] when set, otherwise returns to the saved
                    // state and resets slots.
                    if (layout[5] != 0) {
                        handleAction(layout[5]);
                    } else {
                        restoreState();
                        resetSlots();
                    }
                }
            }
            GameCanvas.keyFlag = 0;
        }
    }

    // Pulses the highlighted item and fades the others back to the base colour.
    private final void updateColors() {
        for (int i = 0; i < colorIndex; i++) {
            if (cursorMarks[i] == 1) {
                // One phase is shared by all pulsing items and advances once per pulsing item per
                // call.
                short sine = Camera.sineTable[colorPhase];
                colorPhase += 8;
                if (colorPhase > 180) {
                    colorPhase = 0;
                }
                // Red and green both take the sine value and blue stays 0, e.g. 128 gives
                // 0x808000.
                itemColors[i] = (sine << 16) + (sine << 8) & 0xffff00;
            } else if (cursorMarks[i] == 2) {
                if (itemColors[i] == itemColors[colorIndex]) {
                    cursorMarks[i] = 0;
                    itemColors[i] = itemColors[colorIndex];
                } else {
                    int curR = itemColors[i] >> 16 & 0xff;
                    int curG = itemColors[i] >> 8 & 0xff;
                    int curB = itemColors[i] & 0xff;
                    int tgtR = itemColors[colorIndex] >> 16 & 0xff;
                    int tgtG = itemColors[colorIndex] >> 8 & 0xff;
                    int tgtB = itemColors[colorIndex] & 0xff;
                    // Each channel moves 16 toward the base colour and is clamped so it never
                    // overshoots: red 200 toward 255 goes 216, 232, 248, then 255.
                    if (curR < tgtR) {
                        if ((curR += 16) > tgtR) {
                            curR = tgtR;
                        }
                    } else if (curR > tgtR) {
                        if ((curR -= 16) < tgtR) {
                            curR = tgtR;
                        }
                    }
                    if (curG < tgtG) {
                        if ((curG += 16) > tgtG) {
                            curG = tgtG;
                        }
                    } else if (curG > tgtG) {
                        if ((curG -= 16) < tgtG) {
                            curG = tgtG;
                        }
                    }
                    if (curB < tgtB) {
                        if ((curB += 16) > tgtB) {
                            curB = tgtB;
                        }
                    } else if (curB > tgtB) {
                        if ((curB -= 16) < tgtB) {
                            curB = tgtB;
                        }
                    }
                    itemColors[i] = (curR << 16) + (curG << 8) + curB;
                }
            }
        }
    }

    private final void updateTimers() {
        for (int i = 0; i < colorIndex; i++) {
            if (itemTimers[i] == 0) {
                // Offsets grow by 5 per call and stop once at least 90, e.g. 85 reaches 90 and
                // halts, while 88 stops at 93.
                if (itemOffsets[i] < 90) {
                    itemOffsets[i] += 5;
                }
            } else {
                itemTimers[i]--;
            }
        }
    }

    private final void setScreen(int screenIndex) {
        // Selection, scroll line and both scroll flags are cleared so no press carries over to the
        // new screen.
        super.currentScreenId = screenIndex;
        findScreenIndex((byte) screenIndex);
        selectedItem = 0;
        firstTextLine = 0;
        upPressed = false;
        downPressed = false;
    }

    private final void loadImageHeights() {
        // Heights of the top, bottom and footer images, used by drawHud for list placement and
        // bottom alignment.
        imageHeights[0] = images[0].getHeight();
        imageHeights[1] = images[1].getHeight();
        imageHeights[2] = images[2].getHeight();
    }

    private Player loadMidi(String path) throws Exception {
        // Creates a MIDI player from a class resource; a missing resource or a failed creation
        // throws to the caller.
        return Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
    }

    public final void loadLoopMusic() {
        try {
            // Failures are swallowed, leaving musicPlayer as it was, so startMusic does nothing if
            // it was never loaded.
            musicPlayer = loadMidi("/res/loop.mid");
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void stopMusic() {
        if (activePlayer != null) {
            try {
                // musicPaused is set before stopping so resumeMusic restarts playback later, even
                // if stop throws.
                musicPaused = true;
                activePlayer.stop();
            } catch (Exception ex) {
            }
            activePlayer = null;
        }
    }

    public final void resumeMusic() {
        if (musicPaused) {
            musicPaused = false;
            startMusic();
        }
    }

    public final void releaseMusic() {
        stopMusic();
        // Clearing musicPaused and closing and dropping the player stops resumeMusic from restarting
        // until the music is loaded again.
        musicPaused = false;
        if (musicPlayer != null) {
            musicPlayer.close();
        }
        musicPlayer = null;
        collectGarbage();
    }

    public final void startMusic() {
        // Plays only when a player is loaded and musicOption is 1; setLoopCount(-1) repeats the
        // track endlessly, and a failure sets musicPaused so resumeMusic will try again.
        if (musicPlayer != null && musicOption == 1) {
            try {
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
                activePlayer = musicPlayer;
                return;
            } catch (Exception ex) {
                musicPaused = true;
                return;
            }
        }
    }

    public final void collectGarbage() {
        try {
            System.gc();
            System.gc();
            // The two collections are followed by a 500 ms sleep, so the calling thread blocks for
            // half a second.
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
    }

    /*
     * Runs the race screen of the game: a canvas that loads its resources once, drives a fixed-rate
     * frame loop on its own thread, and holds the race state in shared static arrays. startGame fills
     * defaults and buffers and then sets ready, and paint draws only after that. run calls tick
     * repeatedly until the thread is replaced or an exit is requested. onHide and onShow stop and
     * restart that thread as the canvas loses or regains visibility. setupRace fills a 30-slot table
     * (eight riders, then track objects), steerCar keeps the player's rider inside the track edges,
     * and unloadAll drops every loaded reference.
     */
    /**
     * All state apart from the sound players is static, so the constructor clears the thread and
     * flags that an earlier instance might have left set. The owning MIDlet is kept statically so
     * run can call quit.
     */
    public GameScreen(GaltaTix_2 owner) {
        midlet = owner;
        runningThread = null;
        exitRequested = false;
        ready = false;
        running = false;
        pausedScreen = -1;
        musicPlayer = null;
        activePlayer = null;
    }

    /**
     * Only a running canvas reacts. Screens 0, 1 and 24 are left alone, and screen 3 pauses the
     * race. Any other screen stops the music, is saved in pausedScreen and replaced by screen 71,
     * but only when no screen is already saved, so a second hide cannot overwrite the first saved
     * value with 71. The thread stops afterwards in every case.
     */
    public final void onHide() {
        visibilityChanged = true;
        if (running) {
            switch (currentScreenId) {
                case 0:
                case 1:
                case 24: {
                    break;
                }
                case 3: {
                    pauseGame();
                    break;
                }

                default: {
                    if (pausedScreen == -1) {
                        stopMusic();
                        pausedScreen = currentScreenId;
                        setScreen(71);
                    }
                    break;
                }
            }

            // Cleared before stopThread so the running state already reads false while the thread
            // is being stopped.
            running = false;
            stopThread();
        }
    }

    /**
     * Restarts the thread only if onHide stopped it, so repeated show events never start a second
     * loop.
     */
    public final void onShow() {
        visibilityChanged = true;
        if (!running) {
            running = true;
            startThread();
        }
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * The canvas size must be read before setImageCount and init run. The player and team defaults
     * are reset before the three saveManager buffers are loaded and the language and high-score
     * calls are made. ready is set last, so paint draws nothing while loading is still in
     * progress.
     */
    public final void startGame() {
        screenWidth = getWidth();
        screenHeight = screenHeight();
        setImageCount(6);
        currentScreenId = 24;
        init((byte)9, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 4, 3, -2);

        track.reset();
        weather = 0;
        raceLaps = 1;
        selectedRider = 0;
        bikeType = 0;
        aiLevel = 0;
        loadedTrack = -1;
        loadedClass = -1;
        loadedWeather = -1;
        riderChoice = 0;
        teamChoice = 0;
        championshipRound = 0;
        careerRound = 10;
        steerAngle = 0;
        displayedSteer = 0;
        offTrackTravel = 0;
        cursorY = 0;
        jumpHeight = 0;
        colorPhase = 0;
        resetAll();
        uiLanguage = 0;
        musicOption = 1;
        autoAccelerate = 1;
        detailOption = 1;
        // Fills three buffers from the same resource name with different numeric arguments; the
        // returned array replaces the field each time.
        saveManager.referenceTimes = loadIntTable(saveManager.referenceTimes, 952, "M_BI");
        saveManager.times = loadIntTable(saveManager.times, 1436, "M_BI");
        saveManager.bestLaps = loadIntTable(saveManager.bestLaps, 1920, "M_BI");
        saveManager.syncSettings(this, 0);
        saveManager.syncHighScores(this, 0);
        logoImage = loadImage("logo");
        ready = true;
    }

    /**
     * Runs only while the inherited gameThread field refers to this thread, so the loop ends once
     * that field points elsewhere. An exit request makes the loop call quit and leave after the
     * current frame.
     */
    public final void run() {
        runningThread = Thread.currentThread();
        while(runningThread == gameThread) {
            tick();
            if(exitRequested) {
                midlet.quit();
                break;
            }
        }
    }

    /**
     * Measures how long the repaint request and the counter update took and sleeps for the rest of
     * a 35 ms frame; for example, a 12 ms frame sleeps 23 ms. A frame of 35 ms or more only
     * yields.
     */
    public final void tick() {
        frameStart = System.currentTimeMillis();
        repaint(0, 0, screenWidth, screenHeight);
        frameTicks++;
        frameEnd = System.currentTimeMillis();
        frameDuration = frameEnd - frameStart;

        // Keep the frame rate at roughly one frame per 35 ms
        try {
            if(frameDuration < 35) {
                Thread.sleep(35 - frameDuration);
            }
            else {
                Thread.yield();
            }
        }
        catch(Exception ignored) {
        }
    }

    public final void paint(Graphics graphics) {

        // Draws only while ready is set: after startGame finishes and before unloadAll clears the
        // flag.
        if(ready) {
            paintRace(graphics);
            return;
        }

    }

    /**
     * Music is released first and ready is cleared before the thread stops, so no later paint
     * touches the arrays that are then emptied. Fixed-size image arrays are nulled entry by entry
     * instead of being replaced, and garbage collection is requested only after every reference
     * has been dropped.
     */
    public final void unloadAll() {
        releaseMusic();
        ready = false;
        stopThread();
        clearImages(riderOverlays);
        clearImages(signImages);
        arrowImage = null;
        clearImages(billboardImages);
        clearImages(track.asphaltImages);
        clearImages(track.kerbImages);
        clearImages(images);
        clearImages(carFrames);
        clearImages(mapImages);
        clearImages(hudImages);
        clearImages(track.groundImages);
        frontLayer = null;
        backLayer = null;
        portraitsImage = null;
        flagsImage = null;
        fbImage = null;
        menuBackImage = null;
        rainImage = null;
        mapData = null;
        rdData = null;
        riderFrameData = null;
        hbData = null;
        hfData = null;
        arrowImage = null;
        gaugeImage = null;
        paletteData = null;
        obData = null;
        bkData = null;
        edData = null;
        track.gridObjects = null;
        track.roadTable = null;
        track.objectTable = null;
        track.mapPath = null;
        saveManager.referenceTimes = null;
        saveManager.times = null;
        saveManager.bestLaps = null;
        TEXT = null;
        releaseImages();
        collectGarbage();
    }

    /**
     * Keeps the array object and nulls each entry, so final array fields stay usable for a later
     * load.
     */
    private final void clearImages(Image[] images) {
        for(int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
    }

    /**
     * Names are twelve-character space-padded buffers, and each length field matches the unpadded
     * text: 6 for PLAYER and 4 for TEAM.
     */
    private final void resetPlayer() {
        championshipActive = 0;
        playerName = "PLAYER      ".toCharArray();
        playerNameLength = 6;
        teamName = "TEAM        ".toCharArray();
        teamNameLength = 4;
        championshipRound = 1;
        bikeType = 0;
        upgradePointsTotal = 18;
        upgradePoints = 18;
        for(int i = 0; i < 8; ++i) {
            riderPoints[i] = 0;
        }

        for(int i = 0; i < 4; ++i) {
            savedUpgrades[i] = 0;
            upgrades[i] = 0;
        }

        boost = 0;
        playerRank = 0;
        finishTime = 0;
        riderChoice = 0;
        teamChoice = 0;
    }

    /**
     * Sets bikeType to 9 after resetPlayer set it to 0, so resetAll leaves it at 9.
     */
    private final void resetTeam() {
        careerPlayerName = "PLAYER      ".toCharArray();
        careerPlayerNameLength = 6;
        careerTeamName = "TEAM        ".toCharArray();
        careerTeamNameLength = 4;
        credits = 1;
        careerRound = 10;
        bikeType = 9;
        finishTime = 0;
        careerActive = 0;
    }

    /**
     * Fills all 120 save entries, and their backups, by cycling through the eight defaults with i
     * & 7; for example, entry 13 takes default 5. racePosition 8 makes setupRace place the player in
     * the last grid position.
     */
    private final void resetAll() {
        resetPlayer();
        resetTeam();
        for(int i = 0; i < 120; ++i) {
            SaveManager.highScoreNames[i] = SaveManager.defaultNames[i & 7];
            SaveManager.highScoreTeams[i] = SaveManager.defaultNames[i & 7];
        }

        racePosition = 8;
        finalPosition = 8;
    }

    /**
     * Must run after racePosition, gameMode, stage, bikeType, weather and the camera's track index
     * are set, because the grid and track-object slots are built from them. The eight rider slots
     * are placed first, then track objects go into slots from 8 upward.
     */
    private final void setupRace() {
        finishTime = 0;
        bumpFrame = 0;
        wobbleFrameA = 0;
        wobbleFrameB = 0;
        crashTimer = 0;
        crashFlag2 = 0;
        startLightTimer = 30;
        bestLapTime = 0;
        hasBestLap = 0;
        positionDelay = 2;
        track.attach(this);
        carOrder[0] = -1;
        for(int i = 0; i < 8; ++i) {
            mapSegment[i] = 0;
            segmentProgress[i] = 0;
            dropAge[i] = i * 20 + 150;
        }

        slotX[0] = -180;
        for(int i = 0; i < 30; ++i) {
            distances[i] = 0;
            speeds[i] = 0;
            slotKind[i] = -1;
            lapCounts[i] = 0;
        }

        // Grid positions 3 to 5 subtract 20 from the other riders' table values, and positions 1
        // and 2 subtract 40.
        int gridShift = 0;
        if(racePosition < 6) {
            gridShift = 20;
        }

        if(racePosition < 3) {
            gridShift = 40;
        }

        slotKind[0] = 0;
        // With racePosition 4, the player starts at PLAYER_GRID_START[3] << 4 = 28 * 16 = 448
        // with lateral value GRID_SIDE[3] = 20.
        distances[0] = PLAYER_GRID_START[racePosition - 1] << 4;
        slotX[0] = GRID_SIDE[racePosition - 1];
        // Other riders are placed unless gameMode is 3, or gameMode is 1 with stage below 2; in
        // those modes only the player is on the grid.
        if((gameMode != 1 || subMode >= 2) && gameMode != 3) {
            // Place the other riders on the grid, skipping the player's position
            int gridSlot = 1;
            // Walks grid positions from 1 and skips the player's one. With racePosition 4, cars 1 to
            // 3 take positions 1 to 3 and car 4 takes position 5.
            for(int car = 1; car < 8; ++car) {
                if(gridSlot == racePosition) {
                    ++gridSlot;
                }

                // Subtraction binds tighter than the shift, so this is (RIVAL_GRID_START - gridShift) * 16.
                // For grid position 5 with gridShift 20, that is (76 - 20) << 4 = 896.
                distances[car] = RIVAL_GRID_START[gridSlot - 1] - gridShift << 4;
                lateralOffset[car] = GRID_SIDE[gridSlot - 1];
                slotKind[car] = 1;
                ++gridSlot;
            }
        }

        int slot = 0;
        int trackId = track.trackIndex[0];
        // Reads the track's segment row as triples of type, position and offset. Slots 8 to 29
        // hold 22 entries, so the row can hold at most 66 values.
        for(int entry = 0; entry < Camera.segmentTable[trackId].length; entry += 3) {
            slotKind[8 + slot] = Camera.segmentTable[trackId][entry];
            distances[8 + slot] = (Camera.segmentTable[trackId][entry + 1] << 4) - distances[0];
            lateralOffset[8 + slot] = Camera.segmentTable[trackId][entry + 2];
            ++slot;
        }

        // Each bike type has six consecutive codes, and each weather level spans 15 bike types;
        // for example, bikeType 9 at weather 0 reads codes 54 to 59.
        int spriteBase = bikeType * 6 + weather * 15 * 6;
        buildSkyGradient(SKY_GRADIENTS[spriteBase], SKY_GRADIENTS[spriteBase + 1], SKY_GRADIENTS[spriteBase + 2], SKY_GRADIENTS[spriteBase + 3], SKY_GRADIENTS[spriteBase + 4], SKY_GRADIENTS[spriteBase + 5]);
    }

    /**
     * Does nothing unless one of the two speeds is above 60. The absolute half-width minus 10
     * gives the edge: with halfWidth -200 the edge is 190, so at slotX[0] = -195 with a negative
     * direction and step 5, the rider moves back to -190.
     */
    private final void steerCar(int speedA, int speedB, int direction, int halfWidth, int step) {
        if(halfWidth < 0) {
            halfWidth = -halfWidth;
        }

        if(speedB <= 60 && speedA <= 60) {
            return;
        }

        if(slotX[0] < -(halfWidth - 10) && direction < 0) {
            slotX[0] += step;
            // Pushes displayedSteer to at least 4 on the left edge, and at most -4 on the right edge
            // below, without reducing a larger offset that is already set.
            if(displayedSteer < 4) {
                displayedSteer = 4;
            }

            // At a speed above 150, hitting an edge starts crashTimer, but only when no crash
            // timer is already running.
            if(speeds[0] > 150 && crashTimer == 0) {
                crashTimer = 1;
            }
        }

        if(slotX[0] > halfWidth - 10 && direction > 0) {
            slotX[0] -= step;
            if(displayedSteer > -4) {
                displayedSteer = -4;
            }

            if(speeds[0] > 150 && crashTimer == 0) {
                crashTimer = 1;
            }
        }
    }

    /**
     * Writes to the first slot from 8 upward whose slotKind is -1. When all 22 slots are taken, the
     * new entry is dropped without any error.
     */
    public final void addSlot(int type, int distance, int offset) {
        // Fills the first free slot (marked -1) after the eight riders
        for(int i = 8; i < 30; ++i) {
            if(slotKind[i] == -1) {
                slotKind[i] = type;
                distances[i] = distance;
                lateralOffset[i] = offset;
                return;
            }
        }
    }
}
