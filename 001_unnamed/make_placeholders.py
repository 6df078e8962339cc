# Writes the blank placeholders into src/main/resources: art in flat colours at the frame sizes the
# game's code expects (serve_ui and ball get one colour per kind of frame, so the bar and the mark show),
# and silent MIDI sounds (format 0, one track holding only its end).
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "src", "main", "resources")


def png(name, w, h, colours):
    """colours: list of (x_from, rgb); each colour runs to the next one's x."""
    rows = b""
    for _ in range(h):
        row = b"\0"
        for x in range(w):
            rgb = [c for x0, c in colours if x >= x0][-1]
            row += bytes(rgb)
        rows += row

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


BLUE, RED = (40, 80, 220), (220, 40, 40)
png("gflogo.png", 120, 60, [(0, (90, 90, 90))])
png("logo.png", 150, 100, [(0, (0, 140, 70))])
png("winner.png", 150, 100, [(0, (230, 190, 20))])
png("looser.png", 150, 100, [(0, (120, 60, 160))])
png("opponents.png", 176, 50, [(0, (200, 150, 110))])
png("arrows.png", 18, 13, [(0, (250, 250, 250))])
png("court_bg_0.png", 128, 128, [(0, (60, 150, 60))])
png("ball.png", 30, 5, [(0, (255, 255, 0)), (15, (20, 60, 20))])
png("playera_fh.png", 72, 21, [(0, BLUE)])
png("playera_bh.png", 57, 23, [(0, BLUE)])
png("playera_serve.png", 34, 68, [(0, BLUE)])
png("playerb_fh.png", 42, 17, [(0, RED)])
png("playerb_bh.png", 54, 20, [(0, RED)])
png("playerb_serve.png", 26, 38, [(0, RED)])
png("serve_ui.png", 14, 23, [(0, (255, 0, 0)), (7, (40, 40, 40))])

for sound in ("intro", "cl", "winner", "looser"):
    with open(os.path.join(OUT, sound + ".mid"), "wb") as f:
        f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")
