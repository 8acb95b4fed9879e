#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder images of the sizes the
code draws, sprite data, two short MIDI tunes, the maps, and the packs built from src/pack/<pack>/
(every file there becomes an entry "/<file name>"; text entries get CR line ends)."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
PACKS = os.path.join(ROOT, 'src', 'pack')


def png(name, w, h, rgb, cells=None):
    """A blank image: one colour, opaque; cells gives each 16-px column of a tileset its own colour."""
    raw = b''.join(b'\x00' + b''.join(bytes(cells[x >> 4] if cells else rgb) for x in range(w)) for _ in range(h))
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(os.path.join(OUT, name.lstrip('/')), 'wb').write(data)


def sprite(name, animations, frames):
    """animations: lists of (frame, duration); frames: (x, y, w, h) cells of the sheet."""
    out = bytes([len(animations)])
    for a in animations:
        out += bytes([len(a)]) + b''.join(bytes([f, d]) for f, d in a)
    out += bytes([len(frames)]) + b''.join(struct.pack('>hhhh', *r) for r in frames)
    open(os.path.join(OUT, name.lstrip('/')), 'wb').write(out)


def midi(name, notes):
    track = b'\x00\xff\x51\x03\x07\xa1\x20'
    for n in notes:
        track += b'\x00\x90' + bytes([n, 80]) + b'\x60\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    open(os.path.join(OUT, name), 'wb').write(data)


def town_map(cols, exits, buildings):
    """16 rows of 16 px: wall above, buildings on rows 5-7, floor on rows 8-11, wall below."""
    cells = []
    for y in range(16):
        for x in range(cols):
            base, over = 1, 0
            if y < 8 or y > 11 or x == 0 or x == cols - 1:
                base = -2
            if 5 <= y <= 7 and any(b <= x <= b + 2 for b in buildings):
                over = 3
            if 8 <= y <= 11 and x in exits.values():
                over = 4
            cells.append((base, over))
    out = bytes([cols, 16, 16, 16]) + b''.join(struct.pack('bb', b, o) for b, o in cells)
    out += bytes([len(exits)])
    for label, x in exits.items():
        # The tile updateTile reads: row 10 (the player's middle) of column x.
        out += struct.pack('>hb', 10 * cols + x, len(label)) + label.encode('ascii')
    return out


def pack(name, entries):
    out = struct.pack('>h', len(entries))
    for k, v in entries:
        n = k.encode('utf-8')
        out += struct.pack('>H', len(n)) + n + struct.pack('>i', len(v)) + v
    open(os.path.join(OUT, name.lstrip('/')), 'wb').write(out)


def pack_dir(d):
    entries = []
    for f in sorted(os.listdir(os.path.join(PACKS, d))):
        data = open(os.path.join(PACKS, d, f), 'rb').read()
        if b'\x00' not in data:
            data = data.replace(b'\r\n', b'\n').replace(b'\n', b'\r')
        entries.append(('/' + f, data))
    return entries


os.makedirs(OUT, exist_ok=True)
GREY, DARK, GOLD, RED, BLUE, GREEN = (128, 128, 128), (48, 48, 64), (220, 180, 40), (200, 40, 40), (40, 80, 200), (40, 160, 60)
for n, w, h, c in [('/net.png', 120, 60, GREY), ('/sp.png', 120, 60, DARK), ('/music_1.png', 200, 40, GREY),
                   ('/music_2.png', 200, 20, DARK), ('/yes.png', 40, 20, GREEN), ('/no.png', 40, 20, RED),
                   ('/title.png', 240, 320, DARK), ('/anykey.png', 120, 16, GREY), ('/arr1.png', 16, 16, GOLD),
                   ('/arr.png', 12, 12, GOLD), ('/red.png', 64, 32, RED), ('/spr.png', 16, 8, GOLD),
                   ('/selback.png', 240, 320, DARK), ('/selarr.png', 16, 16, GOLD), ('/selfont.png', 160, 24, GREY),
                   ('/box.png', 20, 20, GREY), ('/man.png', 64, 48, BLUE), ('/women.png', 64, 48, RED),
                   ('/h0.png', 26, 30, BLUE), ('/h1.png', 26, 30, RED), ('/gold.png', 12, 12, GOLD),
                   ('/star.png', 8, 8, GOLD), ('/back.png', 44, 8, DARK), ('/hp.png', 40, 6, RED),
                   ('/mp.png', 40, 6, BLUE), ('/number.png', 60, 8, GREY), ('/load0.png', 120, 40, GREY),
                   ('/why', 12, 12, GOLD), ('/oh', 12, 12, GREEN), ('/pro.png', 200, 200, DARK),
                   ('/spider.png', 96, 24, GREY), ('/icon.png', 16, 16, GOLD)]:
    png(n, w, h, c)
# Floor, wall, building front and exit.
png('/tiles.png', 64, 16, None, [(90, 140, 70), (70, 60, 50), (150, 110, 80), (220, 200, 60)])
for i in range(10):
    png('/m%d.png' % i, 64, 24, GREY)
for i in range(2, 12):
    png('/h%d.png' % i, 40, 44, GREY)
for i in range(5):
    png('/jn%d.png' % i, 16, 16, BLUE)
for i in range(6):
    png('/jnm%d.png' % i, 16, 16, RED)
for i in range(1, 37):
    png('/%d.png' % i, 16, 16, GOLD if i > 34 else GREY)
# Actor images, one per kind named in /spr.sps.
png('/a0.png', 24, 32, BLUE)
png('/a1.png', 24, 32, RED)
png('/a2.png', 24, 32, GREEN)
png('/a12.png', 24, 24, RED)
png('/a13.png', 24, 24, GOLD)
sprite('/spr.dat', [[(0, 4), (1, 4)]], [(0, 0, 8, 8), (8, 0, 8, 8)])
for n in ('/m.dat', '/w.dat'):
    sprite(n, [[(0, 6), (1, 6)]], [(0, 0, 32, 48), (32, 0, 32, 48)])
sprite('/spider.dat', [[(0, 6), (1, 6)], [(0, 6)], [(2, 6), (3, 6)], [(1, 4), (2, 4), (3, 4)]],
       [(0, 0, 24, 24), (24, 0, 24, 24), (48, 0, 24, 24), (72, 0, 24, 24)])
midi('0.mid', [60, 64, 67, 72])
midi('1.mid', [57, 60, 64, 69])
BUILDINGS = [6, 17, 29, 38, 45]
maps = [('/ta.m', town_map(52, {'f': 2, 'b': 49}, BUILDINGS)), ('/tb.m', town_map(52, {'c': 1}, BUILDINGS)),
        ('/fd.m', town_map(60, {'a': 57}, []))]
pack('/m.pak', pack_dir('m.pak'))
pack('/co', pack_dir('co'))
# Stage 0 starts at the rest point; the journeys of stages 1 and 2 both lead to the field.
for stage, start in (('0', '0'), ('1', '1'), ('2', '1')):
    pack('/' + stage, pack_dir(start) + pack_dir('world') + maps)
