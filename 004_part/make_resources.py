# Writes the game's placeholder resources into src/main/resources: flat-colour PNGs, silent MIDI,
# the piece set /game.dat, the levels /map_N.dat + /map_info_N.dat and the English text pages,
# in the formats LevelLoader and Localization read (big-endian, strings as writeUTF).
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    rows = (b"\0" + bytes(rgb) * w) * h
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# --- art and sound ---
png("LOGO.png", 64, 32, (0, 140, 200))
png("title.png", 128, 160, (20, 60, 120))
png("image_font.png", 480, 7, (230, 230, 230))
png("hud_mole.png", 24, 24, (120, 80, 40))
png("brunnen_mini.png", 22, 22, (90, 90, 160))
for name, w, h, rgb in [("alice", 12, 14, (230, 80, 120)), ("alice_reli", 12, 14, (90, 60, 70)),
                        ("fork", 12, 14, (200, 200, 60)), ("main", 8, 8, (60, 40, 30)),
                        ("side_left", 4, 8, (80, 50, 30)), ("side_right", 4, 8, (80, 50, 30)),
                        ("top", 8, 4, (100, 70, 40)), ("top_top", 8, 4, (100, 70, 40)),
                        ("mole_bubble", 20, 10, (240, 240, 240)), ("edge_topleft", 4, 4, (110, 80, 50)),
                        ("edge_topright", 4, 4, (110, 80, 50)), ("edge_bottomleft", 4, 4, (110, 80, 50)),
                        ("edge_bottomright", 4, 4, (110, 80, 50))]:
    png("hud_" + name + ".png", w, h, rgb)
png("STOP.dat", 24, 24, (220, 30, 30))
for n in range(5):
    png("ingame_background_%d.png" % n, 32, 32, (10 + 12 * n, 20, 40 - 5 * n))
midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
for name in ["title_short", "title_long", "tanken", "krug", "kruggegner", "level_finished",
             "level_start", "mistgabel", "sterben", "toeten"]:
    write(name + ".mid", midi)

# --- pieces: id -> (type, layer, solid, frames, band height, colour, looping, value, item kind) ---
# type 1 = walker (frames per facing), 2 = animated block, 3 = single-sprite block.
SPECIALS = [6, 9, 14, 18, 21]
PIECES = {
    0: (3, 0, 0, 1, 12, (250, 220, 0), 0, 0, 0),       # star
    1: (3, 12, 1, 1, 24, (60, 160, 60), 0, 0, 0),      # floor
    2: (2, 0, 0, 2, 12, (0, 220, 220), 1, 5, 1),       # jug: charge and points
    3: (3, 0, 0, 1, 12, (250, 140, 0), 0, 3, 2),       # fork
    4: (3, 6, 1, 1, 18, (140, 90, 40), 0, 0, 0),       # raft (moves)
    5: (3, 12, 1, 1, 24, (130, 130, 130), 0, 0, 0),    # rock
    7: (1, 18, 1, 1, 24, (150, 20, 20), 0, 0, 0),      # enemy
    8: (3, 12, 1, 1, 24, (40, 120, 40), 0, 0, 0),      # floor, second shade
    10: (3, 12, 1, 1, 24, (200, 180, 110), 0, 0, 0),   # sand
    11: (3, 12, 1, 1, 24, (170, 150, 90), 0, 0, 0),    # sand, second shade
    12: (3, 24, 1, 1, 36, (90, 100, 130), 0, 0, 0),    # tall block
    13: (2, 6, 0, 2, 18, (30, 60, 220), 1, 0, 0),      # water
    19: (1, 18, 1, 2, 24, (110, 40, 140), 0, 0, 0),    # mole (enemy)
    20: (1, 18, 1, 4, 24, (240, 90, 150), 0, 0, 0),    # hero
}
for n, s in enumerate(SPECIALS):
    PIECES[s] = (2, 12, 1, 5, 24, (200, 60 + 40 * n, 200), 1, 0, 0)
IDS = sorted(PIECES)

sprites, sets, images, first = [], [], b"", {}
for pid in IDS:
    t, layer, solid, frames, band, rgb = PIECES[pid][:6]
    png("pic%d.png" % len(first), 24, band, rgb)
    count = frames * 4 if t == 1 else frames
    first[pid] = len(sprites) + 1
    images += bytes([count]) + struct.pack(">bhh", pid, 0, band) * count
    sprites += [pid] * count
    if t != 3:
        sets.append(pid)
dat = bytes([len(IDS), len(sprites)]) + images + bytes([len(sets)])
for pid in sets:
    t, n = PIECES[pid][0], (PIECES[pid][3] * 4 if PIECES[pid][0] == 1 else PIECES[pid][3])
    dat += bytes([n, 1, 1 if t == 1 else 2]) + bytes(range(first[pid], first[pid] + n))
dat += bytes([22])
for pid in range(22):
    if pid not in PIECES:
        dat += bytes(5)
        continue
    t, layer, solid, frames, band, rgb, loop, value, kind = PIECES[pid]
    dat += bytes([t, sets.index(pid) + 1 if t != 3 else first[pid], layer, solid, 0])
    if t != 1:
        dat += bytes([loop, 0]) + struct.pack(">hbbbb", value, kind, 0, 0, 0)
write("game.dat", dat)

# --- levels: rows of cells split by spaces, each cell its pieces bottom first ('.' = empty) ---
# f floor, g sand, w water, b rock, T tall block, x special, s star, j jug, k fork, r raft,
# H hero, m mole, e enemy; a digit after a walker is its facing (1 up, 2 right, 3 down, 4 left);
# '!' marks a stop cell, '?' a hidden cell. Rafts: (row, col): (path, start index, direction, loops).
CODES = {"w": 13, "b": 5, "T": 12, "s": 0, "j": 2, "k": 3, "r": 4, "H": 20, "m": 19, "e": 7}
R = ([(0, 1)], 0, 1, 0)
LEVELS = [
    (["fH f fj f", "f . f f", "f f f fs", "f fm4 f f"], {}),
    (["fH f f f fj", ". . . . f", "fs f fj f f", "f . . . .", "f f fs . ."], {}),
    (["fH f fb fbs", "fT f fj fb", "f fb fT f", "fs f f f"], {}),
    (["fH f w f", "f w w fs", "f f f f", "w w f fj"], {}),
    (["fH fk f fm3 f", "f . . f .", "f fj f f f", ". . . . f", "fs f f f f"], {}),
    (["gH g g . gs", "g . g . g", "gj g ge2 g g", "g . g . g", "gs g g g gj"], {}),
    (["fH f w fb fbs", "f fb w fb f", "fj fb w f f", "f f f f w", "w w fs f fj"], {}),
    (["fH f f f f f", ". . . . . f", "fs f x f f f", "f . . . . .", "f f f f f fs", "w w w w w w"], {}),
    (["fH f f f f", "f . fm3 . f", "fs f f f fs", "f . fe1 . f", "fj f f f f"], {}),
    (["fH fb fT fTb fTb", "f . . . fTs", "fj f f f fbj", "f . . . f", "fs f f f f"], {}),
    (["fH w f f f", "f w f w f", "f w x w f", "fs f f w fs", "w w w w f"], {}),
    (["fH f w w fs", "f f wr w f", "fj f w w f", "f f w w f", "f f w w f"], {(1, 2): R}),
    (["fH f w w f", "f fj wr w fm3", "fj f w w f", "f f w w f", "fs f w w fs"],
     {(1, 2): ([(0, 1), (1, 0), (1, 0)], 0, 1, 0)}),
    (["fH f f f f fj", "w w w w w f", "fs f x f f f", "f w w w w w", "f f f fj f x", "w w w w w fs"], {}),
    (["fH wr fs wr fs", "f w f w f", "f w f w f", "f w f w f", "f w f w f"],
     {(0, 1): ([(1, 0), (1, 0)], 0, 1, 0), (0, 3): ([(-1, 0), (-1, 0)], 2, -1, 0)}),
    (["fH fk f f f", "f . fm3 . f", "f f f f f", "f . fm1 . f", "fs f f fk fs"], {}),
    (["fH fb fT w fs", "f w fTb w f", "fj w fb w f", "f w f f f", "f f f w fj"], {}),
    (["fH f f f f", "f . x . f", "fj f fe2 f fs", "f . f . f", "fs f f f x"], {}),
    (["fH fb w w fbs", "f fb wr w fb", "f fj w w f", "f f w w f", "fs f w w f"], {(1, 2): R}),
    (["fH f? f? fs", "f . . f?", "f . . f?", "fs f? f? f"], {}),
    (["fH f? f? f? f", ". . . . f?", "fs f fj fm4 f", "f? . . . .", "x f? f? f? fs"], {}),
    (["fH f! f fs", "f . . f", "f! f f f!", "fs . . f"], {}),
    (["fH f f! f f", "f . f . f", "fs f fe2 f f!", "f . f . f", "f f! f f fs"], {}),
    (["fH fk w w f", "fj f wr w fm3", "x f w w f", "f f w w f", "fs f w w fs"],
     {(1, 2): ([(0, 1), (1, 0), (0, -1), (-1, 0)], 0, 1, 1)}),
    (["fH f fb fbj fb fbs", "f . . . . fb", "fk f! f f? f? f", "w w wr w w f", "fs f f f x f", "f fm2 f . . f"],
     {(3, 2): ([(0, 1), (0, 1)], 0, 1, 0)}),
]

for n, (rows, rafts) in enumerate(LEVELS, 1):
    rows = [row.split() for row in rows]
    cells, used, hero, ents, stops, faces, hidden, depth = b"", {20}, None, [], [], [], [], {}
    for r, row in enumerate(rows):
        for c, cell in enumerate(row):
            ids = []
            for ch in cell:
                if ch.isdigit():
                    faces.append((r, c, int(ch)))
                elif ch in "!?":
                    (stops if ch == "!" else hidden).append((r, c))
                elif ch in "fgx":
                    ids.append({"f": (8, 1), "g": (11, 10), "x": (SPECIALS[n % 5],) * 2}[ch][(r + c) % 2])
                elif ch != ".":
                    ids.append(CODES[ch])
                    depth[ch, r, c] = len(ids) - 1
                    ents += [(r, c, len(ids) - 1)] if ch in "me" else []
            used.update(ids)
            cells += bytes([len(ids)] + ids)
            hero = (r, c, depth["H", r, c]) if ("H", r, c) in depth else hero
    data = bytes([len(rows)]) + struct.pack(">hi", 0, 0) + cells + bytes(hero)
    for group in (ents, stops, faces, hidden):
        data += bytes([len(group)]) + b"".join(bytes(g) for g in group)
    data += bytes([len(rafts)])
    for (r, c), (path, index, direction, loops) in sorted(rafts.items()):
        data += struct.pack(">bbbbbbbbb", r, c, depth["r", r, c], 0, 0, loops, index, direction, len(path))
        data += b"".join(struct.pack(">bb", *p) for p in path)
    write("map_%d.dat" % n, data)
    write("map_info_%d.dat" % n, bytes([len(used)] + sorted(used)))

# --- text: page key -> (strings, index table); every page is listed in /export_EN.dat ---
PAGES = {
    "TEXT_Lang": ({"SYL": "Choose your", "SYL2": "language", "SLR": "Left/right", "SLR2": "to change",
                   "SOK": "OK", "QUIT": "Quit", "L_EN": "English"}, []),
    "TEXT_Other": ({}, []),
    "TEXT_Perm": ({}, []),
    "TEXT_Game": ({"REC": "Best", "PAU": "Pause", "LV": "Level", "GO": "go!", "BON": "Bonus", "BON1": "Bonus",
                   "SC": "Well done", "PT": "Score", "MOV": "Moves", "LOAD": "Loading", "PSB": "Please wait...",
                   "AMM": "Fork", "GVR": "Game over", "YSC": "Your score", "NRC": "New best!", "GAR": "Area",
                   "GAR1": "Meadow", "GAR2": "Pond", "GAR3": "Hills", "GAR4": "Woods", "GAR5": "Marsh",
                   "GAR6": "Cave", "GAR7": "Garden", "E1": "Well done!", "E2": "Every star", "E3": "is found",
                   "E4": "and the pond", "E5": "is full again.", "E6": "The end",
                   "UT1": "1 3 7 9: walk", "UT11": "or the arrows", "UT2": "#: go on at stop",
                   "UT3": "Take all stars", "HELP": "help"}, []),
    "TEXT_Menu": ({"MM1": "Play", "MM2": "Options", "MM3": "Help", "MM4": "Credits", "MM5": "Exit",
                   "SM1": "low", "SM2": "mid", "SM3": "high", "SMM1": "effects", "SMM2": "music",
                   "SM4": "off", "CM1": "A", "CM2": "B", "DM1": "easy", "DM2": "normal", "DM3": "hard",
                   "OM1": "Volume:", "OM2": "Keys:", "OM3": "Skill:", "OM4": "Lang:", "OM5": "Sound:",
                   "P1": "Back", "IM1": "Resume", "IM3": "Quit", "PM1": "New game", "PM2": "Level",
                   "CTE2": "At next start"}, []),
    "TEXT_Msg1": ({"MSG1": "Take the star", "MSG2": "to end the", "MSG3": "level. A step", "MSG4": "costs water,",
                   "MSG5": "jugs give more."}, []),
    "TEXT_Msg2": ({"MSG1": "The blue bar", "MSG2": "is your water.", "MSG3": "With none left", "MSG4": "you faint, so",
                   "MSG5": "take the jugs."}, []),
    "TEXT_Msg5": ({"MSG1": "Moles bite!", "MSG2": "With a fork", "MSG3": "you beat them", "MSG4": "for a short",
                   "MSG5": "while."}, []),
    "TEXT_Msg12": ({"MSG1": "Rafts cross", "MSG2": "the water.", "MSG3": "Step on when", "MSG4": "one stops by",
                    "MSG5": "the bank."}, []),
    "TEXT_Msg20": ({"MSG1": "Some ground", "MSG2": "is hidden.", "MSG3": "It shows once", "MSG4": "you stand on",
                    "MSG5": "it."}, []),
    "TEXT_Msg22": ({"MSG1": "A stop cell", "MSG2": "halts you.", "MSG3": "Press # to", "MSG4": "walk on.",
                    "MSG5": ""}, []),
    # the help picture moves on to the next piece of GameCanvas.stages at each index
    "TEXT_Help": (dict(("H%d" % i, t) for i, t in enumerate([
        "This is you.", "1 3 7 9 or", "the arrows", "walk.", "Take every", "star to end", "a level.", "Ground holds",
        "you; a step", "costs water.", "Wells fill", "it up.", "Moles bite.", "Beetles too.", "Ground comes",
        "in shades,", "climb one", "block at most,", "sand holds", "you too.", "Tall blocks", "stop you.",
        "Water sinks", "you."])), [4, 7, 10, 12, 13, 14, 16, 18, 19, 20, 22]),
    "TEXT_Credits": ({"CTIT": "Credits", "CCOP": "(c) the team", "CCOD": "Code", "CCOD1": "the team",
                      "CCOD2": "and helpers", "CGRA": "Art", "CGRA1": "placeholders", "CSOU": "Sound",
                      "CSOU1": "silent", "CTT": "Tested by", "CTT1": "tester 1", "CTT2": "tester 2",
                      "CTT3": "tester 3", "CTT4": "tester 4", "CTT5": "tester 5", "CTT6": "tester 6",
                      "CTT7": "tester 7", "CTT8": "tester 8", "CENG": "Runs on", "CENG1": "MIDP 2.0",
                      "CWWW": "no web site"}, []),
}
for code in ["EN"]:
    index = utf(code) + struct.pack(">i", len(PAGES))
    for key, (strings, table) in PAGES.items():
        index += utf(key) + bytes([len(table)])
        write("export.dat_%s_%s.dat" % (key, code), struct.pack(">i", len(strings))
              + b"".join(utf(k) for k in strings) + b"".join(utf(v) for v in strings.values())
              + b"".join(struct.pack(">i", t) for t in table))
    write("export_%s.dat" % code, index)
write("export.dat.lang", bytes([1]) + utf("EN"))
