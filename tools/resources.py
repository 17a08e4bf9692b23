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
    """images: PNG names; parts: (image, srcX, srcY, w, h), ('fill', rgb, w, h) type 3,
    ('rect', rgb, w, h) type 2 (an outline w+1 by h+1) or ('text', rgb, s) type 10 (top left);
    frames: a list, or {index: ...} with the rest empty, of (pieces [(part, offX, offY)],
    boxes [(type, x, y, w, h)]); actions: [[(frame, duration), ...], ...]"""
    if isinstance(frames, dict):
        frames = [frames.get(k, ([], [])) for k in range(max(frames) + 1)]
    o = W().byte(len(images))
    for i in images:
        o.utf(i)
    o.short(len(parts))
    for p in parts:
        if p[0] == "text":
            o.byte(10).int(p[1]).utf(p[2]).int(20)
        elif p[0] in ("fill", "rect"):
            o.byte(3 if p[0] == "fill" else 2).int(p[1]).short(p[2]).short(p[3])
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


def start_path():
    # Splash and title images (flat colours, sizes the layouts need).
    png("gameLogo0.png", 200, 60, (200, 160, 40))
    png("gameLogo1.png", 200, 40, (160, 120, 40))
    png("soundAsk.png", 200, 60, (60, 60, 120))
    png("bg.png", 240, 320, (20, 20, 40))
    for n in ("logo0", "logo1", "logo2", "logo3", "logo4", "logo5", "logo51", "logo52"):
        png(n + ".png", 60, 60, (90, 90, 160))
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

    # /U_00, the HUD: frame 0 holds the layout boxes (0 HP bar, 1 MP bar, 2 level, 3 menu,
    # 4 book, 5 exp bar, 6-9 skill icons, 10-11 potion icons, 12-17 key labels); actions 0-3.
    # Frame 10 is the enemy HP bar (box 0 the fill's place) and 11 its fill (EventBus.paint).
    # Combat (GameState.startGame): action 4 the combo bonus flash (effectAnim), 15-24 bring in a
    # digit 0-9 of the combo count and 47-56 hold it (comboDigits, drawn at the digit's left
    # middle), 25 brings in the combo label and 57 holds it (comboAnim; box 0 of its frame is
    # comboAnchor: the digits end at its right edge).
    hud = [(0, -110, -155, 80, 6), (0, -110, -147, 80, 6), (0, -116, -156, 16, 12),
           (0, -120, 144, 40, 16), (0, 80, 144, 40, 16), (0, -110, -139, 80, 3)]
    hud += [(0, -80 + i * 28, 128, 20, 20) for i in range(4)]
    hud += [(0, 36, 128, 20, 20), (0, 64, 128, 20, 20)]
    hud += [(0, -80 + i * 28, 118, 20, 10) for i in range(4)] + [(0, 36, 118, 20, 10), (0, 64, 118, 20, 10)]
    parts = [("fill", 0x202030, 240, 24), ("fill", 0x202030, 240, 44), ("fill", 0x101010, 122, 8),
             ("fill", 0xc03030, 118, 6), ("fill", 0xffe080, 240, 3), ("text", 0xffe040, "连击"),
             ("text", 0xffffff, "连击")] + [("text", 0xffe040, str(d)) for d in range(10)]
    frames = {0: ([(0, -120, -160), (1, -120, 116)], hud), 1: ([(4, -120, -2)], []), 2: ([(4, -120, 20)], []),
              10: ([(2, -61, -132)], [(0, -59, -131, 118, 6)]), 11: ([(3, -59, -131)], []),
              33: ([(5, 62, -118)], [(0, 20, -118, 40, 16)]), 34: ([(6, 62, -121)], [(0, 20, -118, 40, 16)]),
              35: ([], [])}
    for d in range(10):
        frames[13 + d] = ([(7 + d, 0, -7)], [])
        frames[23 + d] = ([(7 + d, 0, -10)], [])
    acts = [[(0, 100)]] * 4 + [[(1, 100), (2, 100)]] + [[(35, 100)]] * 53
    for d in range(10):
        acts[15 + d], acts[47 + d] = [(23 + d, 100), (13 + d, 100)], [(13 + d, 100)]
    acts[25], acts[57] = [(34, 100), (33, 100)], [(33, 100)]
    ui_sheet("U_00", parts, frames, acts)
    png("ui_18.png", 80, 3, (220, 220, 80))
    # /U_Loading: action 0, and frames 31 and 32 (the bar's frame and fill).
    frames = [([(0, -120, -160)], [])] + [([], []) for _ in range(32)]
    frames[31] = ([(1, -108, 126)], [])
    frames[32] = ([(2, -108, 126)], [])
    anim("U_Loading", [], [("fill", 0x101010, 240, 320), ("fill", 0x606060, 210, 17), ("fill", 0xd0a040, 210, 17)],
         frames, [[(0, 100)]])

    # Tables. /EnemyPrate.bin: in combat().
    # /Magic.bin: int, UTF name, upgrade cost, cooldown ticks, gauge cost, cost scale %, power %,
    # UTF description; eight skills (a cast costs gauge cost x (level + 1) x scale / 100).
    table("Magic.bin", [W().int(i).utf(SKILLS[i][0]).int(100 * (i + 1)).int(30).int(40).int(100).int(150)
                        .utf(SKILLS[i][1]) for i in range(8)])


def cell(c, r):
    """The pixel centre of map cell (c, r) (16x16 tiles)."""
    return c * 16 + 8, r * 16 + 8


def map_file(name, mw, mh, wall, path, actors=(), triggers=(), warps=(), spawns=()):
    """A .map (TileMap.readMapData, then load): the sheet /tiles (0 grass, 1 wall, 2 path), one
    layer of mw x mh cells; wall(c, r) cells are wall and blocked, path(c, r) cells path.
    actors: (cell c, cell r, typeId, direction, state); typeId is the unit table's row (the hero's
      slot 0 would place the hero); state is the behaviour type (Actor.setBehaviorType).
    triggers: (x, y, w, h in pixels, stype, script, npc typeId or -1, repeatable); stype 0 touch,
      1 runs on load, 2 talk to the npc, 3 queued once, 4 touch once.
    warps: (target map, x, y, w, h in pixels, hero pixel x, y on the target map).
    spawns: (unit type id, cell c, cell r), the enemies (SceneUtil.spawnEnemy)."""
    o = W().byte(1).utf("tiles").utf("").int(16).int(16).int(mw).int(mh).byte(1)
    for c in range(mw):
        for r in range(mh):
            o.int(1 if wall(c, r) else 2 if path(c, r) else 0)
    for c in range(mw):
        for r in range(mh):
            o.byte(0)
    for c in range(mw):
        for r in range(mh):
            o.byte(1 if wall(c, r) else 0)
    o.bool(bool(spawns))
    if spawns:
        o.int(len(spawns))
        for unit, c, r in spawns:
            o.int(unit).int(c).int(r)
    o.int(0).int(0).int(0)                      # the three object groups
    o.int(len(actors))
    for c, r, type_id, direction, state in actors:
        x, y = cell(c, r)
        o.int(x).int(y).int(type_id).byte(direction).byte(state)
    o.int(len(triggers))
    for x, y, w, h, stype, script_name, npc, repeatable in triggers:
        o.short(x).short(y).short(w).short(h).byte(stype).bool(False).utf(script_name).short(npc).bool(repeatable)
    o.byte(len(warps))
    for target, x, y, w, h, tx, ty in warps:
        o.utf(target).short(w).short(x).short(h).short(y).int(tx).int(ty)
    o.byte(0)                                   # animation layers
    o.int(0x000000)                             # background colour
    put(name + ".map", bytes(o.b))


# Script opcodes (MusicPlayer): a game command is (CMD, [command, args...]).
CMD, END, GOTO, SET, IF, WAIT, TEXT, CHOICE = range(8)


def script(name, blocks, labels=None, globals_=()):
    """A script (MusicPlayer.parse): globals (name, value); labels {name: block index}, "main" the
    entry; blocks (opcode, int params, texts). In a text box the capitals D W R G Y are colour
    codes (ColorCodes: default, white, red, green, yellow), not letters."""
    o = W().short(len(globals_))
    for n, v in globals_:
        o.utf(n).int(v)
    labels = labels or {}
    o.short(len(labels))
    for n, b in labels.items():
        o.utf(n).short(b)
    o.short(len(blocks))
    for block in blocks:
        op, params, texts = (list(block) + [[], []])[:3]
        o.short(op).byte(len(params))
        for v in params:
            o.int(v)
        o.byte(len(texts))
        for t in texts:
            o.utf(t)
    put(name, bytes(o.b))


def unit_sprite(name, rgb, extra=0):
    """A map actor's sheet: frames 0-3 stand facing down, up, left, right, 4-11 two steps per
    facing; actions 0-3 stand, 4-7 walk; extra actions after them flash a ring (an effect)."""
    parts = [("fill", rgb, 14, 20), ("fill", 0xf0d0a0, 10, 8), ("fill", 0x202020, 4, 4),
             ("fill", 0xfff080, 24, 4), ("fill", 0xfff080, 4, 24)]
    eyes = [[(2, -4, -24)], [], [(2, -6, -24)], [(2, 2, -24)]]
    boxes = [(1, -7, -20, 14, 20)]
    frames = [([(0, -7, -20), (1, -5, -28)] + eyes[d], boxes) for d in range(4)]
    for d in range(4):
        for step in (-2, 2):
            frames.append(([(0, -7 + step // 2, -20), (1, -5, -28 + abs(step) // 2)] + eyes[d], boxes))
    ring = len(frames)
    for k in range(3):
        s = 8 + 8 * k
        frames.append(([(3, -12, -s - 14), (3, -12, s - 14), (4, -s - 2, -26), (4, s - 2, -26)], []))
    acts = [[(d, 100)] for d in range(4)] + [[(4 + 2 * d, 150), (5 + 2 * d, 150)] for d in range(4)]
    acts += [[(ring, 900), (ring + 1, 900), (ring + 2, 900)] for _ in range(extra)]
    anim(name, [], parts, frames, acts)


def maps():
    """The first two maps, the unit table and sheets of their actors, their scripts, the warp
    marker, the text box and a second tune."""
    # /Npc.bin (GameState.loadUnits): per unit type id an int, the sprite, then the MapInfo
    # record (name, UTF, three ints, description, icon). Row 0 is the hero's.
    units = [("A_00", "少侠"), ("A_01", "村长"), ("A_02", "游人"), ("A_03", "哨兵"),
             ("A_04", "牧人"), ("A_05", "羞怯的人"), ("A_06", "跟班"), ("A_07", "隐士"),
             ("A_06", "小狗")] + [("A_08", "山魈")] * 6
    table("Npc.bin", [W().int(i).utf(spr).utf(n).utf("").int(0).int(0).int(0).utf("").utf("")
                      for i, (spr, n) in enumerate(units)])
    for spr, rgb in (("A_01", 0x8040a0), ("A_02", 0xc06020), ("A_03", 0x606060), ("A_04", 0x20a0a0),
                     ("A_05", 0xe060a0), ("A_06", 0x40a040), ("A_07", 0xa0a040)):
        unit_sprite(spr, rgb, extra=2 if spr == "A_03" else 0)

    # /fire.bin (GameConfig.mapLinkName): the warp marker, action 0, a flickering flame.
    anim("fire", [], [("fill", 0xff6010, 12, 12), ("fill", 0xffd040, 6, 8)],
         [([(0, -6, -14), (1, -3, -12)], []), ([(0, -6, -12), (1, -3, -14)], [])], [[(0, 200), (1, 200)]])

    # /U_02, the text box (GameView at messageCenterX, messageY: the top centre of the box): action 0
    # opens it (played once), 1 holds it; 2 and 3 a scroll list's panel and bar.
    parts = [("fill", 0x503020, 236, 60), ("fill", 0xf0e4c0, 230, 60), ("fill", 0x503020, 236, 120),
             ("fill", 0xf0e4c0, 230, 114), ("fill", 0xc04040, 200, 24)]
    frames = [([(0, -118, 12), (1, -115, 15)], []), ([(0, -118, 4), (1, -115, 7)], []),
              ([(0, -118, 0), (1, -115, 3)], []), ([(2, -118, 0), (3, -115, 3)], []), ([(4, 0, 0)], [])]
    anim("U_02", [], parts, frames, [[(0, 100), (1, 100)], [(2, 100)], [(3, 100)], [(4, 100)]])
    midi("1.mid", [67, 71, 74, 79])

    # /map01: 24x30, walls round the edge and a wall at column 10, a path along row 5 and column
    # 20; the hero starts at cell (5, 5) (setting.ini initX/initY). A warp at the foot of the path
    # leads to map02.
    mw, mh = 24, 30
    map_file("map01", mw, mh,
             lambda c, r: c == 0 or r == 0 or c == mw - 1 or r == mh - 1 or (c == 10 and 3 <= r <= 12),
             lambda c, r: r == 5 or (c == 20 and r >= 5),
             actors=[(7, 8, 1, 0, 0), (14, 18, 2, 0, 1), (18, 25, 3, 3, 0)],
             triggers=[(0, 0, 0, 0, 1, "enter1", -1, False),
                       (0, 0, 0, 0, 2, "talk1", 1, True),
                       (0, 0, 0, 0, 2, "talk2", 2, True),
                       (0, 0, 0, 0, 2, "talk3", 3, True),
                       (3 * 16, 12 * 16, 16, 16, 0, "sign", -1, False),
                       (8 * 16, 15 * 16, 32, 16, 4, "gift", -1, False)],
             warps=[("map02", 20 * 16, 27 * 16, 16, 16) + cell(3, 3)])
    script("enter1", [(CMD, [5, 1]), (CMD, [21, 1]), (END,)])
    script("talk1", [(TEXT, [], ["村长：欢迎你，远方的客人。往南的路通向R古树林D，"
                                 "那里有怪东西出没。沿着小路走就不会有事。"]),
                     (CHOICE, [], ["你能替我们去林子里看看吗？", "好", "不了"]),
                     (IF, [0, 0], ["choice", "yes"]),
                     (TEXT, [], ["村长：可惜。改了主意再来找我吧。"]),
                     (END,),
                     (TEXT, [], ["村长：多谢！这把R剑D和这些盘缠你拿着路上用。"]),
                     (CMD, [11, 0]), (CMD, [22, -1, 50]), (CMD, [16, 2]), (CMD, [20, 1]), (CMD, [25, 1]),
                     (TEXT, [], ["你带上了村长的剑，觉得浑身是劲。"]),
                     (END,)],
           {"main": 0, "yes": 5})
    script("talk2", [(TEXT, [], ["游人：停不下来，停不下来！这两条腿就想走。"]),
                     (CMD, [29, 5, 1]),
                     (CHOICE, [], ["边走边卖货，也替人记行程。要做什么？", "买东西", "存档", "不用了"]),
                     (IF, [0, 0], ["choice", "shop"]), (IF, [0, 1], ["choice", "save"]), (END,),
                     (CMD, [24]), (END,), (CMD, [28]), (END,)],
           {"main": 0, "shop": 6, "save": 8})
    script("talk3", [(CMD, [10, 1]), (TEXT, [], ["哨兵：看见北边的村长了吗？林子的事他最清楚。"]),
                     (CMD, [10, 0]), (CMD, [33, 1]),
                     (TEXT, [], ["哨兵：站住！……瞧，我一喊，连游人都站着不动了。"]),
                     (CMD, [33, 0]), (CMD, [8, 3, 8, 1]),
                     (TEXT, [], ["哨兵：南边的关口通往古树林，小心些。"]),
                     (CMD, [9]), (CMD, [15, 0, 106], ["我走啦！"]), (CMD, [21, 2]), (END,)])
    script("sign", [(TEXT, [], ["路牌：北边是村子，南边是关口和古树林。"]),
                    (CMD, [27, 1]), (END,)])
    script("gift", [(CMD, [29, 1, 2]), (CMD, [22, -1, 100]),
                    (TEXT, [], ["草丛里有两瓶药和100文钱，你收下了。"]), (END,)])

    # /map02: 20x24, a path round a grove; a warp back to map01 at the top left; walkers with
    # the other behaviours, and a hermit who gives a reward. Stepping on cell row 6 of the west
    # path plays the vision (cut_scene); the far bottom-right corner runs the ending.
    mw, mh = 20, 24
    grove = lambda c, r: 7 <= c <= 12 and 9 <= r <= 14
    map_file("map02", mw, mh,
             lambda c, r: c == 0 or r == 0 or c == mw - 1 or r == mh - 1 or grove(c, r),
             lambda c, r: c in (3, 16) or r in (3, 20),
             actors=[(15, 6, 4, 0, 2), (5, 17, 5, 0, 3), (10, 18, 6, 0, 4), (13, 5, 8, 0, 5), (16, 20, 7, 2, 0)],
             triggers=[(0, 0, 0, 0, 1, "enter2", -1, False),
                       (0, 0, 0, 0, 3, "story2", -1, False),
                       (0, 0, 0, 0, 2, "talk7", 7, False),
                       (18 * 16, 3 * 16, 16, 16, 4, "road", -1, False),
                       (2 * 16, 6 * 16, 48, 16, 4, "vision", -1, False),
                       (17 * 16, 21 * 16, 32, 32, 4, "ending", -1, False)],
             warps=[("map01", 1 * 16, 1 * 16, 16, 16) + cell(20, 24), ("map03", 3 * 16, 22 * 16, 16, 16) + cell(3, 6)])
    script("enter2", [(TEXT, [], ["古树林。小路绕着一片幽暗的树丛。"]), (END,)])
    script("story2", [(CMD, [13], ["很久以前，一位隐士来到这片林子，|从此再没离开。|"
                                   "有人说他还在等，|等一个配得上他那把剑的人。"]), (CMD, [25, 2]), (END,)])
    script("talk7", [(TEXT, [], ["隐士：你一路找到这里？那这把剑就归你了。"]), (CMD, [25, 3]),
                     (CMD, [32, 1, 7]), (CMD, [29, 4, 1]), (END,)])


def new_game():
    # /tiles.png: three 16x16 tiles in a row: 0 grass, 1 wall, 2 path (each with a darker dot, so
    # scrolling shows).
    cols = [(60, 140, 60), (110, 80, 60), (170, 160, 110)]
    def tile_px(x, y):
        c = cols[x // 16]
        return tuple(v // 2 for v in c) if (x % 16 < 3 and y % 16 < 3) else c
    png_px("tiles.png", 48, 16, tile_px)

    maps()

    # /init (MusicPlayer.parse): no globals; label "main" -> block 0; blocks: game command 16
    # (hero level 1), end.
    o = W().short(0).short(1).utf("main").short(0).short(2)
    o.short(0).byte(2).int(16).int(1).byte(0)
    o.short(1).byte(0).byte(0)
    put("init", bytes(o.b))

    # /A_00, the hero: frames 0-3 stand facing down, up, left, right; 4-11 two walk steps per
    # facing. Each frame has a body box (0) and the type-2 box (where damage numbers spawn).
    # Actions 0-3 stand, 4-7 walk (0 down, 1 up, 2 left, 3 right); the other actions up to 105
    # stand facing down, but for the combat ones and the effects (hero_combat).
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
    # The speech bubble (script command 15, drawn at the speaker's feet on screen): action 106 the
    # bubble's tail above the head, whose first box (type 4) places the bubble; action 104 the
    # bubble (the text is drawn inside it).
    body += [("fill", 0x202020, 104, 30), ("fill", 0xffffff, 102, 28), ("fill", 0xffffff, 6, 6),
             ("fill", 0x202020, 8, 7)]
    frames.append(([(6, -4, -35), (5, -3, -35)], [(4, -52, -64, 104, 30)]))
    frames.append(([(3, 0, 0), (4, 1, 1)], []))
    acts[104] = [(len(frames) - 1, 100)]
    acts.append([(len(frames) - 2, 100)])
    hero_combat(body, frames, acts)
    anim("A_00", [], body, frames, acts)
    # Hero.loadSprites: the skills' screen shakes (/N_jnzp.mid, 11 rows, skill x 3 + tier; frame
    # code -7 starts one), {dx, dy} pairs that sum to zero so the screen settles; the hit offsets
    # (/N_00.mid, /skill_m.mid) in hero_combat.
    shake = [3, 2, -6, -4, 6, 4, -6, -4, 3, 2]
    o = W().int(11)
    for _ in range(11):
        o.int(len(shake))
        for v in shake:
            o.int(v)
    put("N_jnzp.mid", bytes(o.b))


def ending():
    # /ending (MusicPlayer.parse): the end of the story. No globals; label "main" -> block 0;
    # blocks: the credits (opcode 9: lines split by '|', x 40; they scroll up with "跳过", the right
    # soft key skips), game command 34 (the ending screen; a key there returns to the title), end.
    credits = "乱世天劫|仙剑邪尊||制作人员||策划|程序|美术|音乐|测试||感谢您的游玩"
    o = W().short(0).short(1).utf("main").short(0).short(3)
    o.short(9).byte(1).int(40).byte(1).utf(credits)
    o.short(0).byte(1).int(34).byte(0)
    o.short(1).byte(0).byte(0)
    put("ending", bytes(o.b))


def cut_scene():
    """The hermit's cut-scene on map02: its map, the .scene and the script that plays it."""
    # /scene1.map: the clearing the scene shows, one screen (15x20 cells) with a path across it.
    map_file("scene1", 15, 20, lambda c, r: c == 0 or c == 14 or r == 0 or r == 19 or (4 <= c <= 9 and r == 5),
             lambda c, r: r == 10 or c == 7)
    # /s1.scene (SceneUtil.loadScene): short ticks; UTF map ("" none); byte n objects (byte kind,
    # short first, end tick, short k, k x (short x, y, action, tick), UTF sheet); byte n actions
    # (byte 0: short tick, byte speaker (-1 none), byte, UTF text; byte 1: short tick, int colour
    # a, b, int flashes, bool flash, bool shake, int shake ticks); byte n camera elements.
    o = W().short(70).utf("scene1").byte(2)
    objs = [(1, [(40, 168, 7, 0), (112, 168, 3, 24), (112, 168, 3, 70)], "A_07"),   # the hermit walks in
            (1, [(220, 168, 2, 0), (220, 168, 6, 24), (136, 168, 2, 44), (136, 168, 2, 70)], "A_04")]
    for kind, keys, sheet in objs:
        o.byte(kind).short(0).short(70).short(len(keys))
        for x, y, a, t in keys:
            o.short(x).short(y).short(a).short(t)
        o.utf(sheet)
    o.byte(3)
    o.byte(0).short(26).byte(-1).byte(0).utf("隐士：这把剑，我守了三十年。")
    o.byte(0).short(46).byte(-1).byte(0).utf("旅人：老人家，我愿替您走下去。")
    o.byte(1).short(60).int(0xffffff).int(0x000000).int(6).bool(True).bool(True).int(6)
    o.byte(0)
    put("s1.scene", bytes(o.b))
    script("vision", [(TEXT, [], ["林中传来一阵低语……"]), (10, [], ["s1"]),
                      (TEXT, [], ["低语散去，林中又静了下来。"]), (END,)])


# The eight skills' names and descriptions (/Magic.bin; the menu's skills tab): 0-3 cast with
# 1/7/9/0, 4-7 raise a stat per level (Hero.upgradeStat).
SKILLS = [("百裂", "挥剑斩出百道剑气，伤及前方的敌人"), ("灭地", "以剑击地，震伤身边的敌人"),
          ("善念", "心存善念，佛光护体，伤及近身的敌人"), ("诛仙", "引动诛仙剑阵，重创大片敌人"),
          ("静气", "每升一级，生命上限增加10%"), ("凝神", "每升一级，法力上限增加10%"),
          ("蓄力", "每升一级，闪避增加5"), ("入微", "每升一级，暴击增加5")]


def ui_sheet(name, parts, frames, actions):
    """A sheet of shape and text parts only (see anim()); frames: {index: (pieces, boxes)}, the
    rest empty."""
    anim(name, [], parts, frames, actions)


def menu():
    # The menus (MenuScreen) on the 240x320 screen: /U_01, its icons and images, and the item and
    # mission tables.
    BG, BAR, HI, LINE, GOLD = 0x1c2438, 0x303c58, 0x5a6a9a, 0x8090c0, 0xe0c060
    PANEL, TAN, LIGHT, CELL, DIM = 0x2c3a5c, 0x8c7850, 0xd8d0b0, 0x283450, 0xa0a8c0
    parts, frames = [], {}

    def part(p):
        if p not in parts:
            parts.append(p)
        return parts.index(p)

    fill = lambda rgb, x, y, w, h: (("fill", rgb, w, h), x, y)
    rect = lambda rgb, x, y, w, h: (("rect", rgb, w - 1, h - 1), x, y)
    text = lambda rgb, x, y, s: (("text", rgb, s), x, y)

    def frame(k, ops, boxes=(), screen=True):
        # screen: ops and boxes in screen pixels (the frame is drawn at the screen's centre,
        # GameState.offsetX/offsetY); otherwise relative to where MenuScreen draws the frame.
        dx, dy = (-120, -160) if screen else (0, 0)
        frames[k] = ([(part(p), x + dx, y + dy) for p, x, y in ops],
                     [(0, x + dx, y + dy, w, h) for x, y, w, h in boxes])

    bars = [fill(BAR, 0, 0, 240, 22), fill(BAR, 0, 298, 240, 22)]

    def tabs(active):
        # the tab bar (status, equipment and items, skills, missions; left/right switch)
        ops = [fill(BG, 0, 0, 240, 320)] + bars + [fill(HI, active * 60, 0, 60, 22)]
        for k, s in enumerate(("状态", "装备", "技能", "任务")):
            ops.append(text(0xffffff if k == active else DIM, k * 60 + 18, 4, s))
        return ops

    merit = [rect(LINE, 4, 246, 232, 24), text(GOLD, 10, 250, "功德")]
    soft = [(4, 302, 28, 16), (208, 302, 28, 16)]
    # Frame 0, the status tab: 0 HP bar (MP bar one height lower), 1 experience bar, 2 confirm
    # (back one width right), 3 merit, 4/5 the icons bound to # and *, 6 attack (critical below),
    # 7 defence (dodge below), 8 experience, 9 HP (MP below), 10 the hero, 11/12 level, 13 HP
    # potion, 14 MP potion, 15 "*", 16 "#".
    frame(0, tabs(0) + [rect(LINE, 4, 26, 232, 88), rect(LINE, 8, 30, 80, 72), fill(0x101018, 136, 57, 80, 6),
                        fill(0x101018, 136, 75, 80, 6), fill(0x101018, 136, 96, 80, 6),
                        rect(LINE, 4, 120, 232, 44), rect(LINE, 4, 170, 232, 30)] + merit,
          [(136, 57, 80, 18), (136, 96, 80, 6), (4, 302, 204, 16), (48, 250, 100, 16), (168, 176, 16, 16),
           (56, 176, 16, 16), (12, 126, 36, 18), (124, 126, 36, 18), (100, 92, 28, 16), (100, 54, 28, 18),
           (8, 30, 80, 58), (100, 32, 28, 16), (140, 31, 60, 16), (12, 178, 28, 16), (124, 178, 28, 16),
           (76, 178, 10, 16), (188, 178, 10, 16)])
    # Frame 1, equipment and items: 0 the item grid (4 columns of 36x28), 1 the worn items (one
    # per 24 rows), 2 the categories, 3 the description, 4/5 confirm/back, 6 (unused), 7 merit,
    # 8 the item's name, 9 the counts (centred under each icon).
    cells = [fill(CELL, 83 + 36 * c, 29 + 28 * r, 18, 18) for c in range(4) for r in range(4)]
    frame(1, tabs(1) + [rect(LINE, 4, 26, 72, 126), rect(LINE, 78, 26, 158, 126), rect(LINE, 4, 156, 232, 84)]
          + cells + merit,
          [(84, 30, 36, 28), (48, 30, 16, 24), (10, 31, 28, 24), (8, 178, 224, 56)] + soft
          + [(0, 0, 0, 0), (48, 250, 100, 16), (8, 160, 224, 16), (92, 46, 36, 28)])
    # Frame 2, skills (4 rows of 32): 0 icons, 1 "upgrade", 2 the level pips, 3 the scroll bar,
    # 4 the description, 5/6 confirm/back, 7 names, 8 merit.
    rows = [fill(CELL, 4, 30 + 32 * r, 216, 28) for r in range(4)]
    pips = [fill(0x404860, 70 + 10 * j, 38 + 32 * r, 8, 8) for j in range(5) for r in range(4)]
    frame(2, tabs(2) + rows + pips + [fill(BAR, 224, 30, 6, 128), rect(LINE, 4, 166, 232, 74)] + merit,
          [(10, 34, 16, 32), (172, 35, 28, 32), (70, 38, 10, 32), (224, 30, 6, 128), (8, 172, 224, 64)] + soft
          + [(32, 35, 28, 32), (48, 250, 100, 16)])
    # Frame 3, the mission: 0/4 the description's label and text, 1/5 the target's, 2/3
    # confirm/back.
    frame(3, tabs(3) + [rect(LINE, 4, 28, 232, 136), rect(LINE, 4, 166, 232, 76)],
          [(12, 32, 28, 16), (12, 170, 28, 16)] + soft + [(12, 52, 216, 108), (12, 190, 216, 48)])
    # Frame 4, the shop: 0 the grid (6 columns of 34x30, 4 rows shown), 1 the scroll bar, 2 the
    # description, 3/4 confirm/back, 5 merit, 6 the name, 7 buy and sell, 8 (unused), 9 counts
    # (centred under each icon).
    cells = [fill(CELL, 19 + 34 * c, 55 + 30 * r, 18, 18) for c in range(6) for r in range(4)]
    frame(4, [fill(BG, 0, 0, 240, 320)] + bars + [text(0xffffff, 92, 4, "随身商店"), rect(LINE, 4, 50, 232, 126),
                                                  fill(BAR, 228, 56, 6, 96), rect(LINE, 4, 178, 232, 68)]
          + cells + [rect(LINE, 4, 250, 232, 24), text(GOLD, 10, 254, "功德")],
          [(20, 56, 34, 30), (228, 56, 6, 96), (10, 200, 220, 44)] + soft
          + [(48, 254, 100, 16), (10, 182, 220, 16), (76, 30, 60, 18), (0, 0, 0, 0), (28, 72, 34, 30)])
    frame(5, [rect(GOLD, -2, -2, 20, 20)], screen=False)             # the worn slot's marker
    frame(6, [fill(HI, -4, -3, 36, 20)], screen=False)               # a highlighted label
    # Frame 7, the potion panel: 0 title, 1 "use", 2 "set" (to * or #), 3/4 the highlight of each.
    frame(7, [fill(PANEL, -60, -46, 120, 92), rect(LINE, -60, -46, 120, 92), fill(LINE, -56, -20, 112, 1)],
          [(-14, -40, 28, 16), (-14, -12, 28, 16), (-14, 14, 28, 16), (-14, -12, 28, 16), (-14, 14, 28, 16)],
          screen=False)
    frame(8, [fill(HI, -4, -3, 36, 20)], screen=False)
    frame(13, [rect(GOLD, -6, -4, 68, 22)], screen=False)            # the settings cursor
    # Frame 14, the settings list: 0-3 the entries, 4 (unused), 5/6 confirm/back.
    frame(14, [fill(PANEL, 50, 70, 140, 136), rect(LINE, 50, 70, 140, 136), text(0xffffff, 96, 74, "系统设置")]
          + bars, [(92, 98 + 26 * i, 56, 16) for i in range(4)] + [(0, 0, 0, 0)] + soft)
    # Frame 16, help: 0 title, 1 the text, 2 the scroll track.
    frame(16, [fill(PANEL, -110, -140, 220, 276), rect(LINE, -110, -140, 220, 276), fill(BAR, 93, -112, 6, 236)],
          [(-14, -134, 28, 16), (-102, -112, 188, 236), (92, -112, 8, 236)], screen=False)
    # Frame 17, buy or sell how many: 0 title, 1 name, 2 count, 3 total, 4/5 their labels.
    frame(17, [fill(PANEL, -80, -52, 160, 104), rect(LINE, -80, -52, 160, 104), fill(LINE, -76, -28, 152, 1),
               text(GOLD, -16, 0, "<"), text(GOLD, 50, 0, ">")],
          [(-14, -46, 28, 16), (-70, -22, 140, 16), (-10, 0, 60, 16), (-10, 24, 60, 16), (-70, 0, 28, 16),
           (-70, 24, 28, 16)], screen=False)
    frame(21, [fill(LINE, 0, 0, 6, 16)], screen=False)               # a scroll bar's thumb
    # Frame 22, upgrade a skill: 0 title, 1 the question, 2 the cost.
    frame(22, [fill(PANEL, -80, -44, 160, 88), rect(LINE, -80, -44, 160, 88), text(GOLD, -60, 10, "功德")],
          [(-14, -38, 28, 16), (-74, -14, 148, 16), (-20, 10, 80, 16)], screen=False)
    # Frame 23, save: 0-2 the slot names, 3-5 their title and detail lines; frame 24 the cursor.
    ops = [fill(BG, 0, 0, 240, 320)] + bars + [text(0xffffff, 92, 4, "保存游戏"), text(0xffffff, 4, 302, "确定"),
                                             text(0xffffff, 208, 302, "返回")]
    for i in range(3):
        ops += [fill(BAR, 16, 46 + 70 * i, 208, 20), fill(LIGHT, 16, 66 + 70 * i, 208, 40)]
    frame(23, ops, [(20, 48 + 70 * i, 42, 16) for i in range(3)] + [(16, 70 + 70 * i, 208, 36) for i in range(3)])
    frame(24, [rect(GOLD, -2, -26, 212, 66), rect(GOLD, -1, -25, 210, 64)], screen=False)
    # Frame 25, a question or result (black or white text in box 0); frame 46 (action 20) a
    # message over it.
    frame(25, [fill(TAN, -90, -40, 180, 64), rect(0x403020, -90, -40, 180, 64)], [(-84, -34, 168, 52)],
          screen=False)
    # Frame 33, music: 0 title, 1 the hint, 2 the on/off image.
    frame(33, [fill(PANEL, -80, -46, 160, 92), rect(LINE, -80, -46, 160, 92)],
          [(-14, -40, 28, 16), (-76, 16, 152, 26), (-11, -14, 22, 20)], screen=False)
    # Frame 39, the system menu (天书): 0 the entries (one every two heights, 20 down), 1/2
    # confirm/back; frame 45 its cursor; frames 52/53 its opening (action 26).
    frame(39, [fill(PANEL, 50, 80, 140, 110), rect(LINE, 50, 80, 140, 110), text(0xffffff, 108, 84, "天书")] + bars,
          [(92, 100, 56, 16)] + soft)
    frame(45, [rect(GOLD, -6, -4, 68, 22)], screen=False)
    frame(52, [fill(PANEL, 50, 125, 140, 20)] + bars)
    frame(53, [fill(PANEL, 50, 100, 140, 70)] + bars)
    frame(46, [fill(LIGHT, -90, -40, 180, 64), rect(0x403020, -90, -40, 180, 64)], screen=False)
    frame(47, [rect(GOLD, -3, -3, 22, 22), rect(GOLD, -2, -2, 20, 20)], screen=False)   # grid cursor
    frame(48, [rect(GOLD, -6, -5, 40, 24)], screen=False)                               # skill cursor
    frame(49, [fill(GOLD, 0, 0, 8, 8)], screen=False)                                   # a level pip
    # Frames 50/51: the character menu opening and closing (actions 0 and 1).
    frame(50, [fill(BG, 60, 80, 120, 160), rect(LINE, 60, 80, 120, 160)])
    frame(51, [fill(BG, 30, 40, 180, 240), rect(LINE, 30, 40, 180, 240)])
    # Actions: 0/1 open/close, 2-5 the tabs, 6 the shop, 14 a pip, 20 message, 21/22 cursors, 26/27
    # the system menu's opening and rest; the others are unused (an empty frame).
    acts = [[(9, 100)] for _ in range(28)]
    acts[0], acts[1] = [(50, 100), (51, 100)], [(51, 100), (50, 100)]
    for k in range(5):
        acts[2 + k] = [(k, 100)]
    acts[14], acts[20], acts[21], acts[22] = [(49, 100)], [(46, 100)], [(47, 100)], [(48, 100)]
    acts[26], acts[27] = [(52, 100), (53, 100)], [(39, 100)]
    ui_sheet("U_01", parts, frames, acts)

    # Images: the HP (top half) and MP (bottom half) bar, the experience bar, the music switch
    # (on at left, off at right, 22x20 each).
    png_px("u_04.png", 80, 12, lambda x, y: (210, 40, 40) if y < 6 else (50, 90, 220))
    png("ui_23.png", 80, 6, (220, 200, 80))
    png_px("u_muic.png", 44, 20, lambda x, y: (250, 250, 250) if (16 <= x < 22 if x < 22 else 22 <= x < 28)
           and 3 <= y < 17 else (60, 170, 60) if x < 22 else (90, 90, 90))

    # Icons (16x16, a colour and one character): /icon_1 frame and action k: supplies 0-13,
    # skills 14-21, 22 the cooldown cover; /icon_0 equipment id - 14.
    def icons(name, marks, extra=()):
        ps, fs = [], []
        for rgb, ch in marks:
            fs.append(([(len(ps), 0, 0), (len(ps) + 1, 2, 1)], []))
            ps += [("fill", rgb, 16, 16), ("text", 0xffffff, ch)]
        for p in extra:
            fs.append(([(len(ps), 0, 0)], []))
            ps.append(p)
        ui_sheet(name, ps, dict(enumerate(fs)), [[(k, 100)] for k in range(len(fs))])
    sup = [(0xc03030, "血")] * 4 + [(0x3050c0, "气")] * 4 + [(0xb08020, c) for c in "攻防敏暴全"] + [(0xc0a000, "悟")]
    sup = [(rgb - 0x100000 * (k % 4) if k < 8 else rgb, ch) for k, (rgb, ch) in enumerate(sup)]
    icons("icon_1", sup + [(0x406080, c) for c in "百灭善诛静凝蓄入"], [("fill", 0x000000, 20, 20)])
    icons("icon_0", [(0x806040, "衣")] * 7 + [(0x804080, "饰")] * 8 + [(0x407060, "鞋")] * 7 + [(0x708090, "剑")] * 4)

    # /Supply.bin, exactly 14 records: int; name; description (also the message on use); int; HP,
    # MP restored; attack, defence, dodge, critical, level added for good; buy price; int.
    sup = [("小还丹", "恢复生命50点", 50, 0, 0, 0, 0, 0, 0, 20), ("中还丹", "恢复生命150点", 150, 0, 0, 0, 0, 0, 0, 60),
           ("大还丹", "恢复生命400点", 400, 0, 0, 0, 0, 0, 0, 150),
           ("九转还丹", "恢复生命1000点", 1000, 0, 0, 0, 0, 0, 0, 400),
           ("小回气丹", "恢复法力30点", 0, 30, 0, 0, 0, 0, 0, 20), ("中回气丹", "恢复法力80点", 0, 80, 0, 0, 0, 0, 0, 60),
           ("大回气丹", "恢复法力200点", 0, 200, 0, 0, 0, 0, 0, 150),
           ("九转回气丹", "恢复法力500点", 0, 500, 0, 0, 0, 0, 0, 400),
           ("力量果", "攻击永久增加2", 0, 0, 2, 0, 0, 0, 0, 800), ("坚韧果", "防御永久增加2", 0, 0, 0, 2, 0, 0, 0, 800),
           ("灵巧果", "闪避永久增加1", 0, 0, 0, 0, 1, 0, 0, 800), ("慧心果", "暴击永久增加1", 0, 0, 0, 0, 0, 1, 0, 800),
           ("五行果", "攻击和防御永久增加1", 0, 0, 1, 1, 0, 0, 0, 1200), ("悟道丹", "等级提升一级", 0, 0, 0, 0, 0, 0, 1, 3000)]
    rec = []
    for i, (n, d, hp, mp, atk, de, dodge, crit, lv, price) in enumerate(sup):
        rec.append(W().int(i).utf(n).utf(d).int(0).int(hp).int(mp).int(atk).int(de).int(dodge).int(crit).int(lv)
                   .int(price).int(0))
    table("Supply.bin", rec)
    # /Equipment.bin, 26 records, ids 14-39: 14-20 clothes (HP), 21-28 accessories (critical, MP),
    # 29-35 shoes (dodge), 36-39 weapons (attack). int; name; description; level (compared when
    # one replaces another); colour 0-8; price; int; level needed; attack, dodge, critical, HP, MP.
    eq = []
    for t, n in enumerate(("布衣", "皮甲", "锁子甲", "青铜甲", "玄铁甲", "金丝甲", "天蚕宝衣")):
        hp = (20, 50, 90, 140, 200, 280, 400)[t]
        eq.append((n, "生命+%d" % hp, t, (100, 300, 800, 1500, 3000, 6000, 12000)[t], (1, 3, 6, 10, 15, 20, 30)[t],
                   0, 0, 0, hp, 0))
    for t, n in enumerate(("玉坠", "护身符", "灵珠", "翡翠环", "紫金铃", "龙纹佩", "凤羽钗", "女娲石")):
        crit, mp = ((1, 0), (0, 30), (2, 20), (0, 80), (3, 40), (4, 80), (5, 120), (6, 200))[t]
        d = "，".join(s for s in ("暴击+%d" % crit if crit else "", "法力+%d" % mp if mp else "") if s)
        eq.append((n, d, max(0, t - 1), (150, 150, 500, 1000, 2000, 4000, 8000, 15000)[t],
                   (1, 1, 4, 8, 12, 16, 22, 30)[t], 0, 0, crit, 0, mp))
    for t, n in enumerate(("草鞋", "布靴", "皮靴", "快靴", "追风靴", "踏云靴", "神行靴")):
        dodge = (1, 2, 3, 4, 5, 6, 8)[t]
        eq.append((n, "闪避+%d" % dodge, t, (100, 300, 800, 1500, 3000, 6000, 12000)[t],
                   (1, 3, 6, 10, 15, 20, 30)[t], 0, dodge, 0, 0, 0))
    for t, n in enumerate(("铁剑", "青锋剑", "龙泉剑", "轩辕剑")):
        atk = (5, 12, 25, 50)[t]
        eq.append((n, "攻击+%d" % atk, t * 2, (500, 2000, 6000, 20000)[t], (1, 5, 12, 25)[t], atk, 0, 0, 0, 0))
    colour = (0, 0, 1, 1, 3, 3, 5, 5)
    table("Equipment.bin", [W().int(14 + i).utf(n).utf(d).int(lv + 1).int(colour[lv]).int(price).int(0).int(req)
                            .int(atk).int(dodge).int(crit).int(hp).int(mp)
                            for i, (n, d, lv, price, req, atk, dodge, crit, hp, mp) in enumerate(eq)])
    # /MissionGuild.bin: int; the story goal (description, target), one per mission page (script
    # command 25 turns the page).
    ms = [("你在村中醒来，想不起自己是谁。听说村子北边住着一位长者。", "去北边找长者谈谈"),
          ("长者说南边的古林近来常有怪事，请你去查看。", "穿过村南的大门，进入古林"),
          ("古林深处住着一位隐士，据说他在等一个配得上他宝剑的人。", "在古林中找到隐士"),
          ("隐士把宝剑交给了你，古林里的怪事却还没有平息。", "回村向长者复命")]
    table("MissionGuild.bin", [W().int(i).utf(d).utf(t) for i, (d, t) in enumerate(ms)])


def chests():
    """The chest sheet and the chest table."""
    # /A_14 (GameConfig.boxSprite), drawn at the chest's cell centre: action 0 closed, 1 opened.
    anim("A_14", [], [("fill", 0x704010, 16, 12), ("fill", 0xe0b030, 16, 2), ("fill", 0x201008, 12, 6),
                      ("fill", 0x905020, 16, 4)],
         [([(0, -8, -10), (1, -8, -6)], [(1, -8, -10, 16, 12)]),
          ([(0, -8, -10), (2, -6, -8), (3, -8, -14)], [(1, -8, -10, 16, 12)])], [[(0, 100)], [(1, 100)]])
    # /Treasure.bin (GameConfig.treasurePrefix; TreasureChest.readState): int; label (the maps whose
    # name starts with it); cell x, y; equipment index (item 14 + index, 99 none); supply index (99
    # none); count (of each); merit.
    table("Treasure.bin", [W().int(0).utf("map01").int(3).int(5).int(7).int(0).int(2).int(300),
                           W().int(1).utf("map01").int(7).int(3).int(99).int(99).int(0).int(0)])


def world_map():
    """The world map: /Bmap, /MapLv.bin, the waystone script and three of its places."""
    # /bmap.png, the world map (360x320, map coordinates): sea with land patches, so scrolling shows.
    def px(x, y):
        land = (x // 40 + y // 40) % 3 != 0
        return (90, 140, 70) if land else (40, 80, 150)
    png_px("bmap.png", 360, 320, px)
    # /Bmap (WorldMapView): frame 9 the map (drawn from its top left) with the 13 place boxes
    # (type 1 marked by frame 6, type 3 by frame 5); frame 8 the top bar drawn at the screen
    # centre, its box 0 the name box; frame 7 the cursor; action 1 (frames 10, 11) the mark of
    # the current place.
    parts = [(0, 0, 0, 360, 320), ("fill", 0x202030, 240, 40), ("fill", 0xf0e040, 10, 10),
             ("fill", 0xe04040, 10, 10), ("fill", 0xffffff, 16, 2), ("fill", 0xffffff, 2, 16),
             ("fill", 0xff8000, 20, 3), ("fill", 0xffd080, 14, 3)]
    spots = [(250, 260, 1), (150, 200, 3), (90, 90, 1), (300, 160, 1), (200, 40, 1), (40, 40, 1),
             (230, 150, 1), (70, 250, 1), (320, 50, 3), (120, 140, 1), (280, 80, 3), (30, 160, 1),
             (180, 280, 3)]
    frames = [([], []) for _ in range(12)]
    frames[5] = ([(3, -5, -5)], [])
    frames[6] = ([(2, -5, -5)], [])
    frames[7] = ([(4, -8, -1), (5, -1, -8)], [])
    frames[8] = ([(1, -120, -160)], [(4, -100, -152, 200, 24)])
    # Boxes under 16 pixels wide: the cursor steps 8 pixels and snaps back to the centre of a box
    # it is still inside.
    frames[9] = ([(0, 0, 0)], [(t, x - 6, y - 6, 12, 12) for x, y, t in spots])
    frames[10] = ([(6, -10, 8)], [])
    frames[11] = ([(7, -7, 8)], [])
    anim("Bmap", ["bmap.png"], parts, frames, [[(9, 100)], [(10, 300), (11, 300)]])
    # /MapLv.bin (MapLevelLoader): per map an int, its name and the place (hotspot) it belongs to.
    lv = [("map01", 0), ("map02", 0), ("Map_01", 0), ("Map_12", 1), ("Map_65", 7)]
    table("MapLv.bin", [W().int(i).utf(n).int(k) for i, (n, k) in enumerate(lv)])
    # The waystone (a touch-once trigger): opens places 0 and 7 (flags 0 and 7; the elder's flag 1
    # opens place 1), then the world map with an autosave (game command 19).
    script("road", [(TEXT, [], ["路牌：由此可往四方。"]), (CMD, [20, 0]), (CMD, [20, 7]), (CMD, [19]), (END,)])
    # A save stone two cells left of the arrival: the save screen (game command 28).
    script("stone", [(TEXT, [], ["石碑：可在此存档。"]), (CMD, [28]), (END,)])
    # The places: the hero arrives at WorldMapView's entry point; a warp leads back to the
    # village or the woods, and a waystone stands by the path. Map_65 is a special scene (no save).
    # (The HUD shows only more than 3 rows from the top and bottom edges.)
    for name, mw, mh, (ax, ay), back in (("Map_01", 22, 52, (18, 46), "map01"), ("Map_12", 14, 40, (11, 34), "map02"),
                                         ("Map_65", 10, 48, (6, 42), "map01")):
        map_file(name, mw, mh, lambda c, r, mw=mw, mh=mh: c == 0 or r == 0 or c == mw - 1 or r == mh - 1,
                 lambda c, r, ax=ax: c == ax or r == 2,
                 triggers=[(2 * 16, 2 * 16, 16, 16, 4, "road", -1, False),
                           ((ax - 2) * 16, ay * 16, 16, 16, 4, "stone", -1, False)],
                 warps=[(back, ax * 16, 1 * 16, 16, 16) + cell(5, 5)])


def hero_combat(body, frames, acts):
    """The hero's combat actions on /A_00, added to its parts, frames and actions before
    new_game writes it; then the hit offsets and the skill sheets. Hero.updateSprite plays 8-31,
    the six combo steps (8 + 4 x step + facing: wind-up, the strike with the attack box (type 1),
    then the window for the next press, frame code -1 (-2 for step 4, Hero.fireNormal; none after
    the last step)), 48-51 hurt, 61 the fall, 105 lying (then the revive prompt), 67 getting up.
    /A_00 is also every actor's effect sheet: 32-46 hit sparks (35-38 on the hero, 39-42 on an
    enemy) and 58 the level-up, drawn centred on their point."""
    p = len(body)
    body += [("fill", 0xd0d8e8, 4, 16), ("fill", 0xd0d8e8, 16, 4), ("fill", 0xfff080, 22, 5),
             ("fill", 0xfff080, 5, 22), ("fill", 0xe04040, 14, 22), ("fill", 0x3050c0, 14, 14),
             ("fill", 0x3050c0, 22, 10)]
    blade_v, blade_h, slash_h, slash_v, hurt, kneel, lying = range(p, p + 7)
    eyes = [[(2, -4, -20)], [], [(2, -6, -20)], [(2, 2, -20)]]
    boxes = [(0, -7, -22, 14, 22), (2, -7, -30, 14, 8)]

    def frame(pieces, extra=()):
        frames.append((pieces, boxes + list(extra)))
        return len(frames) - 1

    def pose(d, torso=0, dx=0):
        return [(torso, -7 + dx, -22), (1, -5 + dx, -24)] + [(2, x + dx, y) for _, x, y in eyes[d]]
    wind = [(blade_v, 6, -30), (blade_v, -10, -30), (blade_v, 6, -30), (blade_v, -10, -30)]
    strike = [[(blade_v, -2, -4), (slash_h, -11, 8)], [(blade_v, -2, -40), (slash_h, -11, -42)],
              [(blade_h, -22, -14), (slash_v, -26, -24)], [(blade_h, 6, -14), (slash_v, 21, -24)]]
    reach = [(1, -14, -8, 28, 26), (1, -14, -46, 28, 26), (1, -32, -26, 26, 28), (1, 6, -26, 26, 28)]
    follow = [(blade_v, -2, -6), (blade_v, -2, -34), (blade_h, -18, -14), (blade_h, 2, -14)]
    for d in range(4):
        w = frame(pose(d) + [wind[d]])
        s = frame(pose(d) + strike[d], [reach[d]])
        f = frame(pose(d) + [follow[d]])
        for step in range(6):
            window = [(f, -1 if step < 4 else -2)] * 3 if step < 5 else [(s, 100)]
            acts[8 + 4 * step + d] = [(w, 100), (s, 100)] + window + [(f, 100)]
        h = frame(pose(d, hurt, 1))
        acts[48 + d] = [(h, 100), (frame(pose(d)), 100), (h, 100)]
    down = frame([(kneel, -7, -14), (1, -5, -18)])
    flat = frame([(lying, -11, -10), (1, 11, -10)])
    acts[61] = [(frame(pose(0, hurt)), 100), (down, 150), (flat, 150), (flat, 150)]
    acts[105] = [(flat, 100)] * 6
    acts[67] = [(flat, 150), (down, 150), (0, 150)]
    # effects: a cross of two bars growing and shrinking; the level-up, two gold bars rising
    q = len(body)
    for rgb in (0xff5040, 0xfff0a0, 0xffd040):
        for n in (6, 12, 18):
            body += [("fill", rgb, n, 3), ("fill", rgb, 3, n)]
    for a in range(32, 47):
        k = q + 6 * (0 if 35 <= a <= 38 else 1 if 39 <= a <= 42 else 2)
        acts[a] = [(frame([(k + i, -n // 2, -1), (k + i + 1, -1, -n // 2)]), 100)
                   for i, n in ((0, 6), (2, 12), (4, 18), (2, 12))]
    body += [("fill", 0xffe040, 24, 3)]
    acts[58] = [(frame([(len(body) - 1, -12, 10 - 8 * k), (len(body) - 1, -12, -4 - 8 * k)]), 100)
                for k in range(6)]

    # /N_00.mid (ImageLoader.loadIntTables: int rows, per row int subs, per sub int n, n ints): per
    # action {dx, dy} per frame, the step the hero takes along his facing: the strike lunges 4, a
    # hit pushes him back 2.
    o = W().int(len(acts))
    for a, act in enumerate(acts):
        step = [4 if 8 <= a <= 31 and i == 1 else -2 if 48 <= a <= 51 and i != 1 else 0 for i in range(len(act))]
        o.int(2)
        for _ in range(2):
            o.int(len(step))
            for v in step:
                o.int(v)
    put("N_00.mid", bytes(o.b))

    # Skill sheets (Hero.loadSkillAnims; skill 0: 01-03, 1: 07-09, 2: 04-06, 3: 10-11 by tier): the
    # hero and the skill's square of bars (skill 0 ahead of him, the others round him), actions 0-3
    # by facing (skill 3 one action), five frames, the middle three with the attack box (type 1),
    # the last with frame code -7 (the screen shake).
    # /skill_m.mid (ImageLoader.loadSkillFrames: int skills, then the N_00 layout in shorts): per
    # skill, tier and action {dx, dy} per frame; skill 0 lunges 2.
    o = W().int(4)
    for skill, names in ((0, (1, 2, 3)), (1, (7, 8, 9)), (2, (4, 5, 6)), (3, (10, 11))):
        facings = 1 if skill == 3 else 4
        o.int(3 * facings)
        for _ in range(3 * facings):
            o.int(2)
            for _ in range(2):
                o.int(5)
                for k in range(5):
                    o.short(2 if skill == 0 and 1 <= k <= 3 else 0)
        for tier, n in enumerate(names):
            size = (32, 56, 44, 88)[skill] + 8 * tier
            rgb = ((255, 240, 128), (200, 128, 64), (255, 240, 192), (128, 192, 255))[skill]
            rgb = (rgb[0] << 16) + (rgb[1] << 8) + rgb[2] - 0x101010 * tier
            gs = (size // 2, size * 3 // 4, size)
            parts = [("fill", 0x3050c0, 14, 22), ("fill", 0xf0d0a0, 10, 8)]
            for g in gs:
                parts += [("fill", rgb, g, 4), ("fill", rgb, 4, g)]
            hero = [(0, -7, -22), (1, -5, -24)]
            fr, acs = [], []
            for d in range(facings):
                cx, cy = [(0, 6 + size // 2), (0, -30 - size // 2), (-14 - size // 2, -11),
                          (14 + size // 2, -11)][d] if skill == 0 else (0, -11)
                seq = [len(fr)]
                fr.append((hero, []))
                for j, g in enumerate(gs):
                    h, v = 2 + 2 * j, 3 + 2 * j
                    seq.append(len(fr))
                    fr.append((hero + [(h, cx - g // 2, cy - g // 2), (h, cx - g // 2, cy + g // 2 - 4),
                                       (v, cx - g // 2, cy - g // 2), (v, cx + g // 2 - 4, cy - g // 2)],
                               [(1, cx - size // 2, cy - size // 2, size, size)]))
                seq.append(len(fr))
                fr.append((hero, []))
                acs.append([(f, 100) for f in seq[:-1]] + [(seq[-1], -7)])
            anim("A_00_%02d" % n, [], parts, fr, acs)
    put("skill_m.mid", bytes(o.b))


def combat():
    """Combat: the enemy's sheet, its stats and scripts, the drops' sheet, and map03
    (reached from map02) with its enemies."""
    # /A_08, the goblin (NpcSprite): actions 0-3 stand, 4-7 walk, 8-11 strike (the attack box,
    # type 1, on the middle frame), 12-15 stagger, 16-19 cast (the middle frame, code 0, lets the
    # missile go from its type-4 box, Creature.spawnEffects), 20 fall, 36 the missile (type 1).
    # Every body frame has the body box (0) and the type-2 box (where numbers and sparks show).
    parts = [("fill", 0x50a030, 16, 18), ("fill", 0xd04040, 4, 4), ("fill", 0xe0e0e0, 6, 14),
             ("fill", 0xe0e0e0, 14, 6), ("fill", 0xff4040, 16, 18), ("fill", 0xff8020, 10, 10),
             ("fill", 0xffe040, 6, 6), ("fill", 0x50a030, 12, 10), ("fill", 0x50a030, 6, 4)]
    eyes = [[(1, -6, -14), (1, 2, -14)], [], [(1, -7, -14)], [(1, 3, -14)]]
    boxes = [(0, -8, -18, 16, 18), (2, -8, -22, 16, 22)]
    frames, acts = [], [None] * 37

    def frame(pieces, extra=(), body=True):
        frames.append((pieces, (boxes if body else []) + list(extra)))
        return len(frames) - 1

    def pose(d, torso=0, dy=0):
        return [(torso, -8, -18 + dy)] + [(1, x, y + dy) for _, x, y in eyes[d]]
    claw = [(2, -3, -2), (2, -3, -30), (3, -22, -12), (3, 8, -12)]
    reach = [(1, -12, -8, 24, 22), (1, -12, -34, 24, 22), (1, -28, -20, 24, 20), (1, 4, -20, 24, 20)]
    for d in range(4):
        stand = frame(pose(d))
        acts[d] = [(stand, 100)]
        acts[4 + d] = [(frame(pose(d, 0, -1)), 150), (stand, 150)]
        acts[8 + d] = [(frame(pose(d, 0, 1)), 300), (frame(pose(d) + [claw[d]], [reach[d]]), 100), (stand, 300)]
        acts[12 + d] = [(frame(pose(d, 4)), 100), (stand, 100), (frame(pose(d, 4)), 100)]
        ball = frame(pose(d) + [(5, -5, -36)])
        acts[16 + d] = [(ball, 400), (frame(pose(d) + [(5, -5, -36)], [(4, 0, -12, 1, 1)]), 0), (stand, 400)]
    acts[20] = [(frame(pose(0, 4)), 150), (frame([(7, -6, -10)]), 150), (frame([(8, -3, -4)]), 150)]
    for a in range(21, 36):
        acts[a] = [(0, 100)]
    acts[36] = [(frame([(5, -5, -5)], [(1, -5, -5, 10, 10)], False), 600),
                (frame([(6, -3, -3)], [(1, -5, -5, 10, 10)], False), 600)]
    anim("A_08", [], parts, frames, acts)

    # /A_19, the drops (Projectile): actions 0, 5, 10, 15 an HP potion, an MP potion, merit and
    # experience lying (a pickup box, type 0, the hero's type-2 box takes it); 20-23 the same
    # rising where the hero picked it up (Creature.collectDrops).
    cols = [0xe03030, 0x3060e0, 0xf0c020, 0x40d060]
    parts = [("fill", c, 10, 10) for c in cols] + [("fill", 0xffffff, 4, 4)]
    frames, acts = [([], [])], [[(0, 100)] for _ in range(24)]
    for k in range(4):
        frames += [([(k, -5, -10), (4, -3, -9)], [(0, -12, -36, 24, 48)]), ([(k, -5, -12), (4, -3, -11)], [(0, -12, -36, 24, 48)])]
        acts[5 * k] = [(len(frames) - 2, 200), (len(frames) - 1, 200)]
        acts[20 + k] = []
        for y in range(4):
            frames.append(([(k, -5, -6 * y), (4, -3, -6 * y + 1)], []))
            acts[20 + k].append((len(frames) - 1, 100))
    anim("A_19", [], parts, frames, acts)

    # /EnemyPrate.bin (GameScreen, Tables.entries by unit type id; the ids below 9 are no enemies;
    # 9-14 the goblins, one id each, as a map's sprite list takes one actor per id): int, UTF,
    # level, hp, mp, attack, defense, speed, exp, money, dropRate (% chance of a potion).
    rows = [W().int(i).utf("").int(0).int(0).int(0).int(0).int(0).int(0).int(0).int(0).int(0) for i in range(9)]
    table("EnemyPrate.bin", rows + [W().int(i).utf("山魈").int(2).int(400).int(0).int(60).int(5).int(1)
                                    .int(110).int(300).int(50) for i in range(9, 15)])
    # /Enemy.bin (GameConfig.enemyPrefix; ImageLoader.loadIntTables's layout): per unit type id its
    # scripts (Creature.runScript); NpcSprite picks 0 while the hero is away, 1 when he is within
    # reach, now and then 2 when he is in sight. 0 wanders (-22); 1 stops (-11), faces him (-3) and
    # strikes (action 8 + facing, once); 2 readies a missile of group 0 (-12 0) and casts (16).
    ai = [[]] * 9 + [[[-22, -2], [-11, -3, 8, 1, -2], [-11, -3, -12, 0, 16, 1, -2]]] * 6
    o = W().int(len(ai))
    for row in ai:
        o.int(len(row))
        for s in row:
            o.int(len(s))
            for v in s:
                o.int(v)
    put("Enemy.bin", bytes(o.b))

    # /map03: 24x30, the old woods' depths: walls round the edge (four rows deep at the top and
    # three at the bottom, so the HUD stays up: EventBus.paintHud hides it while the hero's row is
    # above 4 or within 3 of the bottom) and a few rocks; a path from the warp back to map02 at the
    # left. Goblins (units 9-14) stand along the path; an offering box (a touch-once trigger) by the
    # entrance holds 6000 merit, enough to be revived once.
    mw, mh = 24, 30
    rocks = lambda c, r: (c, r) in ((8, 10), (9, 10), (15, 14), (15, 15), (6, 20), (17, 22))
    map_file("map03", mw, mh,
             lambda c, r: c == 0 or c == mw - 1 or r <= 3 or r >= mh - 3 or rocks(c, r),
             lambda c, r: r == 6 or c == 12 and r >= 6,
             triggers=[(4 * 16, 9 * 16, 16, 16, 4, "offer", -1, False)],
             warps=[("map02", 1 * 16, 6 * 16, 16, 16) + cell(3, 21)],
             spawns=[(9, 9, 6), (10, 14, 7), (11, 12, 13), (12, 8, 17), (13, 16, 19), (14, 12, 24)])
    script("offer", [(CMD, [22, -1, 6000]),
                     (TEXT, [], ["供奉箱里有6000功德水晶，你收下了。"]), (END,)])


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    start_path()
    new_game()
    menu()
    ending()
    cut_scene()
    chests()
    world_map()
    combat()
