#!/usr/bin/env python3
"""Writes the placeholder data and art of 002_part into src/main/resources.

Everything here is made up for this game's code: flat-colour pictures, block glyphs, short
English labels encoded as glyph codes, and race tables that satisfy the rules the code relies on
(see ../shared/notes/002_part.md, sections 4 and 5). Run: python3 002_part/tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def signed(values):
    return bytes(v & 0xFF for v in values)


def flat(rows):
    return [v for row in rows for v in (flat(row) if isinstance(row, list) else [row])]


# ---------------------------------------------------------------------------------------------
# PNG: indexed, 8 bits a pixel, no ancillary chunks but tRNS. "Pieces" cut it into the 33-byte
# header (signature + IHDR), the palette (PLTE [+ tRNS]) and the trailer (IDAT + IEND).

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png_parts(pixels, colours, transparent=False):
    h, w = len(pixels), len(pixels[0])
    header = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    palette = chunk(b'PLTE', b''.join(bytes(c) for c in colours))
    if transparent:
        palette += chunk(b'tRNS', b'\x00')
    raw = b''.join(b'\x00' + bytes(row) for row in pixels)
    trailer = chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    return header, palette, trailer


def block(w, h, index=0):
    return [[index] * w for _ in range(h)]


def png(path, w, h, colour):
    write(path, b''.join(png_parts(block(w, h), [colour])))


def pieces(head, trail, w, h, index=0):
    """Header and trailer of a w x h picture all in palette entry `index`."""
    header, _, trailer = png_parts(block(w, h, index), [(0, 0, 0)] * (index + 1))
    write(head, header)
    write(trail, trailer)


def palette(path, colours, transparent=False):
    write(path, png_parts(block(1, 1), colours, transparent)[1])


SILENT_MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'

# ---------------------------------------------------------------------------------------------
# Glyph codes: digits 0..9 are glyphs 0..9, the name letters A..Z are 22..47, 21 is the blank
# (its metrics entry carries the line height, so it draws nothing) and 20 the name cursor.
PUNCT = {'.': 10, ',': 11, ':': 12, '!': 13, '?': 14, '-': 15, '>': 16, '<': 17, "'": 18, '/': 19,
         '_': 20, ' ': 21, '(': 48, ')': 49, '+': 50, '#': 51}


def code(ch):
    if ch.isdigit():
        return int(ch)
    if 'A' <= ch <= 'Z':
        return 22 + ord(ch) - ord('A')
    return PUNCT[ch]


def text(s, n):
    assert len(s) <= n, (s, n)
    return [code(c) for c in s.ljust(n)]


def lines(texts, sizes):
    assert len(texts) == len(sizes), (texts, sizes)
    return [text(t, n) for t, n in zip(texts, sizes)]


# ---------------------------------------------------------------------------------------------
# Fonts (/Data/Font): slot name, strips, line height, letter width. Every glyph is a solid block
# one column narrower than its advance; a strip is a column of glyph cells on a clear background.
FONT = '/Data/Font/'
FONTS = [('F_H10', 4, 10, 6), ('F_H10_B', 4, 10, 7), ('ZIF_RU_H15', 2, 15, 9), ('ZIF_SYS_H9', 1, 9, 6)]
PALETTES = {1: (20, 24, 70), 2: (255, 255, 255), 3: (255, 210, 0)}


def glyph_width(g, letter):
    if g == 21:
        return letter - 2
    return letter if g < 10 or g >= 22 and g < 48 else max(3, letter // 2)


def make_fonts():
    for n, colour in PALETTES.items():
        palette(FONT + 'Pal_%d.dat' % n, [(0, 0, 0), colour], True)
    for name, strips, height, letter in FONTS:
        cells = min(52, strips * (128 // height + 1))
        per_strip = -(-cells // strips)
        metrics, columns = [], [[] for _ in range(strips)]
        for g in range(52):
            cell = g % cells
            strip, top = cell // per_strip, (cell % per_strip) * height
            width = glyph_width(g, letter)
            metrics += [strip << 5 | width, height if g == 21 else -top]
            if g < cells:
                columns[strip].append(width)
        write(FONT + name + '.dis', signed(metrics))
        for s, widths in enumerate(columns):
            w = max(widths)
            rows = []
            for width in widths:
                rows.append([0] * w)
                rows += [[1] * (width - 1) + [0] * (w - width + 1) for _ in range(height - 2)]
                rows.append([0] * w)
            header, _, trailer = png_parts(rows, [(0, 0, 0), (0, 0, 0)], True)
            write(FONT + '%s_%d_0.dat' % (name, s), header)
            write(FONT + '%s_%d_1.dat' % (name, s), trailer)


# ---------------------------------------------------------------------------------------------
# Save defaults (/reset.dat, 401 bytes): sound on, easy, level 0, a name, record times 9:99.9.

def make_reset():
    data = [0] * 401
    data[1] = 1
    data[3:15] = text('PLAYER', 12)
    for mode in range(3):
        for level in range(7):
            at = 23 + 126 * mode + 18 * level
            data[at:at + 12] = text('', 12)
            data[at + 14:at + 18] = [9, 9, 9, 9]
    write('/reset.dat', signed(data))


# ---------------------------------------------------------------------------------------------
# Menu (/Data/Menue)
MENU = '/Data/Menue/'
COLOURS = [(200, 40, 40), (40, 80, 200), (40, 160, 60), (230, 200, 40), (240, 240, 240)]
COLOUR_NAMES = ['RED', 'BLUE', 'GREEN', 'YELLOW', 'WHITE']
LEVEL_COLOURS = [(120, 60, 20), (150, 90, 30), (180, 120, 40), (60, 60, 140), (80, 80, 170), (100, 100, 200), (150, 40, 120)]


def make_menu_data():
    frames = [[40, 40, 0, 0, 0, 0, 0]] * 5 + [[30, 26, 0, 0, 0, 0, 1]]
    status = [[88, 40, 0, 0, level % 4] for level in range(7)]
    cost = [[80, 40, 0, 0, level % 3] for level in range(6)]
    write(MENU + 'men_dat_k700.dat', shorts(flat([frames, frames, status, cost])))


def make_menu_text():
    story = [
        [[' ', ' ', 'DRIVER A', 'NEW IN', 'TOWN'], [' ', ' ', 'DRIVER A', 'WANTS', 'TO WIN IT'],
         [' ', ' ', 'DRIVER A', 'CHASES', 'THE RIVALS']],
        [[' ', ' ', 'DRIVER B', 'IS BACK', 'WITH A NEW'], [' ', ' ', 'DRIVER B', 'FASTER', 'AND BOLDER'],
         [' ', ' ', 'DRIVER B', 'CHASES THE', 'TOP RIVAL']]]
    story_sizes = [[[1, 1, 8, 8, 6], [1, 1, 8, 7, 12], [1, 1, 8, 6, 11]],
                   [[1, 1, 8, 7, 12], [1, 1, 8, 6, 11], [1, 1, 8, 10, 9]]]
    help_pages = [
        (['HELP 1/7', 'CHASE THE', 'RIVAL CAR', 'AND CROSS', 'THE', 'LINE FIRST'], [11, 11, 11, 11, 7, 11]),
        (['2/7', '4 6 STEER', 'THE CAR', '8 BRAKES', 'SPEED BUILDS', 'BY ITSELF'], [4, 9, 10, 13, 15, 13]),
        (['HELP 3/7', 'AT FORK', 'DRIVE', 'ON THE', 'SIDE'], [12, 7, 5, 6, 4]),
        (['HELP 4/7', 'OF THE', 'CAR', 'AHEAD', 'OR LOSE IT', 'FOREVER'], [10, 6, 3, 5, 10, 7]),
        (['5/7', 'EACH KNOCK', 'COSTS', 'ONE HIT OF', 'YOUR', 'STOCK'], [5, 11, 6, 11, 6, 11]),
        (['6/7', 'OFF ROAD', 'SLOWS', 'YOU DOWN', 'THE CLOCK STOPS', 'AT 7 MINUTES'], [6, 10, 8, 13, 15, 13]),
        (['HELP 7/7', '# PAUSES', 'THE RACE', '5 GOES', 'ON OR', 'QUITS'], [13, 12, 9, 8, 10, 10])]
    briefings = [
        ([' ', 'RIVAL 1', 'A SLOW', 'CATCH HIM', 'BEFORE THE', 'LINE'], [1, 9, 7, 12, 10, 7]),
        ([' ', 'R2', 'A QUICK ONE', 'WATCH THE', 'FORKS', 'AHEAD'], [1, 3, 12, 14, 8, 7]),
        ([' ', 'RIVAL 3', 'KNOWS EVERY', 'SHORT CUT', 'KEEP NEAR', 'TO HIM'], [1, 8, 12, 11, 9, 7]),
        ([' ', 'RIVAL 4', 'NEW CAR', 'NEW', 'RIVAL'], [1, 11, 7, 7, 7]),
        ([' ', 'RIVAL 5', 'DRIVES', 'HARD', 'AND', 'SHOVES'], [1, 7, 9, 5, 4, 9]),
        ([' ', ' ', 'THE', 'R6', 'IS FAST'], [1, 1, 3, 2, 9]),
        ([' ', 'THE TOP', 'RIVAL WAITS', 'FOR YOU', 'ON THE', 'LONGEST TRACK'], [1, 7, 16, 10, 6, 17])]
    outcomes = [
        (['TOO SLOW', 'THE', 'RIVAL GOT', 'THERE', 'FIRST', 'TRY AGAIN'], [9, 8, 9, 9, 5, 10]),
        (['TIME IS UP', 'THE RACE', 'TOOK MORE', 'THAN 7 MIN.', ' '], [10, 9, 11, 12, 4]),
        (['YOUR CAR', 'IS', 'WRECKED', 'NO HITS LEFT', ' ', 'TRY AGAIN'], [9, 8, 15, 16, 7, 12]),
        (['YOU LOST', 'THE', 'RIVAL', 'AT THE FORK', ' ', 'TRY AGAIN', ' '], [9, 8, 6, 11, 6, 12, 4]),
        (['WON', 'NEW RECORD!', 'THE TIME', 'IS SAVED', ' ', ' '], [4, 13, 8, 10, 6, 10]),
        (['YOU WON', 'THE RACE', 'NO RECORD', 'THIS TIME', ' ', ' '], [11, 11, 10, 9, 7, 13]),
        (['CLOSE!', 'THE TOP RIVAL', 'WAS', 'FASTER', 'TRY AGAIN', ' ', ' '], [7, 14, 8, 10, 12, 8, 9]),
        (['YOU BEAT', 'THE TOP', 'RIVAL', 'YOU ARE', 'THE BEST', 'DRIVER'], [10, 8, 10, 7, 11, 11]),
        ([' ', 'THANK YOU', 'FOR PLAYING', ' ', ' '], [1, 11, 12, 7, 12]),
        ([' '], [1])]
    wins = [
        ([' ', 'RIVAL 1 IS', 'BEATEN', 'NEXT ONE', 'IS', 'QUICKER'], [1, 11, 8, 10, 6, 11]),
        ([' ', 'RIVAL 2 IS', 'BEATEN', 'A NEW RANK', 'IS YOURS'], [1, 11, 12, 15, 14]),
        (['WELL', 'RIVAL 3 IS', 'BEATEN', 'NOW FOR THE', 'NEXT'], [6, 10, 8, 13, 9]),
        ([' ', ' ', ' ', 'DRIVER B TAKES', 'OVER', 'NOW'], [1, 1, 1, 14, 5, 7]),
        (['RIVAL 5', 'IS BEATEN', 'ONLY', 'TWO LEFT', ' ', ' '], [11, 14, 8, 9, 12, 11]),
        ([' ', 'RIVAL 6 IS', 'BEATEN', 'THE TOP ONE', 'IS NEXT', ' '], [1, 11, 6, 12, 10, 11])]
    screens = [
        (['CHASE RACE', 'PICK WITH', '4 AND 6', '5 SELECTS', ' '], [11, 11, 10, 10, 12]),
        ([' ', ' ', 'BYE!', 'SEE YOU SOON'], [1, 1, 4, 13]),
        (['NEW', 'GAME', ' ', ' ', ' ', ' ', ' '], [7, 9, 8, 15, 11, 13, 10]),
        ([' ', 'NAME:'], [1, 5]),
        ([' ', ' ', 'CHOOSE A', 'GAME MODE', ' '], [1, 1, 9, 9, 8]),
        ([' ', ' ', 'GAME MENU'], [1, 1, 12]),
        ([' ', 'RESET', 'ALL', 'DATA?'], [1, 7, 5, 9]),
        ([' ', 'SOUND', 'ON OR', 'OFF?'], [1, 7, 7, 13]),
        (['INFO', 'A CHASE', 'RACE', 'GAME', 'VERSION', '1.0'], [5, 11, 4, 10, 11, 10]),
        (['RECORDS', ' ', 'IN', '0:00.0', 'BY', ' '], [10, 1, 3, 6, 4, 1]),
        ([' ', ' ', 'CAR COLOUR', 'DRIVER', ' '], [1, 1, 11, 9, 1]),
        ([' ', 'YOU', ' ', 'RUN', ' ', 'GO?'], [1, 3, 1, 3, 1, 4])]
    bar = [
        ([' ', 'NEW GAME', 'SOUND', 'RESET', 'INFO', 'EXIT'], [1, 14, 9, 14, 8, 8]),
        ([' '], [1]), ([' '], [1]),
        (['EASY', 'MEDIUM', 'HARD', 'BACK'], [10, 7, 12, 8]),
        (['NEXT RACE', 'STORY', 'CAR COLOUR', 'RECORDS', 'HELP', 'MAIN MENU', 'EXIT'], [13, 15, 17, 14, 9, 13, 8]),
        (['YES', 'NO'], [7, 6]), (['ON', 'OFF'], [7, 6]), (['BACK'], [8]), (['< PAGE >'], [8]),
        (['<LEVEL>'], [8]), ([' '] * 5, [1] * 5), (['BACK'], [8]), (['RACE', 'BACK'], [10, 8]),
        (['START', 'BACK'], [12, 8]), (['RETRY', 'MENU'], [13, 6]), (['RETRY', 'GO ON'], [7, 6]),
        (['CONTINUE'], [8]), (['NEXT'], [5]), (['NEXT'], [4]), (['THE END'], [8]), (['LOADING'], [16])]
    data = flat([[lines(p, s) for p, s in zip(pages, sizes)] for pages, sizes in zip(story, story_sizes)])
    for group in (help_pages, briefings, outcomes, wins, screens, bar):
        data += flat([lines(t, s) for t, s in group])
    data += flat(lines(['OK', 'BACK', 'EASY', 'MID', 'HARD'], [4, 4, 6, 3, 8]))
    data += flat(lines(['RACE %d' % (n + 1) for n in range(7)], [11, 13, 10, 10, 12, 12, 12]))
    data += flat(lines(['RANK %d' % (n + 1) for n in range(7)], [9, 7, 10, 9, 10, 8, 9]))
    data += flat([lines(COLOUR_NAMES, [14, 14, 16, 9, 16]), lines(COLOUR_NAMES, [13, 14, 15, 16, 9])])
    assert len(data) == 2629, len(data)
    write(MENU + 'men_txt_k700_ENG.dat', bytes(data))


def make_menu_art():
    png('/logo.png', 100, 40, (40, 60, 120))
    png('/title.png', 160, 120, (220, 120, 40))
    png(MENU + 'h0.png', 176, 208, (90, 120, 160))
    png(MENU + 'BG.png', 176, 16, (200, 214, 230))
    png(MENU + 'sally.png', 78, 100, (230, 170, 150))
    png(MENU + 'end.png', 176, 208, (250, 200, 80))
    for n, colour in enumerate([(170, 60, 60), (60, 140, 60), (60, 60, 170)]):
        png(MENU + 'gegner_%d.png' % n, 80, 40, colour)
    for n, colour in enumerate([(110, 110, 110), (90, 150, 90), (150, 130, 90), (90, 120, 150)]):
        png(MENU + 'TRACK_%d.png' % n, 88, 40, colour)
    for t in range(2):
        pieces(MENU + 'MC%d_0_0.dat' % t, MENU + 'MC%d_0_1.dat' % t, 40, 40)
        pieces(MENU + 'MC%d_1_0.dat' % t, MENU + 'MC%d_1_1.dat' % t, 30, 26)
        for s, colour in enumerate(COLOURS):
            palette(MENU + 'MC%d_%d.pal' % (t, s), [colour])
    for g in range(3):
        pieces(MENU + 'MGC_%d_0.dat' % g, MENU + 'MGC_%d_1.dat' % g, 60, 30)
        for v in range(3 if g < 2 else 1):
            palette(MENU + 'MGC_%d_%d.pal' % (g, v), [LEVEL_COLOURS[3 * g + v]])
    write('/Data/Snd/sfx0.s', SILENT_MIDI)
    write('/Data/Snd/sfx6.s', b'#!AMR\n')


# ---------------------------------------------------------------------------------------------
# Race tables read at start-up (/Data/Game). The far view is 52 rows (51 road rows, row 0 the
# horizon); the player sits on row 45, where one lateral unit is one pixel and the road is 120
# wide. Distances along the track are in the units of the code's start distances.
GAME = '/Data/Game/'
SEGMENT_STEPS = [[14, 16, 19, 9], [3, 26, 26, 22, 18, 21, 7], [10, 21, 10, 26, 10, 17, 11], [22, 16, 13, 14],
                 [3, 30, 18, 18, 22, 22, 18], [27, 26, 23, 13, 30, 31, 13], [16, 23, 17, 22, 28, 25, 26]]
START = [432500, 752000, 742000, 621000, 785000, 868000, 973000]
ROW_LENGTHS = [17, 19, 20, 21, 24, 24, 26, 23, 23, 24, 25, 23, 27, 26, 31, 31, 29, 27, 26, 24, 26, 28, 25, 23, 24, 21, 21]
HILL_LENGTHS = [17, 15, 15, 16, 16, 17, 17]
ROWS, PLAYER_ROW = 51, 45


def road_width(f):
    return round(2.6 * (f + 1))


def far_distance(f):
    # Perspective: distance ahead of the player shrinks as 1/(row + 1); the first negative row is
    # the player's row, and the horizon (row 0) stays below 16383 as the code's shorts need.
    return round(15340 / (f + 1)) - 337


def scale_row(f):
    r = min(14, round(14 * (f + 1) / (PLAYER_ROW + 1)))
    return 0 if r < 2 else r


def sprite(images, w, h, collision, sx=0):
    """15 scale rows [image, w, h, src x, src y, half width, height]; row 1 holds the collision half width."""
    rows = []
    for r in range(15):
        scale = max(r, 1) / 14
        sw, sh = max(1, round(w * scale)), max(1, round(h * scale))
        rows.append([images[0] if r < 8 else images[-1], sw, sh, sx, 0, collision if r == 1 else sw // 2, sh])
    return rows


SIGN, STRUCK_SIGN = sprite([1], 8, 16, 4), sprite([1], 16, 8, 8, 8)
TREES = [sprite([2, 3], 24, 40, 12), sprite([4, 5], 20, 32, 10)]
BIKE, STRUCK_BIKE, VAN = sprite([6], 12, 16, 6), sprite([6], 16, 12, 8, 12), sprite([7], 28, 24, 13)
FIRE = [[24, 16, 0, -20, 0, 0, 0]] + sprite([8], 24, 24, 12)[1:]
RIVAL = sprite([0], 32, 20, 15)


def make_race_tables():
    # Centre-line dashes: for each road phase, the rows whose distance lies in a lit stretch.
    dashes = []
    for phase, n in enumerate(ROW_LENGTHS):
        on = [f for f in range(ROWS) if (far_distance(f) + phase * 22) // 300 % 2 == 0]
        dashes.append(([0] * n + on)[-n:])
    steps = flat(SEGMENT_STEPS)
    # Step lengths (x1000): each stretch between forks takes an equal share of the start distance
    # and some slack, so every branch path runs past the line and the rival stops before its end.
    lengths = []
    for level, counts in enumerate(SEGMENT_STEPS):
        share = (START[level] * 1.06 + 20000) / (3 if len(counts) == 4 else 5)
        lengths.append([[-(-int(share) // (n * 1000))] * n for n in counts])
    tables = [
        signed(flat(dashes)),
        signed(flat([SIGN, STRUCK_SIGN, STRUCK_BIKE, BIKE, VAN, FIRE])),
        shorts(flat([[[100, 100, 100], [112, 112, 112]], [[120, 104, 80], [132, 116, 92]]])),
        shorts(flat([[[200, 40, 40], [230, 230, 230]], [[50, 120, 40], [80, 150, 60]]])),
        signed(flat(lengths)),
        shorts([44, 40, 0, 0] * 7),
        shorts(flat([[176, 52, 0, 90], [70, 20, 53, 25], [40, 11, 128, 192], [42, 17, 4, 189], [20, 11, 68, 192],
                     [42, 11, 2, 43], [10, 11, 100, 4], [40, 11, 53, 4], [16, 10, 112, 14], [16, 10, 112, 2]])),
        shorts([0, 188, 53, 25, 0, 90, 44, 205, 70, 202]),
        shorts([8, 6, 0, 0, -4, 4, 8, 6, 8, 0, -4, 4]),
        shorts([10, 8, 0, 0, 2, 0, 10, 8, 10, 0, 2, 0]),
        shorts(flat([[16, 16, 16 * i, 0, -8] for i in range(5)])),
        shorts([255, 255, 255, 255, 230, 0]),
        shorts([160 + 10 * d + 5 * level for d in range(3) for level, counts in enumerate(SEGMENT_STEPS) for _ in counts]),
        signed([120] * (5 + 7 + 7 + 4 + 7 + 7 + 7)),
        signed([0] * 12),
        signed([30, 30, 0, 0, 30, 30, 30, 0, 30, 30, 60, 0]),
        shorts([1500] * len(steps)),
        signed([1 + (k * 3 + level) % 5 for level, n in enumerate(HILL_LENGTHS) for k in range(n)]),
        signed([scale_row(f) for f in range(ROWS)]),
        signed([scale_row(s) for s in range(17)]),
        signed([(i * 37 + 11) % 101 for i in range(36)]),
        shorts([45 * level % 360 for level in range(7)]),
        shorts([130, 140, 147, 157, 202]),
        shorts([200 + 5 * level for level in range(7)]),
        shorts([128, 28]),
        signed([round(road_width(f) / 60) for f in range(ROWS)]),
        signed([0, 0]),
        signed([3, 2, 1]),
        signed([10] * 7),
        signed([5] * 7)]
    data = b''.join(tables)
    assert len(data) == 3145, len(data)
    write(GAME + 'gam_dat_k700.dat', data)
    write(GAME + 'lineS.dat', signed([round(c * 1.6 * (max(0, PLAYER_ROW - f) / PLAYER_ROW) ** 2)
                                      for f in range(ROWS) for c in range(36)]))
    widths = [road_width(f) for f in range(ROWS)]
    write(GAME + 'LineL.dat', signed(widths + [round(w / 8) for w in widths]))
    write(GAME + 'DisR_F.dat', shorts([far_distance(f) for f in range(ROWS)]))
    write(GAME + 'DisR_R.dat', shorts([-round(8000 / (s + 1)) for s in range(17)]))
    for k in range(3):
        write(GAME + 'npc_%d_dis.dat' % k, signed(flat(RIVAL)))
    for t in range(2):
        for n in range(2):
            write(GAME + 'tree_%d_%ddis.dat' % (t, n), signed(flat(TREES[n])))
    write(GAME + 'gam_txt_ENG.dat', bytes(flat([
        lines(['START', '1', '2', 'READY'], [5, 3, 3, 5]), lines(['CONTINUE', 'QUIT'], [8, 4]),
        lines(['PRESS 5 KEY', 'RACE', '<<<<', '>>>>'], [12, 4, 4, 5]),
        lines(['YOU WIN!', 'BEATEN', 'TIME OVER!', 'CAR WRECKED', 'LOST TRACK!', 'FINISHED!'], [11, 7, 10, 11, 11, 9])])))


# ---------------------------------------------------------------------------------------------
# Tracks: per step [sub-steps, curve column, column step, curve sign/scale, turn rate, push,
# unused, sign]. Straights between curves (enter, hold, leave, each a step), an arrow sign the
# step before a curve (0 left, 1 right, 3 and 4 the sharp ones) and the fork marker 2 on the
# last step of segments 0 and 3 where a fork follows.
STRAIGHT = [1, 0, 0, 1, 0, 0, 0, -1]


def track(level):
    segments = []
    counts = SEGMENT_STEPS[level]
    for seg, n in enumerate(counts):
        steps = [list(STRAIGHT) for _ in range(n)]
        turn, i = 1 if (level + seg) % 2 else -1, 1
        while i + 4 < n:
            scale = 2 if (i // 6 + seg + level) % 3 == 0 else 1
            steps[i][7] = (0 if turn < 0 else 1) + (3 if scale == 2 else 0)
            steps[i + 1] = [2, 0, 8, turn * scale, 0, 0, 0, -1]
            steps[i + 2] = [1, 16, 0, turn * scale, 12, 4, 0, -1]
            steps[i + 3] = [4, 16, -3, turn * scale, 0, 0, 0, -1]
            turn, i = -turn, i + 6
        if seg % 3 == 0 and seg < len(counts) - 1:
            steps[-1] = [4, 4, 6, 1, 0, 0, 0, 2]
        segments.append(steps)
    return segments


def image_sizes(kinds):
    """Width and height each sprite image needs for the rows that draw from it."""
    sizes = {}
    for kind in kinds:
        for image, w, h, sx, sy, _, _ in kind[1:]:
            old = sizes.get(image, (0, 0))
            sizes[image] = (max(old[0], sx + w), max(old[1], sy + h))
    return sizes


def make_race():
    for level in range(7):
        write(GAME + 'Track_%d.dat' % level, signed(flat(track(level))))
    poses = [[0, 36, 20, 36 * p, 0, 18, -18] for p in range(3)] + [[1, 36, 20, 0, 0, 18, -18]]
    poses += [[2, 36, 20, 36 * p, 0, 18, -18] for p in range(3)]
    sizes = image_sizes([SIGN, STRUCK_SIGN, BIKE, STRUCK_BIKE, VAN, FIRE] + TREES)
    for t, (sky, trees) in enumerate([((70, 110, 170), (40, 120, 50)), ((90, 140, 80), (30, 90, 40))]):
        write(GAME + 'dCar_di_%d.dat' % t, signed(flat(poses)))
        png(GAME + 'SaF_%d.png' % t, 176, 208, sky)
        for image in range(2, 6):
            png(GAME + 'tree_%d_%d.png' % (t, image), sizes[image][0], sizes[image][1], trees)
        # The four panoramas of a set share one header and palette; each is one of its colours.
        for n in range(4):
            pieces(GAME + 'Pan_%d_hd.dat' % t, GAME + 'Pan_%d_%d.dat' % (t, n), 90, 20, n)
        palette(GAME + 'Pan_%d_pa.dat' % t, [(120, 130, 160), (100, 110, 150), (140, 140, 170), (90, 100, 130)])
        palette(GAME + 'smkp%d.dat' % t, [(200, 200, 200), (150, 110, 60)])
        for n, w in enumerate([108, 36, 108]):
            pieces(GAME + 'dCar_%d_%d_0.dat' % (t, n), GAME + 'dCar_%d_%d_1.dat' % (t, n), w, 20)
        pieces(GAME + 'dCar_Pos_%d_0.dat' % t, GAME + 'dCar_Pos_%d_1.dat' % t, 16, 10)
        for s, colour in enumerate(COLOURS):
            palette(GAME + 'dCar_%d_%d.pal' % (t, s), [colour])
    pieces(GAME + 'smk0.dat', GAME + 'smk1.dat', 16, 6)
    pieces(GAME + 'dus0.dat', GAME + 'dus1.dat', 20, 8, 1)
    for k in range(3):
        pieces(GAME + 'npc_%d_0.dat' % k, GAME + 'npc_%d_1.dat' % k, 32, 20)
        for v in range(3 if k < 2 else 1):
            palette(GAME + 'npc_%d_p%d.dat' % (k, v), [LEVEL_COLOURS[3 * k + v]])
    for name, image, colour in [('sign', 1, (220, 220, 220)), ('bike', 6, (40, 40, 40)), ('van', 7, (200, 200, 210)),
                                ('fire', 8, (255, 120, 0))]:
        png(GAME + name + '.png', sizes[image][0], sizes[image][1], colour)
    png(GAME + 'Gui.png', 176, 20, (50, 50, 60))
    png(GAME + 'gegner.png', 44, 40, (170, 60, 60))
    png(GAME + 'ar.png', 80, 16, (255, 200, 0))
    png(GAME + 'sally.png', 90, 30, (230, 170, 150))
    write('/Data/Snd/sfx3.s', SILENT_MIDI)
    write('/Data/Snd/sfx4.s', b'#!AMR\n')


if __name__ == '__main__':
    make_fonts()
    make_reset()
    make_menu_data()
    make_menu_text()
    make_menu_art()
    make_race_tables()
    make_race()
