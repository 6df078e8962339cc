/*
 * Holds the state and constant data of a game canvas and declares no methods. The data covers
 * packed integer lookup tables, parallel per-car and per-rider arrays, image slots, localized
 * strings, and timing and menu counters. Nearly every field is static, so all instances and
 * threads share one copy. Resetting that state therefore means rewriting fields one by one;
 * creating a new screen does not reset it. The only per-instance state is the Camera, SaveManager
 * and Random made with each object, plus the volatile activeIndex. The public tables are final
 * references, but their elements stay writable from any class.
 */
package GaltaTix;
import java.util.Random;
import javax.microedition.lcdui.Image;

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
   public static final int[][] SPRITE_LAYOUT = {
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
  private static byte classIndex;
  private static byte colorIndex;
  private static byte selectedItem;
  private static int hudX;
  private static int hudBottomMargin;
  /**
   * These four arrays have no initializer, so they are null until assigned and must be allocated
   * before any element access.
   */
  private static int[] itemColors;
  private static int[] itemOffsets;
  private static byte[] cursorMarks;
  private static byte[] itemTimers;
  private static int cameraX;
  private static int cameraY;
  private static byte lapCounter;
  private static byte racePosition;
  private static int raceTimer;
  private static int bestTime;
  private static int frameCounter;
  private static boolean isPaused;
  private static boolean downPressed;
  private static int score;
  private static int savedY;
  private static String currentLine;
  /**
   * The only non-final instance field; volatile guarantees that a write by one thread is seen by
   * reads in another thread.
   */
  private volatile int activeIndex;
  private static int colorPhase;
  public static final int[] LANE_OFFSETS = {0, 1, 5, 6};

  /**
   * Four values repeated three times. Within each run the step is constant: 801 + 797 = 1598, +
   * 797 = 2395, + 797 = 3192. Editing one copy without the others makes the runs disagree.
   */
  public static final int[] GEAR_RATIOS = {
    801, 1598, 2395, 3192, 801, 1598, 2395, 3192, 801, 1598, 2395, 3192
  };
  /**
   * Fifteen entries that rise and fall, so lookups cannot rely on any ordering.
   */
  public static final int[] ENGINE_CURVE = {
    4698, 3383, 1654, 4, 2214, 1155, 583, 2842, 4096, 5319, 6845, 7790, 5903, 6365, 7349
  };
  /**
   * Thirteen strictly increasing entries. The gaps between neighbours run from 114 (118 − 4) to
   * 134 (872 − 738).
   */
  public static final int[] ROW_Y = {
    4, 118, 237, 355, 478, 605, 738, 872, 992, 1109, 1227, 1348, 1475
  };
  /**
   * 126 entries, strictly ascending from 4 to 100135. This ordering is what makes a binary search
   * over it valid. Values above 65535 mean the table cannot be narrowed to short or char without
   * overflow.
   */
  public static final int[] DISTANCE_TABLE = {
    4, 775, 1587, 2412, 3253, 4136, 5028, 5943, 6763, 7578, 8441, 9327, 10214, 11124, 12129, 12709, 13031, 13884, 14775, 15601, 16448, 17333, 18045, 18802, 19582, 20368, 21187, 21998, 22799, 23554, 24350, 25194, 26040, 26899, 27743, 28554, 29133, 29455, 30190, 30916, 31664, 32407, 33183, 34003, 34836, 35708, 36592, 37479, 38382, 39317, 40170, 41039, 41915, 42813, 43731, 44664, 45509, 46184, 46577, 47427, 48262, 49145, 50005, 50877, 51735, 52595, 53514, 54438, 55369, 56313, 57201, 58058, 58975, 59897, 60829, 61774, 62672, 63461, 63988, 64379, 65226, 66045, 66926, 67751, 68585, 69344, 70167, 70983, 71822, 72686, 73581, 74469, 75306, 76158, 77023, 77913, 78819, 79721, 80585, 81295, 81617, 82366, 83114, 83895, 84650, 85431, 86123, 86817, 87564, 88327, 89120, 89907, 90688, 91438, 92213, 93011, 93800, 94611, 95422, 96229, 96941, 97263, 97962, 98661, 99404, 100135
  };
  /**
   * 42 entries, with many values repeated. Indices 42 to 44, which are valid in the 45-entry width
   * and height tables, would be out of range here.
   */
  public static final int[] TRACK_CURVE = {
    3814, 3814, 1583, 3814, 3814, 1583, 1321, 3634, 2633, 3634, 4, 3191, 2053, 2053, 4732, 2361, 2361, 5052, 3814, 3814, 2633, 4, 3814, 3191, 308, 2053, 2633, 4732, 2053, 3191, 3634, 3634, 2633, 1321, 3634, 3191, 510, 903, 2633, 903, 510, 3191
  };
  /**
   * 45 entries. After two leading values and a run of four, the values come in runs of three equal
   * entries.
   */
  public static final int[] TRACK_WIDTH = {
    7309, 7309, 4410, 4410, 4410, 4410, 5279, 5279, 5279, 4410, 4410, 4410, 6327, 6327, 6327, 4410, 4410, 4410, 6327, 6327, 6327, 4410, 4410, 4410, 5279, 5279, 5279, 4, 4, 4, 987, 987, 987, 2918, 2918, 2918, 1453, 1453, 1453, 2065, 2065, 2065, 3634, 3634, 3634
  };
  /**
   * 45 entries in fifteen groups of three: two equal values, then 4968, which closes every group.
   */
  public static final int[] TRACK_HEIGHT = {
    9168, 9168, 4968, 7646, 7646, 4968, 1382, 1382, 4968, 9629, 9629, 4968, 7646, 7646, 4968, 6646, 6646, 4968, 6646, 6646, 4968, 2710, 2710, 4968, 9629, 9629, 4968, 6646, 6646, 4968, 4, 4, 4968, 9629, 9629, 4968, 4, 4, 4968, 2710, 2710, 4968, 2710, 2710, 4968
  };
  /**
   * 75 entries in fifteen groups of five. Each group starts 4, 2844 and has equal third and fourth
   * values. The first nine groups are identical, with 4024 + 704 = 4728 as the fifth. In the last
   * six, the third value rises by 64 per group and the fifth is always the third plus 384, for
   * example 4088 + 384 = 4472.
   */
  public static final int[] TRACK_OFFSET = {
    4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4024, 4024, 4728, 4, 2844, 4088, 4088, 4472, 4, 2844, 4152, 4152, 4536, 4, 2844, 4216, 4216, 4600, 4, 2844, 4280, 4280, 4664, 4, 2844, 4344, 4344, 4728, 4, 2844, 4408, 4408, 4792
  };
  /**
   * Fourteen rows of sixteen, with every value appearing twice in a row. Rows 1 to 6 begin 5080,
   * 5304 up to 6200 in steps of 224. Rows 8 to 13 begin 112 higher, at 5192 up to 6312. All rows
   * except 0, 2, 7 and 9 are constant. From entry 6 on, rows 0 and 2 share values stepping by 112
   * from 6424 to 6872, and rows 7 and 9 share the run from 6984 to 7432.
   */
  public static final int[][] COLOR_TABLE = {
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
  public static final int[] ANIM_FRAMES = {
    0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 4, 5, 4, 5, 6, 7, 2, 3, 6, 7, 0, 1, 4, 5, 0, 1, 2, 3, 6, 7, 8, 9, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 4, 5, 4, 5, 6, 7, 2, 3, 6, 7, 0, 1, 4, 5
  };
  /**
   * Twelve entries in three runs of four: 0, then 1, then 7.
   */
  public static final int[] ANIM_GROUPS = {
    0, 0, 0, 0, 1, 1, 1, 1, 7, 7, 7, 7
  };
  /**
   * Every value lies in 0 to 255, so each would fit an unsigned byte. Long stretches repeat
   * six-value runs such as 109, 187, 252, 221, 237, 243 and 21, 22, 28, 68, 74, 85.
   */
  public static final int[] SPRITE_CODES = {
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
   */
  private final Camera track = new Camera();
  private final SaveManager controller = new SaveManager();
  /**
   * Public so other classes can draw from this generator. The no-argument constructor seeds it
   * differently on each run, so sequences do not repeat between runs.
   */
  public final Random random = new Random();

  private static GaltaTix_2 midlet;
  private static Thread gameThread2;
  public static boolean paused;
  public static int variant;
  public static int difficulty2;

  /**
   * A single 32768-byte array shared by the whole program. Whatever one user writes stays in place
   * for the next reader, so overlapping uses would overwrite each other.
   */
  public static final byte[] buffer = new byte[32768];

  /**
   * Four bytes, exactly enough to hold one 32-bit int.
   */
  private static final byte[] lengthBytes = new byte[4];
  private static byte[] bpData;
  /**
   * Allocated up front at 1024 bytes, while bpData and bkData stay null until assigned.
   */
  private static byte[] checkBuffer = new byte[1024];
  private static byte[] bkData;

  private static int bufferPos;

  private static boolean scrollLayerA;
  private static boolean scrollLayerB;

  private static Image hudLeft;

  private static Image iconImage;
  private static Image panelImage;
  private static Image frameImage;
  private static Image overlayImage;
  private static Image splashImage;
  public static Image fbImage;
  /**
   * Fixed-size image slots. Every element is null until an image is stored, so drawing code must
   * not assume any slot is filled.
   */
  private static final Image[] carFrames = new Image[13];
  private static final Image[] hudImages = new Image[2];
  private static final Image[] numberImages = new Image[15];

  private static byte[] levelBytes;
  private static byte[] rawDataB;
  private static byte[] hbData;
  private static byte[] hfData;
  private static byte[] bikeData;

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
  public static byte[] bankData;

  public static int fileOffset;

  /**
   * Public and non-final, so any class may replace the whole array as well as its elements.
   */
  public static Image[] numberImages2 = new Image[21];

  private static final Image[] buttonImages = new Image[6];
  private static final Image[] billboardImages = new Image[12];

  private static Image backgroundImage;

  private static Image logoImage;

  private static int menuX;

  private static int bumpState;

  private static int crashFlag;

  private static Image gaugeImage;
  private static final Image[] countdownImages = new Image[3];

  /**
   * This block is a set of parallel arrays, each sized 30. The same index refers to the same entry
   * in every one, so resizing one means resizing them all.
   */
  private static final int[] opponentX = new int[30];
  private static final int[] accumulators = new int[30];

  private static final int[] lapCount3 = new int[30];
  private static final int[] opponentLane = new int[30];
  private static final int[] lateralOffset = new int[30];
  public static final int[] carX2 = new int[30];
  public static final int[] carY2 = new int[30];
  public static final int[] carSpeed = new int[30];
  public static final int[] carLean = new int[30];
  public static final int[] carLap = new int[30];
  public static final int[] carDistance = new int[30];
  public static byte trackIndex;
  public static byte lapCount;
  public static byte gameMode;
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
   */
  private static final int[] levelMap = {0, 0, 1, 2};
  private static boolean soundOn = false;
  private static boolean vibrationOn = false;
  private static boolean demoMode = false;
  private static final String[] LANGUAGE_NAMES = {"English", "Fran\u00e7ais", "Italiano",
    "Deutsch", "Espa\u00f1ol"};

  private static final String[] SELECT_LABELS = {"SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC."};
  private static final String[] EXIT_LABELS = {"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR"};

  private static final String[] PLATFORM_TEXTS = {"Also on PC and Xbox", "Egalement sur PC et Xbox",
    "Anche su PC e Xbox", "Ferner bei PC und Xbox", "Tambi\u00e9n en PC y Xbox"};

  private static int scrollOffset;
  private static int scrollTarget;
  private static int scrollSpeed;
  private static int selectedLanguage;
  private static int menuCursor;
  private static int menuCount;

  /**
   * Sized eight, like riderOrder and the standings arrays.
   */
  public static final int[] riderPoints = new int[8];

  public static final int[] riderOrder = new int[8];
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

}
