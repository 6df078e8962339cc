#!/usr/bin/env python3
"""Writes the placeholder art, music, car sprite data and tracks of 003_part into src/main/resources."""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "src", "main", "resources")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(name, w, h, rgb):
    """One flat colour, stored with a one-entry palette."""
    raw = b"".join(b"\0" + b"\0" * w for _ in range(h))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", struct.pack(">I", rgb)[1:]) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    write(name, data)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def silent_midi(name):
    write(name, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0")


os.makedirs(OUT, exist_ok=True)
png("Loading.png", 80, 20, 0x808080)
png("Logo0.png", 120, 60, 0x2040A0)
png("Logo1.png", 120, 60, 0xA02020)
png("Logo2.png", 140, 70, 0x203060)
png("background.png", 16, 16, 0xE0E8F0)
png("scroll0.png", 176, 16, 0x90A0B0)
png("scroll1.png", 176, 10, 0x607080)
png("scroll2.png", 176, 6, 0x304050)
png("arrow.png", 10, 10, 0xC02020)
for i, rgb in enumerate((0x2050D0, 0xD02020, 0x20A040, 0xE0C020)):
    png("car_%d.png" % (i + 1), 100, 50, rgb)
silent_midi("0.mid")


# Cars: flat blocks centred on the car's point, one size per scale step (9 steps of 28 records, 7
# poses of a top and a bottom row of two tiles); the .crt boxes match them.
def car_size(s):
    return 30 - 3 * s, max(2, (30 - 3 * s) // 2)


def cor(tiles):
    data = b""
    for s in range(9):
        w, h = car_size(s)
        top, bottom = tiles(w, h)
        for row in (top, bottom):
            for pose in range(7):
                for rec in row:
                    data += struct.pack("6b", *(rec + (-128, -128) if rec[2] else (0, 0, 0, 0, 0, 0)))
    return data


def body(w, h):
    return ((50 - w, 50 - h, w, h), (0, 50 - h, w, h)), ((50 - w, 0, w, h), (0, 0, w, h))


def lights(w, h):
    lw, lh = max(1, w // 4), max(1, h // 3)
    return ((0, 0, 0, 0), (0, 0, 0, 0)), ((50 - w, lh, lw, lh), (w - lw, lh, lw, lh))


def glass(w, h):
    gw, gh = max(1, w // 2), max(1, h // 2)
    return ((50 - gw, 51 - h, gw, gh), (0, 51 - h, gw, gh)), ((0, 0, 0, 0), (0, 0, 0, 0))


for car, rgb, recolour in (("skyline", 0x2050D0, 0x20A040), ("koening", 0xD02020, 0xE0C020)):
    sheet = car + ("_azul" if car == "skyline" else "_rojo")
    png(sheet + ".png", 32, 32, rgb)
    write(sheet + ".cor", cor(body))
    # the palette entry and its CRC, written over the PNG's PLTE data at byte 41
    plte = struct.pack(">I", recolour)[1:]
    write(sheet + ".pal", struct.pack(">I", 41) + plte + struct.pack(">I", zlib.crc32(b"PLTE" + plte)))
    png(car + "_luces.png", 16, 16, 0xFF2000)
    write(car + "_luces.cor", cor(lights))
    png(car + "_cristales.png", 16, 16, 0xC0D0D8)
    write(car + "_cristales.cor", cor(glass))
    write(car + "_mask.crt", b"".join(struct.pack("4b", 50 - w, 50 - h, 50 + w, 50 + h)
                                      for w, h in (car_size(s) for s in range(9)) for pose in range(7)))

png("cklm.png", 52, 52, 0x303030)
png("sky_1.png", 176, 60, 0x70B8E8)
png("horizon_1.png", 176, 16, 0x508040)
png("horizon_2.png", 176, 16, 0x907050)
silent_midi("1.mid")


# Tracks: closed loops driven as a turtle of (sections, degrees turned per section) runs, a centre
# point every `step` units (so that the pre-race outline fits the screen); one road piece (grass that
# slows, asphalt, kerbs, centre line), the start line piece at the lap crossing, and one scenery
# piece with a wall on each side.
def pieces(items):
    data = struct.pack(">bb", 0, len(items))
    for i, (polys, lines) in enumerate(items):
        data += struct.pack(">bh", i, len(polys)) + struct.pack(">%di" % len(polys), *polys)
        data += struct.pack(">h", len(lines)) + struct.pack(">%di" % len(lines), *lines)
    return data


def track(name, step, runs, crossing, grass, wall):
    x = y = heading = 0.0
    pts = []
    for count, turn in runs:
        for _ in range(count):
            pts.append((x, y))
            heading += math.radians(turn)
            x += step * math.sin(heading)
            y += step * math.cos(heading)
    n = len(pts)
    assert n % 3 and crossing + 20 < n
    pts = [(round(px - x * k / n), round(py - y * k / n)) for k, (px, py) in enumerate(pts)]
    road = ([-100, 0, -100, 0, 0, 140, grass, 18, grass - 0x081008]
            + [400, 500, 400, 500, 0, 140, grass, 20, grass - 0x081008]
            + [0, 400, 0, 400, 0, 140, 0x606060, 0, 0x585858]
            + [-8, 0, -8, 0, 0, 140, 0xE02020, 0, 0xF0F0F0]
            + [400, 408, 400, 408, 0, 140, 0xE02020, 0, 0xF0F0F0])
    centre = [200, 0, 200, 140, 0xF0F0F0, 0x606060]
    start = road + [0, 400, 0, 400, 50, 90, 0xF0F0F0, 0, 0xF0F0F0]
    walls = [-60, -40, -60, -40, 100, 140, wall, 2, 0] + [440, 460, 440, 460, 100, 140, wall, 4, 0]
    order = bytes(1 if k == crossing else 0 for k in range(n))
    write(name, struct.pack(">i", n) + b"".join(struct.pack(">iib", px, py, 0) for px, py in pts)
          + pieces([(road, centre), (start, centre)]) + struct.pack(">i", n) + order + struct.pack(">i", 0)
          + pieces([(walls, [])]) + struct.pack(">i", n) + bytes(n))


def stadium(straight, turn, chicane=()):
    half = [(straight, 0)] + list(chicane) + [(straight, 0), (int(180 / turn), turn)]
    return half + half


def polygon(sides, corner, turn):
    return [run for side in sides for run in ((side, 0), (int(corner / turn), turn))]


CHICANE = ((10, 2.5), (20, -2.5), (10, 2.5))
track("A1-ring.trk", 11, stadium(1, 2.5), 26, 0x40A040, 0xC0C0C0)
track("Catalunya.trk", 6, polygon((25, 15, 25, 15), 90, 2.5), 5, 0x70A040, 0xD0D0B0)
track("Nurburgring.trk", 6, stadium(20, 2.5, CHICANE), 30, 0x308030, 0x808080)
track("Kyalami.trk", 8, polygon((45, 13, 45, 13), 90, 2.5), 12, 0x90A050, 0xC0A080)
track("Road_America.trk", 5, polygon((30, 30, 31), 120, 2.5), 9, 0x50A050, 0xB0B0B0)
track("manthorp_park.trk", 5, polygon((25, 10, 25, 10, 25, 11), 60, 2.5), 12, 0x60A060, 0xA0A0C0)
