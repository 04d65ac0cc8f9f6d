#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources from the plain tables below.

Run from the project root: python3 tools/make_resources.py. The output is committed.
Images are blank placeholders (one flat colour) and the music is silent.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")

# 1.dat: index -> (width, height, RGB colour, or None for fully transparent). Indices missing
# here get a 1x1 entry so the pack stays in index order.
IMAGES = {
    0: (24, 24, 0x3060C0),     # moveMarkerImage: move range marker, drawn in 24-pixel cells
    1: (24, 24, 0xC03030),     # attackMarkerImage: attack range marker
    2: (176, 220, 0x203040),   # menuBackground
    3: (168, 67, 0xE0C060),    # menuCursor: one 24-pixel column shown per item
    4: (240, 24, 0x806040),    # portraitStrip: portrait strip, 24-pixel cells
    5: (32, 32, None),         # panelImage: 16x16 frame pieces, drawn over the panels after their text
    6: (90, 36, 0x405060),     # actionRingImage: the action ring's 18-pixel cells
    7: (52, 10, 0xFFFFFF),     # hitImage: four 13x10 frames
    8: (24, 24, 0x60A060),     # trailImage
    9: (44, 12, 0xFFFFFF),     # arrowImage: the soft-key arrows
    10: (66, 88, 0x806040),    # portraitImage of stage 0
    11: (96, 27, 0xFFFFFF),    # textImage: 8x9 glyphs, 12 a row
    12: (16, 16, 0x808080),    # buttonImage
    13: (16, 16, 0xA0A0A0),    # buttonImageAlt
    14: (176, 220, None),      # bgImage of stage 0, drawn over the intro text
    15: (176, 220, None),      # endingImage: the epilogue's frame, drawn over its text
    16: (96, 32, 0xD0A020),    # animation sheets: the logo,
    17: (120, 24, 0xF0F0F0),   # the cursor,
    18: (96, 24, 0xFFE080),    # the hit,
    19: (240, 24, 0x80C0FF),   # the skill and item effects,
    20: (48, 24, 0xFFFF80),    # the level-up,
    21: (96, 72, 0x3070E0),    # the player's units
    22: (96, 72, 0xE04040),    # and the computer's units
    27: (176, 220, 0x200000),  # restartImage
    29: (192, 192, 0x508030),  # tilesetA, 24-pixel tiles
    30: (192, 192, 0x406080),  # tilesetB
    38: (192, 192, 0x807050),  # tilesetA of the other maps
    44: (176, 220, None),      # bgImage of later stages
    45: (66, 88, 0x806040),    # portraitImage of stage 3
    46: (176, 220, None),
    47: (66, 88, 0x806040),    # portraitImage of stage 6
    48: (66, 88, 0x806040),    # portraitImage of stage 9
    49: (176, 220, None),
    50: (176, 220, None),
    51: (176, 220, None),
}
PACK_SIZE = 52

# Unit animations by id: idle, walk and action facing up, down, right and left. Tiles of a unit
# sheet: 0 up, 1 up step, 2 right, 3 right step, 4 down step, 5 down (also the info panel's
# icon), 6 left, 7 left step, 8 to 11 acting up, down, right, left.
UNIT_ANIMATIONS = [
    [(0, 10)], [(0, 4), (1, 4)], [(5, 10)], [(5, 4), (4, 4)],
    [(2, 10)], [(2, 4), (3, 4)], [(6, 10)], [(6, 4), (7, 4)],
    [(0, 2), (8, 8)], [(5, 2), (9, 8)], [(2, 2), (10, 8)], [(6, 2), (11, 8)],
]

# anim.hy: per set the 1.dat sheet entry, tile width, tile height, and its animations,
# each a list of (tile, duration) frames.
ANIMATION_SETS = [
    (16, 96, 32, [[(0, 1)]]),                                # 0: the logo
    (17, 24, 24, [[(k, 8)] for k in range(5)]),              # 1: cursor: plain, on a unit, on a
                                                             #    target, on an ally, facing
    (18, 24, 24, [[(0, 2), (1, 2), (2, 2), (3, 2)]]),        # 2: the hit
    (19, 24, 24, [[(k, 4)] * 3 for k in range(10)]),         # 3: skill and item effects
    (20, 24, 24, [[(0, 4), (1, 4), (0, 4), (1, 4)]]),        # 4: the level-up
    (21, 24, 24, UNIT_ANIMATIONS),                           # 5: the player's units
    (22, 24, 24, UNIT_ANIMATIONS),                           # 6: the computer's units
]

BOX = (12, 0, -12, -24)  # a 24x24 tile drawn with its bottom centre on the sprite


def cell(col, row):
    """The sprite position of a map cell: its horizontal centre and bottom edge."""
    return col * 24 + 12, row * 24 + 24


# 4.hy segments, one a stage: (set mask, sprites). A sprite is (animation set, animation, flags,
# (x, y), box, params or None); flags 1 flipX, 2 solid, 4 has a Figure, 8 active; params are
# (side, mirror, script id, characterId, portrait, level). Sprites 0 to 3 are the cursor, the hit, the
# effects and the level-up; sprite 4 of segment 0 is also the logo.
SEGMENTS = [
    (0x7F, [
        (1, 0, 8, cell(0, 0), BOX, None),
        (2, 0, 0, cell(0, 0), BOX, None),
        (3, 0, 0, cell(0, 0), BOX, None),
        (4, 0, 0, cell(0, 0), BOX, None),
        (0, 0, 0, (84, 120), (48, 0, -48, -32), None),           # the logo
        (5, 5, 12, cell(1, 7), BOX, (0, 0, 1, 1, 1, 2)),         # 刘邦
        (5, 5, 12, cell(4, 3), BOX, (0, 0, 2, 2, 2, 2)),         # 樊哙
        (6, 7, 12, cell(3, 3), BOX, (1, 0, 3, 12, 3, 0)),        # 匪兵, attacks where it stands
        (6, 7, 12, cell(6, 3), BOX, (1, 0, 4, 5, 4, 1)),         # 二头目, heals (回复) and 落石
        (6, 7, 12, cell(6, 6), BOX, (1, 0, 5, 21, 5, 1)),        # 力士, 落石
        (6, 7, 12, cell(6, 8), BOX, (1, 0, 6, 12, 6, 0)),        # 匪兵, walks towards 刘邦
        (6, 7, 4, cell(9, 0), BOX, (1, 0, 7, 12, 7, 0)),         # 伏兵: hidden until the script shows it
    ]),
]
# The stages behind the purchase gates (1, 2, 3) and the final stage (11): 刘邦 and 樊哙 alone,
# so each ends as soon as the player's turn begins. Stages 4 to 10 are left empty.
GATE = (0x3E, [
    (1, 0, 8, cell(0, 0), BOX, None),
    (2, 0, 0, cell(0, 0), BOX, None),
    (3, 0, 0, cell(0, 0), BOX, None),
    (4, 0, 0, cell(0, 0), BOX, None),
    (5, 5, 12, cell(1, 1), BOX, (0, 0, 1, 1, 1, 0)),            # 刘邦 L0
    (5, 5, 12, cell(2, 1), BOX, (0, 0, 2, 2, 2, 0)),            # 樊哙 L0
])
SEGMENTS += [GATE, GATE, GATE] + [None] * 7 + [GATE]

# 1.hy maps, one a stage: rows of cells. "." plain (cost 1), "F" forest (cost 2), "X" rock
# (cost 8: no unit can enter). Layer A holds these tiles of terrainCost; layer B is empty.
TERRAIN_TILES = {".": 0, "F": 35, "X": 28}
MAPS = [
    ["..........",
     "..........",
     "..........",
     "..........",
     "..........",
     "..........",
     "..........",
     "..........",
     "X.........",
     ".FF.......",
     ".FF...XX..",
     "......XX.."],
]
GATE_MAP = ["........"] * 10  # the smallest map the 176x220 view takes
MAPS += [GATE_MAP, GATE_MAP, GATE_MAP] + [None] * 7 + [GATE_MAP]

# 5.hy sections: lists of commands (code, operands); an operand is a number, a string or
# ("var", i), the script's variable i. A conditional (-1) has (left, op, right) conditions, op 10
# being ==, and the number of commands to skip when one fails. Command 1 opens a stage: stage
# index, intro scroll (1 on), portrait (1 on), intro text ("A" breaks a line). Command 3 writes a
# record: id, kind (1 round, 2 a unit's defeat, 3 a unit coming near, 4 the next stage), the round
# or the unit's script id, and the section to run.
V = ("var", 0)
VARS = [1]
SCRIPT = [
    # 0: stage 0; the next stage is section 6, round 1 runs section 1.
    [(3, [1, 4, 0, 6]), (3, [1, 1, 1, 1]), (1, [0, 1, 1, "秦末，天下大乱。A沛县刘邦起兵。"])],
    # 1: the opening: the defeat of 匪兵 (3) runs section 2, 匪兵 (6) coming near section 3;
    # the hidden 伏兵 (7) shows, moves, walks, rewards items and leaves; cell (0,0) turns to rock.
    [(3, [1, 2, 3, 2]), (3, [2, 3, 6, 3]),
     (2, [3, "匪兵：哪里走！"]),
     (8, [7, 1]), (5, [7, 9, 2]), (6, [7, 7, 2]),
     (9, []), (2, [7, "伏兵：粮草归你们了"]),
     (10, [0, 0, 0]),
     (-1, [(V, 10, 1)], 1), (-2, [4]), (11, [7]),
     (7, ["击败所有敌人"])],
    # 2: 匪兵 (3) defeated; the end stops the move after it.
    [(2, [3, "匪兵：我不行了……"]), (-4, []), (5, [1, 0, 0])],
    # 3: 匪兵 (6) comes near.
    [(2, [6, "匪兵：杀啊！"])],
    # 4: called from the opening: the failed condition skips the move; loads 5, frees 0, returns.
    [(-1, [(V, 10, 2)], 1), (5, [1, 0, 11]), (-5, [5]), (-6, [0]), (-3, [])],
    # 5: loaded only.
    [(7, ["未用"])],
    # 6 to 9: stages 1, 2, 3 and 11.
    [(3, [1, 4, 0, 7]), (1, [1, 0, 0, "第二关"])],
    [(3, [1, 4, 0, 8]), (1, [2, 0, 0, "第三关"])],
    [(3, [1, 4, 0, 9]), (1, [3, 0, 0, "第四关"])],
    [(1, [11, 0, 0, "终章"])],
]


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    if rgb is None:
        pixel = b"\0\0\0\0"
    else:
        pixel = bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255])
    raw = b"".join(b"\0" + pixel * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def stored(data):
    """The order to store bytes in so that GameCanvas.bytesToInt16 gives data back."""
    out = bytearray(data)
    k = len(data) - 8
    out[k], out[k + 1], out[k + 2], out[k + 3] = data[k + 1], data[k + 3], data[k], data[k + 2]
    head = bytes(out[:8])
    out[0:8] = bytes([head[1], head[3], head[5], head[7], head[0], head[2], head[4], head[6]])
    return bytes(out)


def compact(value):
    return bytes([value]) if value < 128 else bytes([0x80 | (value >> 8), value & 255])


def segment_file(segments):
    offsets, data = [0], b""
    for seg in segments:
        data += seg
        offsets.append(len(data))
    return compact(len(segments)) + b"".join(struct.pack(">H", o) for o in offsets) + data


def sprite_segment(mask, sprites):
    out = struct.pack(">i", mask) + compact(len(sprites))
    for anim_set, anim, flags, (x, y), box, params in sprites:
        out += bytes([0, anim_set]) + compact(anim) + compact(flags) + struct.pack(">6h", x, y, *box)
        out += bytes([12]) + struct.pack(">6h", *params) if params else b"\0"
    return out


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def map_segment(rows):
    out = utf("/map11.png") + utf("") + struct.pack(">HHBB", len(rows[0]), len(rows), 24, 24)
    return out + b"".join(bytes([TERRAIN_TILES[c], 255]) for row in rows for c in row)


def operand(value):
    """Numbers as type 11 (a short), strings as type 13 (UTF-16 characters), variables as 10."""
    if isinstance(value, str):
        data = value.encode("utf-16-be")
        return bytes([13]) + struct.pack(">h", len(data) // 2) + data
    if isinstance(value, tuple):
        return bytes([10]) + struct.pack(">h", value[1])
    return bytes([11]) + struct.pack(">h", value)


def command(code, operands, jump=None):
    if code == -1:
        data = struct.pack(">hb", code, len(operands))
        for left, op, right in operands:
            data += operand(left) + bytes([op]) + operand(right)
        return data + struct.pack(">h", jump)
    return struct.pack(">hb", code, len(operands)) + b"".join(operand(v) for v in operands)


def script_file(sections, variables=()):
    datas = []
    for commands in sections:
        data = struct.pack(">h", len(commands))
        for cmd in commands:
            data += command(*cmd)
        datas.append(data)
    # Each offset counts from the end of its own entry in the table.
    out, before = struct.pack(">h", len(variables)) + bytes(variables) + struct.pack(">h", len(datas)), 0
    for k, data in enumerate(datas):
        out += struct.pack(">h", 2 * (len(datas) - 1 - k) + before)
        before += len(data)
    return out + b"".join(datas)


def silent_midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x00\xff\x2f\x00"  # tempo, end after 384 ticks
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    pack = b""
    for index in range(PACK_SIZE):
        entry = stored(png(*IMAGES.get(index, (1, 1, 0))))
        pack += b"%05d" % len(entry) + entry
    write("1.dat", pack)
    anims = bytes([len(ANIMATION_SETS)])
    for sheet, width, height, animations in ANIMATION_SETS:
        anims += bytes([sheet, width, height, len(animations)])
        for frames in animations:
            anims += bytes([len(frames)]) + b"".join(bytes(frame) for frame in frames)
    write("anim.hy", anims)
    write("4.hy", segment_file([sprite_segment(*seg) if seg else b"" for seg in SEGMENTS]))
    write("1.hy", segment_file([map_segment(rows) if rows else b"" for rows in MAPS]))
    write("5.hy", script_file(SCRIPT, VARS))
    for name in ["title.mid", "bgm1.mid", "bgm2.mid", "bgm3.mid", "bgm4.mid"]:
        write(name, silent_midi())


if __name__ == "__main__":
    main()
