# Writes the placeholder resources into src/main/resources/res: plain pictures and shapes at the sizes
# the game draws them, a silent MIDI (format 0, one track holding only its end), the .spg containers
# with their entries at the byte offsets GameScreen holds (read from GameScreen.java), the tracks, and
# the UI texts.
#
# .spg container: "SPNG", then entries at absolute offsets, each a little-endian int32 length and that
# many bytes; the gaps are zeros. An image entry is the PNG less its signature, IHDR and PLTE, followed
# by the 33 bytes of signature and IHDR; its palette entry is the PLTE chunk (and a tRNS chunk where
# index 0 is see-through). A plain entry is a whole PNG. An int table entry is big-endian int32s.
import math, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "src", "main", "resources", "res")
JAVA = open(os.path.join(HERE, "src", "main", "java", "GaltaTix", "GameScreen.java")).read()


def table(name):
    """The ints of the table GameScreen.java assigns to name (every row of a 2-D table)."""
    body = re.search(r"\b%s\s*=\s*(?:new int\[\]\s*)?\{(.*?)\};" % name, JAVA, re.S).group(1)
    return [int(v) for v in re.findall(r"-?\d+", body)]


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)


HEAD = b"\x89PNG\r\n\x1a\n"


def ihdr(w, h):
    # 8-bit palette image
    return HEAD + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))


def rest(w, h, rows=None):
    # the rows of palette indices; without them every pixel is index 0, which any palette has
    rows = rows or [[0] * w] * h
    return chunk(b"IDAT", zlib.compress(b"".join(b"\0" + bytes(row) for row in rows), 9)) + chunk(b"IEND", b"")


def palette(*rgb, clear=False):
    # index 0 see-through when clear
    return chunk(b"PLTE", b"".join(bytes(c) for c in rgb)) + (chunk(b"tRNS", b"\0") if clear else b"")


def png(w, h, *rgb, rows=None, clear=False):
    return ihdr(w, h) + palette(*rgb, clear=clear) + rest(w, h, rows)


def image(w, h, rows=None):
    return rest(w, h, rows) + ihdr(w, h)


def canvas(w, h):
    return [[0] * w for y in range(h)]


def fill(rows, x0, y0, x1, y1, index):
    for y in range(max(y0, 0), min(y1, len(rows))):
        for x in range(max(x0, 0), min(x1, len(rows[0]))):
            rows[y][x] = index


COLOURS = [(200, 40, 40), (40, 120, 220), (240, 200, 30), (40, 170, 70), (160, 60, 200), (240, 130, 20),
           (90, 90, 90), (30, 180, 180), (230, 230, 230), (120, 70, 30)]


def colour(i):
    return COLOURS[i % len(COLOURS)]


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def spg(name, size, entries):
    """entries: offset -> payload; size: the file length (at least what the game reads)."""
    data = bytearray(size)
    data[0:4] = b"SPNG"
    end = 4
    for off in sorted(entries):
        payload = entries[off]
        assert off >= end, (name, off)
        end = off + 4 + len(payload)
        assert end <= size, (name, off)
        data[off:end] = struct.pack("<I", len(payload)) + payload
    write(name + ".spg", bytes(data))


def images(offsets, w, h):
    return dict((off, image(w, h)) for off in offsets)


os.makedirs(OUT, exist_ok=True)

# Plain pictures: splashes, menu frame (top, middle, bottom; X_ for the second mode), panels, HUD.
for i, name in enumerate(("thq", "rgl", "spl")):
    write(name + ".png", png(176, 208, colour(i + 6)))
write("logo.png", png(96, 40, (200, 40, 40)))
write("H.png", png(176, 28, (20, 30, 90)))
write("M.png", png(176, 152, (40, 50, 70)))
write("F.png", png(176, 28, (20, 30, 90)))
write("X_H.png", png(176, 28, (90, 20, 20)))
write("X_M.png", png(176, 152, (70, 45, 40)))
write("X_F.png", png(176, 28, (90, 20, 20)))
write("menuback.png", png(180, 16, (30, 80, 150)))
write("riders.png", png(256, 32, (200, 160, 120)))
write("FB.png", png(32, 16, (20, 20, 20), (240, 240, 240), rows=[[(x // 4 + y // 4) % 2 for x in range(32)] for y in range(16)]))
write("flags.png", png(288, 22, (40, 170, 70)))
write("LapPos.png", png(56, 80, (20, 20, 20)))
write("times.png", png(72, 66, (20, 20, 20)))
write("s.png", png(40, 40, (20, 20, 20)))
# Turn signs, six frames: three, two and one chevrons pointing left, then one, two and three right.
arrows = canvas(192, 32)
for frame in range(6):
    fill(arrows, 32 * frame + 2, 4, 32 * frame + 30, 28, 1)
    count, step = (3 - frame, 1) if frame < 3 else (frame - 2, -1)
    for k in range(count):
        tip = 32 * frame + 16 + step * (6 * k - 3 * count + 3) - 3 * step
        for y in range(8, 25):
            x = tip + step * abs(y - 16) // 2
            fill(arrows, x, y, x + 3, y + 1, 2)
write("a.png", png(192, 32, (0, 0, 0), (240, 200, 30), (20, 20, 20), rows=arrows, clear=True))
write("rain.png", png(2, 6, (180, 200, 255)))
write("loop.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")

# Tracks: a closed outline of corners (x, y, sharpness 1-3) run clockwise on the 64x48 minimap from
# the start straight, its first side. A corner turns the road by the outline's angle there at a
# curve of 12 per sharpness (a positive curve bends left), over 3200 track distance per degree and
# unit of curve; the sides share the rest of the lap (TRACK_LENGTH) in proportion to their lengths.
# The lap starts half-way along the start straight. Hills: steepness (thousandths), waves a lap.
OUTLINES = [
    [(8, 6, 2), (52, 6, 2), (58, 22, 3), (46, 42, 2), (28, 34, 1), (10, 42, 2), (4, 22, 3)],
    [(6, 10, 2), (40, 4, 1), (56, 12, 3), (50, 26, 2), (58, 40, 2), (30, 44, 3), (22, 28, 1), (6, 36, 2)],
    [(10, 4, 2), (54, 4, 3), (54, 24, 2), (40, 26, 1), (54, 44, 3), (8, 44, 2), (16, 24, 1)],
    [(4, 8, 3), (60, 8, 3), (60, 40, 3), (4, 40, 3)],
    [(6, 6, 2), (34, 6, 1), (44, 16, 2), (58, 8, 3), (58, 42, 2), (36, 32, 1), (6, 42, 3)],
    [(10, 6, 2), (50, 6, 2), (60, 24, 2), (50, 42, 2), (10, 42, 2), (2, 24, 2)],
    [(8, 4, 2), (48, 4, 3), (58, 16, 3), (30, 24, 1), (56, 36, 2), (44, 46, 3), (6, 40, 2), (14, 22, 1)],
    [(4, 14, 2), (30, 4, 1), (60, 6, 3), (54, 22, 2), (60, 40, 3), (34, 44, 2), (26, 30, 1), (12, 44, 3)],
    [(6, 6, 2), (56, 6, 3), (56, 20, 2), (20, 22, 1), (56, 26, 1), (56, 44, 3), (6, 44, 2)],
    [(8, 8, 2), (56, 8, 2), (56, 40, 2), (8, 40, 2)],
    [(6, 10, 3), (58, 4, 2), (50, 40, 3), (14, 44, 2)],
    [(10, 6, 2), (54, 6, 3), (38, 24, 1), (56, 42, 3), (8, 42, 2)],
    [(4, 24, 2), (20, 4, 2), (44, 4, 2), (60, 24, 2), (44, 44, 2), (20, 44, 2)],
    [(8, 6, 3), (56, 10, 2), (40, 26, 2), (58, 42, 3), (6, 40, 3)],
    [(10, 8, 2), (54, 8, 3), (32, 42, 3)],
]
HILLS = [(90, 3), (120, 2), (60, 4), (0, 1), (150, 3), (80, 2), (110, 3), (140, 4), (70, 2), (100, 2),
         (160, 3), (60, 3), (120, 2), (90, 4), (130, 2)]
LENGTHS = table("TRACK_LENGTH")
CAPS = table("maxBoost")


def road(t):
    """The road of track t: (length, curve, height at its end) from the lap line round."""
    pts = OUTLINES[t]
    n = len(pts)
    sides = [math.dist(pts[i][:2], pts[(i + 1) % n][:2]) for i in range(n)]
    turns = []
    for i in range(n):
        (ax, ay), (bx, by), (cx, cy) = pts[i - 1][:2], pts[i][:2], pts[(i + 1) % n][:2]
        # positive: clockwise on the map, a right-hand bend
        angle = math.degrees(math.atan2((bx - ax) * (cy - by) - (by - ay) * (cx - bx),
                                        (bx - ax) * (cx - bx) + (by - ay) * (cy - by)))
        curve = 12 * pts[i][2] * (-1 if angle > 0 else 1)
        turns.append((round(abs(angle) * 3200 / abs(curve)), curve))
    rest = LENGTHS[t] - sum(length for length, curve in turns)
    straights = [round(rest * side / sum(sides)) for side in sides]
    straights[0] += rest - sum(straights)
    segments = [(straights[0] - straights[0] // 2, 0)]
    for i in range(1, n + 1):
        segments += [turns[i % n], (straights[i] if i < n else straights[0] // 2, 0)]
    steep, waves = HILLS[t]
    rise = steep / 1000 * LENGTHS[t] / (2 * math.pi * waves)
    triples, at = [], 0
    for length, curve in segments:
        at += length
        triples.append((length, curve, round(rise * math.sin(2 * math.pi * waves * at / LENGTHS[t]))))
    return triples


def path(t, triples):
    """(lap position, x, y) along the road every 100 or so, closed and fitted into the minimap."""
    pts = OUTLINES[t]
    heading = math.atan2(pts[1][1] - pts[0][1], pts[1][0] - pts[0][0])
    x = y = 0.0
    at = 0
    points = []
    for length, curve, height in triples:
        steps = length // 100 + 1
        for k in range(steps):
            points.append((at + length * k / steps, x, y))
            heading -= math.radians(curve * length / steps / 3200)
            x += math.cos(heading) * length / steps
            y += math.sin(heading) * length / steps
        at += length
    points = [(u, px - x * u / at, py - y * u / at) for u, px, py in points]
    xs, ys = [p[1] for p in points], [p[2] for p in points]
    scale = min(56 / (max(xs) - min(xs)), 40 / (max(ys) - min(ys)))
    left, top = 32 - scale * (max(xs) + min(xs)) / 2, 24 - scale * (max(ys) + min(ys)) / 2
    return [(u, round(left + px * scale), round(top + py * scale)) for u, px, py in points]


# Roadside objects (kind, lateral offset) the long straights take in turn, and those of the grid.
EXTRAS = [(22, -560), (38, 420), (32, 520), (40, -420), (41, -520), (19, 3), (39, -420), (20, 1), (37, 0), (4, 0)]
BOARDS = [7, 8, 12, 35, 36]


def objects(t, triples, room):
    """A sign before each bend and a board on its outside, then extras mid-way along long straights."""
    corners, straights, at = [], [], 0
    for length, curve, height in triples:
        if curve:
            corners.append((at, curve))
        elif length >= 24000:
            straights.append(at + length // 2)
        at += length
    found = []
    for k, (start, curve) in enumerate(corners):
        out = 1 if curve > 0 else -1
        found += [(25 + k % 6, start - 3000, 430 * out), (BOARDS[(t + k) % 5], start + 1600, 380 * out)]
    for k, middle in enumerate(straights):
        found.append((EXTRAS[(t + k) % len(EXTRAS)][0], middle, EXTRAS[(t + k) % len(EXTRAS)][1]))
    return sorted(((kind, at % LENGTHS[t] // 16, offset) for kind, at, offset in found[:room]), key=lambda o: o[1])


def ints(values):
    return b"".join(struct.pack(">i", v) for v in values)


# M_BI: 4 the objects of the starting grid, 5 a track; then 8 values per track (120 each): the rivals'
# reference lap times (ms at 35 ms a frame, from the track's top speed), the default time-trial top 8 (ascending) and the best
# laps kept with them; then per track its road, objects and minimap path (bitmapSizesA/B/C).
bi = {4: ints([v for t in range(15) for o in [(BOARDS[t % 5], 130, -400), (32, 170, 500), (BOARDS[t % 5], 210, -400),
                                                (41, 250, 540), (4, 290, 0)] for v in o])}
bi[952] = ints([round(LENGTHS[t] * 35 / (CAPS[t] - 5 - 10 * rank)) for t in range(15) for rank in range(8)])
bi[1436] = ints([round(LENGTHS[t] * 35 / (CAPS[t] - 40 - 10 * rank)) for t in range(15) for rank in range(8)])
bi[1920] = bi[1436]
OFFSETS = sorted(table("bitmapSizesA") + table("bitmapSizesB") + table("bitmapSizesC")) + [12752 + 4 + 8 * 32]
MAPS = []
for t in range(15):
    triples = road(t)
    a, b, c = table("bitmapSizesA")[t], table("bitmapSizesB")[t], table("bitmapSizesC")[t]
    room = [(OFFSETS[OFFSETS.index(off) + 1] - off - 4) // 4 for off in (a, b, c)]
    points = path(t, triples)
    bi[a] = ints([v for triple in triples for v in triple])
    bi[b] = ints([v for o in objects(t, triples, room[1] // 3) for v in o])
    count = min(room[2] // 2, 32)
    bi[c] = ints([v for k in range(count) for v in points[k * len(points) // count][1:]])
    picture = canvas(64, 48)
    for u, x, y in points:
        picture[y][x] = 1
    MAPS.append(image(64, 48, picture))
spg("M_BI", OFFSETS[-1], bi)

# Palettes, M_BP: rival colours (index 0 see-through), the bike's shadow, road, roadside, signs, maps.
bp = {}
for off, rgb in zip(table("GEAR_RATIOS")[:4], [(40, 120, 220), (240, 200, 30), (40, 170, 70), (160, 60, 200)]):
    bp[off] = palette((0, 0, 0), rgb, (30, 30, 30), (235, 235, 235), clear=True)
bp[3989] = palette((0, 0, 0), (25, 25, 25), clear=True)
bp[7768] = palette((0, 0, 0), (235, 235, 235), (200, 30, 30), (60, 60, 60), clear=True)
bp[8565] = palette((40, 90, 40), (225, 225, 225))
road_offsets = table("TRACK_OFFSET")
for t in range(15):
    bp[road_offsets[5 * t + 2]] = palette((128, 128, 134), (114, 114, 120))
    bp[road_offsets[5 * t + 4]] = palette((92, 92, 100), (82, 82, 90))
# Roadside textures by COLOR_TABLE column: 0-1 kerbs and 2-5 lines (index 0 white, 1 red), 6-15 ground
# in pairs (light, dark); rows 7-13 are rows 0-6 in the storm. A row of one palette is all ground.
GROUNDS = {6424: (70, 150, 60), 6536: (170, 160, 120), 6648: (50, 120, 50), 6760: (150, 160, 80), 6872: (200, 180, 130),
           5080: (200, 170, 110), 5528: (80, 160, 70), 5752: (215, 215, 225), 5976: (40, 110, 60), 6200: (170, 90, 60)}
colour_rows = table("COLOR_TABLE")
for row in range(7):
    cells = colour_rows[16 * row:16 * row + 16]
    for column in range(16):
        if len(set(cells)) == 1 or column >= 6:
            rgb = [GROUNDS[cells[column]], tuple(v * 7 // 8 for v in GROUNDS[cells[column]])]
        else:
            rgb = [(235, 235, 235), (200, 30, 30)]
        bp[cells[column]] = palette(*rgb)
        bp[colour_rows[16 * (row + 7) + column]] = palette(*[tuple(v * 2 // 3 for v in c) for c in rgb])
spg("M_BP", 8642, bp)
# Rider colours, one palette for each rider (the first is also the default): see-through, suit, tyre
# and helmet.
spg("M_RP", 4840, dict((off, palette((0, 0, 0), colour(i + 1), (30, 30, 30), (235, 235, 235), clear=True))
                       for i, off in enumerate(sorted(set(table("spriteOffsets"))))))

BIKE_X = table("frameOffsetX")


def bike(frame, left, shadow=False):
    """A rider on a bike (tyre 2, suit 1, helmet 3) in an image drawn at x left, the tyre near x 88;
    frames 1-6 lean right, 7-12 left, 14-15 lie down, 16-20 wave; or the shadow under it (index 1)."""
    if frame in (14, 15):
        rows = canvas(36, 14)
        fill(rows, 2, 6, 34, 11, 1)
        fill(rows, 0, 9, 8, 14, 2)
        fill(rows, 28, 9, 36, 14, 2)
        fill(rows, 30, 2, 36, 8, 3)
        return image(36, 14, rows)
    lean = frame if frame <= 6 else (6 - frame if frame <= 12 else 0)
    shift = [lean * (33 - y) // 12 for y in range(34)]
    wheel = max(8 - min(shift[0], 0), 88 - left)
    w = wheel + 9 + max(shift[0], 0)
    if shadow:
        rows = canvas(w, 4)
        fill(rows, wheel - 8, 1, wheel + 8, 3, 1)
        fill(rows, wheel - 5, 0, wheel + 5, 4, 1)
        return image(w, 4, rows)
    rows = canvas(w, 34)
    for y in range(34):
        half, index = [(4, 3), (5, 1), (7, 1), (3, 2)][(y >= 7) + (y >= 15) + (y >= 26)]
        fill(rows, wheel - half + shift[y], y, wheel + half + shift[y], y + 1, index)
    fill(rows, wheel - 3 + shift[4], 3, wheel + 3 + shift[4], 5, 2)
    if frame >= 16:
        fill(rows, wheel + 5, frame % 2 * 4, wheel + 8, 12, 1)
    return image(w, 34, rows)


sign = canvas(32, 32)
fill(sign, 0, 2, 32, 20, 2)
fill(sign, 2, 4, 30, 18, 1)
for k in range(4):
    fill(sign, 4 + 7 * k, 6, 7 + 7 * k, 16, 2)
fill(sign, 14, 20, 18, 32, 3)
ground = {4: [[1] * 88] * 2, 80: None, 157: None, 234: [[1] * 88] * 2}
spg("M_MA", 8330, dict((off, MAPS[t]) for t, off in enumerate(table("ENGINE_CURVE"))))   # track pictures
spg("M_SD", 1606, dict((off, bike(f, BIKE_X[32 + f], True)) for f, off in enumerate(table("ROW_Y"))))  # shadows
spg("M_RD", 5797, {4: image(176, 2), 2844: image(176, 2, [[1] * 176] * 2)})   # road, light and dark
spg("M_OB", 5356, dict((off, image(32, 32, sign)) for off in set(table("TRACK_CURVE"))))   # roadside signs
spg("M_ED", 311, dict((off, image(88, 2, rows)) for off, rows in ground.items()))   # kerbs, lines, ground
spg("M_BK", 100907, dict((off, bike(i % 21, BIKE_X[32 * (i // 21) + i % 21] if i % 21 != 13 else 80))
                         for i, off in enumerate(table("DISTANCE_TABLE"))))   # bike and rider, 21 per class


def skyline(w, h, top, waves):
    """Rows of a layer: index 1 below a line wavy enough to wrap every 176, see-through above."""
    rows = canvas(w, h)
    for x in range(w):
        edge = top + sum(round(a * math.sin(2 * math.pi * k * x / 176)) for k, a in waves)
        fill(rows, x, edge, x + 1, h, 1)
    return rows


# Parallax layers: M_HF the near hills, drawn over M_HB's mountains. The one that does not wrap round
# the screen is wider than it: M_HF but on track 0 in the dry and rain, where M_HB does not wrap.
wide_far = set(table("TRACK_WIDTH")) - {7309}
spg("M_HF", 8389, dict((off, png(w, 24, (0, 0, 0), (60, 100, 60), rows=skyline(w, 24, 12, [(3, 3), (2, 11)]), clear=True))
                       for off in set(table("TRACK_WIDTH")) for w in [400 if off in wide_far else 176]))
spg("M_HB", 10709, dict((off, png(w, 40, (0, 0, 0), (110, 120, 150) if off != 4968 else (70, 75, 95),
                                  rows=skyline(w, 40, 18, [(8, 2), (5, 5)]), clear=True))
                        for off in set(table("TRACK_HEIGHT")) for w in [400 if off == 9168 else 176]))

# UI texts: 216 entries, index = the game's TEXT index; help and intro lines each end in "|".
# Entries 22-29 are replaced by the rider names at run time; unused entries stay empty.
EN = {
    1: "Yes", 2: "No", 3: "Done", 4: "Back", 5: "Exit", 6: "Select", 7: "Next", 8: "Menu",
    9: "Loading", 10: "Paused", 11: "Resume", 12: "Save the season?", 13: "Save the championship?",
    14: "Restart", 15: "Quit", 16: "Are you sure?", 17: "LAP", 18: "POS", 19: "TIME", 20: "BEST",
    21: "TIME LEFT", 30: "Results", 31: "Qualifying", 32: "Standings", 33: "Standings",
    34: "Final standings", 35: "Main menu", 36: "Grand Prix", 37: "Career", 38: "Options", 39: "Help",
    40: "Quick race", 41: "Championship", 42: "Time trial", 43: "Season", 45: "Laps", 46: "Music",
    47: "Credits",
    48: "Race against seven|riders.||Up: throttle|Down: brake|Left, right: lean|#: wave|Right key: pause|"
        "|Leave the track and|you slow down. Hit|a sign too fast and|you fall.|",
    50: "Quick race: one race|on a track you pick.|Time trial: ride alone|for a best lap.|"
        "Championship: nine|rounds, points and|bike upgrades.|",
    49: "Career: enter six|races on bigger|bikes. Entries cost|money, good results|pay prize money.|",
    52: "Enter six races on|bigger bikes. Each|entry costs money,|each good result|pays.|",
    53: "Start", 54: "Track", 55: "Rider", 56: "Best times", 57: "AI level",
    58: "Continue the championship?", 60: "Rider profile", 62: "Continue the season?", 63: "Start",
    64: "Name", 65: "Team name", 66: "Profile", 67: "Team", 68: "New season", 69: "Easy", 70: "Normal",
    71: "Hard", 72: "Expert", 73: "Upgrades", 74: "Earned", 75: "Left", 77: "Rider", 78: "Handling",
    79: "Brakes", 80: "Top speed", 81: "Throttle", 82: "Track", 83: "Weather", 85: "1", 86: "2",
    87: "3", 88: "4", 89: "Dry", 90: "Rain", 91: "Storm", 92: "Weather", 93: "AI level",
    133: "Best time", 134: "Laps", 136: "Name", 137: "Team name", 138: "Team", 139: "Your name",
    140: "Team name", 180: "Calendar", 196: "Locked", 197: "Next", 198: "Points", 199: "Done",
    201: "Round", 202: "Rank", 203: "Practice", 204: "Qualifying", 205: "Race", 206: "Race weekend",
    207: "Entry", 208: "Detail", 209: "Low", 210: "High", 211: "Money", 212: "Off", 213: "On",
    214: "Manual", 215: "Auto",
}
PROFILES_EN = [("Brave", "bold on the brakes|"), ("Smooth", "fast through bends|"),
               ("Steady", "keeps the bike up|"), ("Quick", "strong on straights|"),
               ("Calm", "saves the tyres|"), ("Sharp", "good in the rain|"),
               ("Tough", "never gives up|"), ("Young", "learns every lap|")]
FR = {
    1: "Oui", 2: "Non", 3: "OK", 4: "Retour", 5: "Sortir", 6: "Choisir", 7: "Suite", 8: "Menu",
    9: "Chargement", 10: "Pause", 11: "Reprendre", 12: "Sauver la saison ?",
    13: "Sauver le championnat ?", 14: "Recommencer", 15: "Quitter", 16: "Vraiment ?", 17: "TOUR",
    18: "POS", 19: "TEMPS", 20: "MEILLEUR", 21: "RESTE", 30: "Resultats", 31: "Qualifications",
    32: "Classement", 33: "Classement", 34: "Classement final", 35: "Menu", 36: "Grand Prix",
    37: "Carriere", 38: "Options", 39: "Aide", 40: "Course simple", 41: "Championnat",
    42: "Contre la montre", 43: "Saison", 45: "Tours", 46: "Musique", 47: "Credits",
    48: "Courez contre sept|pilotes.||Haut: gaz|Bas: frein|Gauche, droite:|pencher|#: saluer|"
        "Touche droite: pause||Hors piste vous|ralentissez. Un|panneau trop vite|et vous tombez.|",
    50: "Course simple: une|course au choix.|Contre la montre:|seul, meilleur tour.|"
        "Championnat: neuf|manches, points et|ameliorations.|",
    49: "Carriere: six|courses sur de plus|grosses motos. Les|inscriptions coutent,|"
        "les bons resultats|rapportent.|",
    52: "Six courses sur de|plus grosses motos.|Chaque inscription|coute, chaque bon|resultat rapporte.|",
    53: "Partir", 54: "Circuit", 55: "Pilote", 56: "Records", 57: "Niveau IA",
    58: "Continuer le championnat ?", 60: "Profil", 62: "Continuer la saison ?", 63: "Partir",
    64: "Nom", 65: "Equipe", 66: "Profil", 67: "Ecurie", 68: "Nouvelle saison", 69: "Facile",
    70: "Normal", 71: "Difficile", 72: "Expert", 73: "Reglages", 74: "Gagnes", 75: "Restants",
    77: "Pilote", 78: "Maniement", 79: "Freins", 80: "Vitesse", 81: "Gaz", 82: "Circuit", 83: "Temps",
    85: "1", 86: "2", 87: "3", 88: "4", 89: "Sec", 90: "Pluie", 91: "Orage", 92: "Temps",
    93: "Niveau IA", 133: "Record", 134: "Tours", 136: "Nom", 137: "Equipe", 138: "Ecurie",
    139: "Votre nom", 140: "Nom d'equipe", 180: "Calendrier", 196: "Ferme", 197: "Suivant",
    198: "Points", 199: "Fait", 201: "Manche", 202: "Rang", 203: "Essais", 204: "Qualifications",
    205: "Course", 206: "Week-end", 207: "Prix", 208: "Details", 209: "Peu", 210: "Tous",
    211: "Argent", 212: "Non", 213: "Oui", 214: "Manuel", 215: "Auto",
}
PROFILES_FR = [("Brave", "freine tard|"), ("Souple", "rapide en courbe|"), ("Stable", "tient la moto|"),
               ("Vif", "fort en ligne droite|"), ("Calme", "garde ses pneus|"), ("Fin", "bon sous la pluie|"),
               ("Dur", "ne lache rien|"), ("Jeune", "apprend vite|")]
IT = {
    1: "Si", 2: "No", 3: "Fatto", 4: "Indietro", 5: "Esci", 6: "Scegli", 7: "Avanti", 8: "Menu",
    9: "Caricamento", 10: "Pausa", 11: "Riprendi", 12: "Salvare la stagione?",
    13: "Salvare il campionato?", 14: "Ricomincia", 15: "Esci", 16: "Sei sicuro?", 17: "GIRO",
    18: "POS", 19: "TEMPO", 20: "MIGLIORE", 21: "RESTANTE", 30: "Risultati", 31: "Qualifiche",
    32: "Classifica", 33: "Classifica", 34: "Classifica finale", 35: "Menu", 36: "Gran Premio",
    37: "Carriera", 38: "Opzioni", 39: "Aiuto", 40: "Gara singola", 41: "Campionato",
    42: "Cronometro", 43: "Stagione", 45: "Giri", 46: "Musica", 47: "Crediti",
    48: "Corri contro sette|piloti.||Su: gas|Giu: freno|Sinistra, destra:|piega|#: saluta|"
        "Tasto destro: pausa||Fuori pista rallenti.|Un cartello troppo|veloce e cadi.|",
    50: "Gara singola: una|gara a scelta.|Cronometro: da solo|per il giro migliore.|"
        "Campionato: nove|gare, punti e|migliorie.|",
    49: "Carriera: sei gare|su moto piu grandi.|Le iscrizioni|costano, i buoni|risultati pagano.|",
    52: "Sei gare su moto|piu grandi. Ogni|iscrizione costa,|ogni buon risultato|paga.|",
    53: "Via", 54: "Pista", 55: "Pilota", 56: "Record", 57: "Livello IA",
    58: "Continuare il campionato?", 60: "Profilo", 62: "Continuare la stagione?", 63: "Via",
    64: "Nome", 65: "Squadra", 66: "Profilo", 67: "Team", 68: "Nuova stagione", 69: "Facile",
    70: "Normale", 71: "Difficile", 72: "Esperto", 73: "Migliorie", 74: "Vinti", 75: "Restanti",
    77: "Pilota", 78: "Guida", 79: "Freni", 80: "Velocita", 81: "Gas", 82: "Pista", 83: "Meteo",
    85: "1", 86: "2", 87: "3", 88: "4", 89: "Asciutto", 90: "Pioggia", 91: "Temporale", 92: "Meteo",
    93: "Livello IA", 133: "Record", 134: "Giri", 136: "Nome", 137: "Squadra", 138: "Team",
    139: "Il tuo nome", 140: "Nome squadra", 180: "Calendario", 196: "Chiuso", 197: "Prossima",
    198: "Punti", 199: "Fatta", 201: "Gara", 202: "Posto", 203: "Prove", 204: "Qualifiche",
    205: "Gara", 206: "Weekend", 207: "Costo", 208: "Dettagli", 209: "Pochi", 210: "Tutti",
    211: "Soldi", 212: "No", 213: "Si", 214: "Manuale", 215: "Auto",
}
PROFILES_IT = [("Audace", "frena tardi|"), ("Fluido", "veloce in curva|"), ("Stabile", "tiene la moto|"),
               ("Rapido", "forte sul dritto|"), ("Calmo", "salva le gomme|"), ("Fine", "bravo sul bagnato|"),
               ("Duro", "non molla mai|"), ("Giovane", "impara in fretta|")]
DE = {
    1: "Ja", 2: "Nein", 3: "Fertig", 4: "Zurueck", 5: "Ende", 6: "Waehlen", 7: "Weiter",
    8: "Menue", 9: "Laden", 10: "Pause", 11: "Weiter", 12: "Saison speichern?",
    13: "Meisterschaft speichern?", 14: "Neustart", 15: "Beenden", 16: "Sicher?", 17: "RUNDE",
    18: "POS", 19: "ZEIT", 20: "BESTE", 21: "RESTZEIT", 30: "Ergebnis", 31: "Qualifikation",
    32: "Wertung", 33: "Wertung", 34: "Endwertung", 35: "Hauptmenue", 36: "Grand Prix",
    37: "Karriere", 38: "Optionen", 39: "Hilfe", 40: "Schnelles Rennen", 41: "Meisterschaft",
    42: "Zeitfahren", 43: "Saison", 45: "Runden", 46: "Musik", 47: "Credits",
    48: "Fahre gegen sieben|Fahrer.||Oben: Gas|Unten: Bremse|Links, rechts:|neigen|#: winken|"
        "Rechte Taste: Pause||Neben der Strecke|wirst du langsam.|Zu schnell an ein|Schild und du|stuerzt.|",
    50: "Schnelles Rennen:|ein Rennen nach Wahl.|Zeitfahren: allein|zur besten Runde.|"
        "Meisterschaft: neun|Rennen, Punkte und|Verbesserungen.|",
    49: "Karriere: sechs|Rennen auf groesseren|Motorraedern. Starts|kosten Geld, gute|Ergebnisse zahlen.|",
    52: "Sechs Rennen auf|groesseren|Motorraedern. Jeder|Start kostet, jedes|gute Ergebnis zahlt.|",
    53: "Start", 54: "Strecke", 55: "Fahrer", 56: "Bestzeiten", 57: "KI-Stufe",
    58: "Meisterschaft fortsetzen?", 60: "Fahrerprofil", 62: "Saison fortsetzen?", 63: "Start",
    64: "Name", 65: "Teamname", 66: "Profil", 67: "Team", 68: "Neue Saison", 69: "Leicht",
    70: "Normal", 71: "Schwer", 72: "Profi", 73: "Tuning", 74: "Verdient", 75: "Uebrig",
    77: "Fahrer", 78: "Handling", 79: "Bremsen", 80: "Tempo", 81: "Gas", 82: "Strecke",
    83: "Wetter", 85: "1", 86: "2", 87: "3", 88: "4", 89: "Trocken", 90: "Regen", 91: "Gewitter",
    92: "Wetter", 93: "KI-Stufe", 133: "Bestzeit", 134: "Runden", 136: "Name", 137: "Teamname",
    138: "Team", 139: "Dein Name", 140: "Teamname", 180: "Kalender", 196: "Gesperrt",
    197: "Naechstes", 198: "Punkte", 199: "Erledigt", 201: "Runde", 202: "Platz", 203: "Training",
    204: "Qualifikation", 205: "Rennen", 206: "Rennwochenende", 207: "Startgeld", 208: "Details",
    209: "Wenig", 210: "Alle", 211: "Geld", 212: "Aus", 213: "An", 214: "Manuell", 215: "Auto",
}
PROFILES_DE = [("Mutig", "bremst spaet|"), ("Rund", "schnell in Kurven|"), ("Ruhig", "haelt das Motorrad|"),
               ("Flink", "stark auf Geraden|"), ("Kuehl", "schont die Reifen|"), ("Fein", "gut im Regen|"),
               ("Hart", "gibt nie auf|"), ("Jung", "lernt schnell|")]
ES = {
    1: "Si", 2: "No", 3: "Hecho", 4: "Volver", 5: "Salir", 6: "Elegir", 7: "Seguir", 8: "Menu",
    9: "Cargando", 10: "Pausa", 11: "Seguir", 12: "Guardar la temporada?",
    13: "Guardar el campeonato?", 14: "Reiniciar", 15: "Salir", 16: "Seguro?", 17: "VUELTA",
    18: "POS", 19: "TIEMPO", 20: "MEJOR", 21: "QUEDA", 30: "Resultados", 31: "Clasificacion",
    32: "General", 33: "General", 34: "General final", 35: "Menu", 36: "Gran Premio",
    37: "Carrera pro", 38: "Opciones", 39: "Ayuda", 40: "Carrera rapida", 41: "Campeonato",
    42: "Contrarreloj", 43: "Temporada", 45: "Vueltas", 46: "Musica", 47: "Creditos",
    48: "Corre contra siete|pilotos.||Arriba: gas|Abajo: freno|Izquierda, derecha:|inclinar|#: saludar|"
        "Tecla derecha: pausa||Fuera de la pista|frenas. Un cartel|demasiado rapido y|te caes.|",
    50: "Carrera rapida: una|carrera a elegir.|Contrarreloj: solo|por la mejor vuelta.|"
        "Campeonato: nueve|carreras, puntos y|mejoras.|",
    49: "Carrera pro: seis|carreras en motos|mas grandes. Las|inscripciones|cuestan, los buenos|"
        "resultados pagan.|",
    52: "Seis carreras en|motos mas grandes.|Cada inscripcion|cuesta, cada buen|resultado paga.|",
    53: "Salir", 54: "Circuito", 55: "Piloto", 56: "Records", 57: "Nivel IA",
    58: "Seguir el campeonato?", 60: "Perfil", 62: "Seguir la temporada?", 63: "Salir",
    64: "Nombre", 65: "Equipo", 66: "Perfil", 67: "Escuderia", 68: "Nueva temporada", 69: "Facil",
    70: "Normal", 71: "Dificil", 72: "Experto", 73: "Mejoras", 74: "Ganados", 75: "Quedan",
    77: "Piloto", 78: "Manejo", 79: "Frenos", 80: "Velocidad", 81: "Gas", 82: "Circuito",
    83: "Tiempo", 85: "1", 86: "2", 87: "3", 88: "4", 89: "Seco", 90: "Lluvia", 91: "Tormenta",
    92: "Tiempo", 93: "Nivel IA", 133: "Record", 134: "Vueltas", 136: "Nombre", 137: "Equipo",
    138: "Escuderia", 139: "Tu nombre", 140: "Equipo", 180: "Calendario", 196: "Cerrada",
    197: "Proxima", 198: "Puntos", 199: "Hecha", 201: "Prueba", 202: "Puesto", 203: "Libres",
    204: "Clasificacion", 205: "Carrera", 206: "Fin de semana", 207: "Precio", 208: "Detalle",
    209: "Poco", 210: "Todo", 211: "Dinero", 212: "No", 213: "Si", 214: "Manual", 215: "Auto",
}
PROFILES_ES = [("Valiente", "frena tarde|"), ("Suave", "rapido en curva|"), ("Firme", "sujeta la moto|"),
               ("Veloz", "fuerte en recta|"), ("Tranquilo", "cuida las ruedas|"), ("Fino", "bueno con lluvia|"),
               ("Duro", "nunca se rinde|"), ("Joven", "aprende rapido|")]
# Track and country names, the same in every language (tracks 0-8 Grand Prix, 9-14 career).
TRACKS = ["Bay Ring", "North Hills", "Lake Park", "Red Valley", "Stone Bend", "Sun Coast", "River Loop",
          "Pine Ridge", "Old Harbour", "Dune Road", "Cliff Way", "Mill Lane", "Salt Flats", "Port Run",
          "High Pass"]
COUNTRIES = ["Avalon", "Borea", "Castria", "Dalmar", "Estova", "Fennia", "Galdor", "Helvar", "Istrea"]
LANGUAGES = [("en", EN, PROFILES_EN, "Profile"), ("fr", FR, PROFILES_FR, "Profil"),
             ("it", IT, PROFILES_IT, "Profilo"), ("de", DE, PROFILES_DE, "Profil"),
             ("es", ES, PROFILES_ES, "Perfil")]

for code, words, profiles, profile in LANGUAGES:
    texts = [""] * 216
    for i, text in words.items():
        texts[i] = text
    for i in range(8):
        texts[22 + i] = "%s %d" % (words[55], i + 1)
        texts[94 + i] = "T%d" % (i + 1)
        texts[141 + 3 * i] = profile + ":"
        texts[142 + 3 * i] = profiles[i][0]
        texts[143 + 3 * i] = profiles[i][1]
    for i, track in enumerate(TRACKS):
        texts[102 + i] = track
        texts[181 + i] = "%s %d: %s" % (words[201], (i if i < 9 else i - 9) + 1, track)
    texts[117:126] = COUNTRIES
    write("cUItext_%s.bin" % code, b"".join(struct.pack("<H", len(t)) + t.encode("ascii") for t in texts))
