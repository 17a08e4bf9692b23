#!/usr/bin/env python3
"""Writes the game's stand-in content into src/main/resources: flat-colour placeholder PNGs,
animations (.bin, the layout LevelData reads), tables, maps, scripts, a scene and short MIDI
files. Every layout here is the one its reader in src/main/java reads (big-endian, Java UTF).
Run from the project root: python3 tools/resources.py"""
import os, struct, zlib

OUT = "src/main/resources"


def put(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


class W:
    """A DataOutputStream."""
    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack(">b", v); return self
    def bool(self, v): self.b += struct.pack(">?", v); return self
    def short(self, v): self.b += struct.pack(">h", v); return self
    def int(self, v): self.b += struct.pack(">i", v); return self
    def utf(self, s):
        d = s.encode("utf-8")
        self.b += struct.pack(">H", len(d)) + d
        return self


def png(name, w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    put(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def png_px(name, w, h, px):
    """A PNG whose pixel (x, y) is px(x, y), an (r, g, b) tuple."""
    raw = b"".join(b"\0" + b"".join(bytes(px(x, y)) for x in range(w)) for y in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    put(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def midi(name, notes):
    trk = b""
    for n in notes:
        trk += bytes([0, 0x90, n, 0x60, 0x60, 0x80, n, 0])
    trk += b"\x00\xff\x2f\x00"
    put(name, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(trk)) + trk)


def anim(name, images, parts, frames, actions):
    """images: PNG names; parts: (image, srcX, srcY, w, h) or ('fill', rgb, w, h);
    frames: (pieces [(part, offX, offY)], boxes [(type, x, y, w, h)]);
    actions: [[(frame, duration), ...], ...]"""
    o = W().byte(len(images))
    for i in images:
        o.utf(i)
    o.short(len(parts))
    for p in parts:
        if p[0] == "fill":
            o.byte(3).int(p[1]).short(p[2]).short(p[3])
        else:
            o.byte(0).short(p[1]).short(p[2]).short(p[3]).short(p[4]).byte(p[0])
    o.short(len(frames))
    for pieces, boxes in frames:
        o.short(len(pieces))
        for part, x, y in pieces:
            o.short(part).short(x).short(y).byte(0)
        o.byte(len(boxes))
        for t, x, y, w, h in boxes:
            o.short(t).short(x).short(y).short(w).short(h)
    o.short(len(actions))
    for a in actions:
        o.byte(0).short(len(a))
        for f, d in a:
            o.short(f).short(d)
    put(name + ".bin", bytes(o.b))


def table(name, records):
    """The .bin table header the game's readers skip (an int count, that many bytes), then an int
    record count and the records, each already written by the caller."""
    o = W().int(0).int(len(records))
    for r in records:
        o.b += r.b
    put(name, bytes(o.b))


def grid_boxes(n, x0=-100, y0=-140, w=60, h=16, cols=3):
    return [(0, x0 + (i % cols) * 70, y0 + (i // cols) * 20, w, h) for i in range(n)]


def start_path():
    # Splash and title images (flat colours, sizes the layouts need).
    png("gameLogo0.png", 200, 60, (200, 160, 40))
    png("gameLogo1.png", 200, 40, (160, 120, 40))
    png("soundAsk.png", 200, 60, (60, 60, 120))
    png("bg.png", 240, 320, (20, 20, 40))
    for n in ("logo0", "logo1", "logo2", "logo3", "logo4", "logo5", "logo51", "logo52"):
        png(n + ".png", 60, 60, (90, 90, 160))
    png("u_muic.png", 80, 30, (60, 140, 60))
    png("last.png", 200, 120, (50, 50, 50))
    png("border0.png", 8, 8, (200, 200, 200))
    png("border1.png", 8, 8, (150, 150, 150))
    png("ui.png", 240, 320, (70, 90, 130))
    midi("0.mid", [60, 64, 67, 72])
    midi("tiger.mid", [72, 67])

    # /U_ion: action 0.
    anim("U_ion", [], [("fill", 0x404060, 240, 320)], [([(0, -120, -160)], [])], [[(0, 100)]])
    # /Cover: action 0 the loop behind the menu, 1..9 the highlight of cursor value n-1, 10 the
    # intro (played once), 11..13 the sound, help/about and load pages. Frame 33 holds the text
    # box and scroll track boxes, frame 38 the three slot labels and their cursors, 39 the cursor.
    parts = [("fill", 0x283c64, 240, 320), ("fill", 0xc8a028, 140, 22), ("fill", 0x505080, 200, 200),
             ("fill", 0xe0e0e0, 12, 12)]
    frames = [([], []) for _ in range(40)]
    frames[0] = ([(0, -120, -160)], [])
    for k in range(1, 10):
        frames[k] = ([(0, -120, -160), (1, -70, -90 + (k - 1) * 24)], [])
    for k in range(10, 14):
        frames[k] = ([(0, -120, -160), (2, -100, -100)], [])
    frames[33] = ([], [(0, -90, -90, 180, 180), (1, 92, -90, 6, 180)])
    frames[38] = ([], [(0, -90, -100, 60, 16), (0, -90, -40, 60, 16), (0, -90, 20, 60, 16),
                       (0, -100, -100, 12, 12), (0, -100, -40, 12, 12), (0, -100, 20, 12, 12)])
    frames[39] = ([(3, -6, -6)], [])
    acts = [[(k, 100)] for k in range(14)]
    acts[10] = [(0, 200), (10, 200), (0, 200)]
    anim("Cover", [], parts, frames, acts)

    # /U_01, the menu sheet: at least 28 actions and 46 frames; the frames MenuScreen and the
    # title read boxes from hold at least the count each reader indexes.
    need = {0: 17, 1: 10, 2: 9, 3: 6, 4: 10, 7: 5, 14: 7, 16: 3, 17: 6, 22: 3, 23: 6, 25: 1, 33: 3, 39: 3}
    parts = [("fill", 0x304060, 220, 290), ("fill", 0xd0b040, 60, 18), ("fill", 0x80c080, 8, 8)]
    frames = []
    for k in range(46):
        pieces = [(0, -110, -145)] if k < 20 or 23 <= k < 28 else []
        if 20 <= k <= 22:
            pieces = [(1, -30, -9)]
        if k == 14:
            pieces = [(2, -4, -4)]
        frames.append((pieces, grid_boxes(need.get(k, 0))))
    frames[25] = ([], [(0, -100, -120, 200, 240)])
    anim("U_01", [], parts, frames, [[(k, 100)] for k in range(28)])

    # /U_00, the HUD: frame 0 holds the layout boxes (0 HP bar, 1 MP bar, 2 level, 3 menu,
    # 4 book, 5 exp bar, 6-9 skill icons, 10-11 potion icons, 12-17 key labels), frames 10 and 11
    # the revive prompt; actions 0-3.
    hud = [(0, -110, -155, 80, 6), (0, -110, -147, 80, 6), (0, -116, -156, 16, 12),
           (0, -120, 144, 40, 16), (0, 80, 144, 40, 16), (0, -110, -139, 80, 3)]
    hud += [(0, -80 + i * 28, 128, 20, 20) for i in range(4)]
    hud += [(0, 36, 128, 20, 20), (0, 64, 128, 20, 20)]
    hud += [(0, -80 + i * 28, 118, 20, 10) for i in range(4)] + [(0, 36, 118, 20, 10), (0, 64, 118, 20, 10)]
    parts = [("fill", 0x202030, 240, 24), ("fill", 0x202030, 240, 44), ("fill", 0x603030, 200, 80)]
    frames = [([(0, -120, -160), (1, -120, 116)], hud)] + [([], []) for _ in range(12)]
    frames[10] = ([(2, -100, -40)], [(0, -100, -40, 200, 80)])
    frames[11] = ([(2, -100, -40)], [(0, -100, -40, 200, 80)])
    anim("U_00", [], parts, frames, [[(0, 100)], [(0, 100)], [(0, 100)], [(0, 100)]])
    png("u_04.png", 80, 12, (200, 40, 40))
    png("ui_18.png", 80, 3, (220, 220, 80))
    png("ui_23.png", 100, 6, (220, 220, 80))
    # Icons: /icon_0 one frame per equipment record, /icon_1 supplies 0-13, skills 14-21, 22 the
    # cooldown overlay.
    anim("icon_0", [], [("fill", 0x8080c0, 16, 16)], [([(0, 0, 0)], [])] * 26, [[(k, 100)] for k in range(26)])
    anim("icon_1", [], [("fill", 0xc08080, 16, 16), ("fill", 0x000000, 20, 20)],
         [([(0, 0, 0)], [])] * 22 + [([(1, 0, 0)], [])], [[(k, 100)] for k in range(23)])
    # /U_Loading: action 0, and frames 31 and 32 (the bar's frame and fill).
    frames = [([(0, -120, -160)], [])] + [([], []) for _ in range(32)]
    frames[31] = ([(1, -108, 126)], [])
    anim("U_Loading", [], [("fill", 0x101010, 240, 320), ("fill", 0x606060, 210, 17)], frames, [[(0, 100)]])

    # Tables. /EnemyPrate.bin: int, UTF, level, hp, mp, attack, defense, speed, exp, money, dropRate.
    table("EnemyPrate.bin", [W().int(0).utf("e").int(1).int(60).int(0).int(12).int(2).int(1).int(20).int(30).int(100)])
    # /Magic.bin: int, UTF name, upgrade cost, cooldown ticks, gauge cost, cost scale %, power %,
    # UTF description; eight skills.
    table("Magic.bin", [W().int(i).utf("S%d" % i).int(100 * (i + 1)).int(30).int(10).int(10).int(150)
                        .utf("") for i in range(8)])
    # /Supply.bin: exactly 14 records: int; UTF name; UTF desc; int; hp; mp; attack; defense;
    # speed; magic; level; price; int.
    sup = []
    for i in range(14):
        hp = 50 if i < 4 else 0
        mp = 30 if 4 <= i < 8 else 0
        sup.append(W().int(i).utf("I%d" % i).utf("").int(0).int(hp).int(mp).int(1 if i == 8 else 0)
                   .int(1 if i == 9 else 0).int(0).int(0).int(1 if i == 13 else 0).int(100).int(0))
    table("Supply.bin", sup)
    # /Equipment.bin: 26 records (ids 14-39): int; UTF name; UTF desc; level; colour 0..8; price;
    # int; required level; attack; speed; magic; hp; sp bonus.
    table("Equipment.bin", [W().int(14 + i).utf("E%d" % i).utf("").int(1).int(i % 9).int(200).int(0)
                            .int(1 + i % 3).int(2).int(0).int(0).int(5).int(0) for i in range(26)])
    # /MissionGuild.bin: int; UTF description; UTF target.
    table("MissionGuild.bin", [W().int(i).utf("").utf("") for i in range(4)])


def new_game():
    # /tiles.png: three 16x16 tiles in a row: 0 grass, 1 wall, 2 path (each with a darker dot, so
    # scrolling shows).
    cols = [(60, 140, 60), (110, 80, 60), (170, 160, 110)]
    def tile_px(x, y):
        c = cols[x // 16]
        return tuple(v // 2 for v in c) if (x % 16 < 3 and y % 16 < 3) else c
    png_px("tiles.png", 48, 16, tile_px)

    # /map01.map (TileMap.readMapData and load): one sheet, 16x16 tiles, 24x30 cells, one layer;
    # walls round the edge (blocked), a path across the middle; the hero (typeId 0 = hero slot 0)
    # at pixel (88, 88), the centre of cell (5, 5).
    mw, mh = 24, 30
    o = W().byte(1).utf("tiles").utf("").int(16).int(16).int(mw).int(mh).byte(1)
    wall = lambda c, r: c == 0 or r == 0 or c == mw - 1 or r == mh - 1 or (c == 10 and 3 <= r <= 12)
    for c in range(mw):
        for r in range(mh):
            o.int(1 if wall(c, r) else 2 if r == 5 else 0)
    for c in range(mw):
        for r in range(mh):
            o.byte(0)
    for c in range(mw):
        for r in range(mh):
            o.byte(1 if wall(c, r) else 0)
    o.bool(False)
    o.int(0).int(0).int(0)                      # the three object groups
    o.int(1).int(5 * 16 + 8).int(5 * 16 + 8).int(0).byte(0).byte(0)   # actors: the hero
    o.int(0)                                    # triggers
    o.byte(0)                                   # warps
    o.byte(0)                                   # animation layers
    o.int(0x000000)                             # background colour
    put("map01.map", bytes(o.b))

    # /init (MusicPlayer.parse): no globals; label "main" -> block 0; blocks: game command 16
    # (hero level 1), end.
    o = W().short(0).short(1).utf("main").short(0).short(2)
    o.short(0).byte(2).int(16).int(1).byte(0)
    o.short(1).byte(0).byte(0)
    put("init", bytes(o.b))

    # /A_00, the hero: frames 0-3 stand facing down, up, left, right; 4-11 two walk steps per
    # facing. Each frame has a body box (0) and the type-2 box (where damage numbers spawn).
    # Actions 0-3 stand, 4-7 walk (0 down, 1 up, 2 left, 3 right); the other actions up to 105
    # stand facing down.
    body = [("fill", 0x3050c0, 14, 22), ("fill", 0xf0d0a0, 10, 8), ("fill", 0x202020, 4, 4)]
    eyes = [[(2, -4, -20)], [], [(2, -6, -20)], [(2, 2, -20)]]
    frames = []
    boxes = [(0, -7, -22, 14, 22), (2, -7, -30, 14, 8)]
    for d in range(4):
        frames.append(([(0, -7, -22), (1, -5, -24)] + eyes[d], boxes))
    for d in range(4):
        for step in (-2, 2):
            frames.append(([(0, -7 + step // 2, -22), (1, -5, -24 + abs(step) // 2)] + eyes[d], boxes))
    acts = [[(d, 100)] for d in range(4)] + [[(4 + 2 * d, 150), (5 + 2 * d, 150)] for d in range(4)]
    acts += [[(0, 100)] for _ in range(106 - len(acts))]
    anim("A_00", [], body, frames, acts)
    # Hero.loadSprites: the hit offsets per action and frame (/N_00.mid: 106 actions x {dx, dy}
    # x 4 frames), the skill key sequences (/N_jnzp.mid, 11 rows) and the skill hit offsets
    # (/skill_m.mid: 4 skills x 3 tier rows x {dx, dy} x 4 frames), all zero.
    o = W().int(106)
    for _ in range(106):
        o.int(2).int(4).int(0).int(0).int(0).int(0).int(4).int(0).int(0).int(0).int(0)
    put("N_00.mid", bytes(o.b))
    o = W().int(11)
    for _ in range(11):
        o.int(2).int(0).int(0)
    put("N_jnzp.mid", bytes(o.b))
    o = W().int(4)
    for _ in range(4):
        o.int(3)
        for _ in range(3):
            o.int(2).int(4).short(0).short(0).short(0).short(0).int(4).short(0).short(0).short(0).short(0)
    put("skill_m.mid", bytes(o.b))
    # Skill sheets (Hero.loadSkillAnims loads tier 0-2 of each skill): one action, one frame.
    for k in range(1, 12):
        anim("A_00_%02d" % k, [], [("fill", 0xe0e060, 12, 12)], [([(0, -6, -6)], [(1, -6, -6, 12, 12)])],
             [[(0, 100)]])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    start_path()
    new_game()
