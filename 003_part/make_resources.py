#!/usr/bin/env python3
"""Writes the blank placeholder art and music of 003_part into src/main/resources."""
import os, struct, zlib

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
