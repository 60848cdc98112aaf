"""Writes the game's data packs into src/main/assets: plain placeholder art, texts, tables,
tones, GUI layouts and the intro level, in the formats the code reads (see packlib.py).

Run from anywhere: python3 src/main/packs/make_packs.py
"""
import math
import os
import struct

import packlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets')

# ---------------------------------------------------------------------------------------------
# A 5x7 pixel font for ASCII 32..126: five column bytes per character, bit 0 the top row.
FONT5X7 = [
    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x5F, 0x00, 0x00, 0x00, 0x07, 0x00, 0x07, 0x00,
    0x14, 0x7F, 0x14, 0x7F, 0x14, 0x24, 0x2A, 0x7F, 0x2A, 0x12, 0x23, 0x13, 0x08, 0x64, 0x62,
    0x36, 0x49, 0x55, 0x22, 0x50, 0x00, 0x05, 0x03, 0x00, 0x00, 0x00, 0x1C, 0x22, 0x41, 0x00,
    0x00, 0x41, 0x22, 0x1C, 0x00, 0x08, 0x2A, 0x1C, 0x2A, 0x08, 0x08, 0x08, 0x3E, 0x08, 0x08,
    0x00, 0x50, 0x30, 0x00, 0x00, 0x08, 0x08, 0x08, 0x08, 0x08, 0x00, 0x60, 0x60, 0x00, 0x00,
    0x20, 0x10, 0x08, 0x04, 0x02, 0x3E, 0x51, 0x49, 0x45, 0x3E, 0x00, 0x42, 0x7F, 0x40, 0x00,
    0x42, 0x61, 0x51, 0x49, 0x46, 0x21, 0x41, 0x45, 0x4B, 0x31, 0x18, 0x14, 0x12, 0x7F, 0x10,
    0x27, 0x45, 0x45, 0x45, 0x39, 0x3C, 0x4A, 0x49, 0x49, 0x30, 0x01, 0x71, 0x09, 0x05, 0x03,
    0x36, 0x49, 0x49, 0x49, 0x36, 0x06, 0x49, 0x49, 0x29, 0x1E, 0x00, 0x36, 0x36, 0x00, 0x00,
    0x00, 0x56, 0x36, 0x00, 0x00, 0x08, 0x14, 0x22, 0x41, 0x00, 0x14, 0x14, 0x14, 0x14, 0x14,
    0x00, 0x41, 0x22, 0x14, 0x08, 0x02, 0x01, 0x51, 0x09, 0x06, 0x32, 0x49, 0x79, 0x41, 0x3E,
    0x7E, 0x11, 0x11, 0x11, 0x7E, 0x7F, 0x49, 0x49, 0x49, 0x36, 0x3E, 0x41, 0x41, 0x41, 0x22,
    0x7F, 0x41, 0x41, 0x22, 0x1C, 0x7F, 0x49, 0x49, 0x49, 0x41, 0x7F, 0x09, 0x09, 0x09, 0x01,
    0x3E, 0x41, 0x49, 0x49, 0x7A, 0x7F, 0x08, 0x08, 0x08, 0x7F, 0x00, 0x41, 0x7F, 0x41, 0x00,
    0x20, 0x40, 0x41, 0x3F, 0x01, 0x7F, 0x08, 0x14, 0x22, 0x41, 0x7F, 0x40, 0x40, 0x40, 0x40,
    0x7F, 0x02, 0x0C, 0x02, 0x7F, 0x7F, 0x04, 0x08, 0x10, 0x7F, 0x3E, 0x41, 0x41, 0x41, 0x3E,
    0x7F, 0x09, 0x09, 0x09, 0x06, 0x3E, 0x41, 0x51, 0x21, 0x5E, 0x7F, 0x09, 0x19, 0x29, 0x46,
    0x46, 0x49, 0x49, 0x49, 0x31, 0x01, 0x01, 0x7F, 0x01, 0x01, 0x3F, 0x40, 0x40, 0x40, 0x3F,
    0x1F, 0x20, 0x40, 0x20, 0x1F, 0x3F, 0x40, 0x38, 0x40, 0x3F, 0x63, 0x14, 0x08, 0x14, 0x63,
    0x07, 0x08, 0x70, 0x08, 0x07, 0x61, 0x51, 0x49, 0x45, 0x43, 0x00, 0x7F, 0x41, 0x41, 0x00,
    0x02, 0x04, 0x08, 0x10, 0x20, 0x00, 0x41, 0x41, 0x7F, 0x00, 0x04, 0x02, 0x01, 0x02, 0x04,
    0x40, 0x40, 0x40, 0x40, 0x40, 0x00, 0x01, 0x02, 0x04, 0x00, 0x20, 0x54, 0x54, 0x54, 0x78,
    0x7F, 0x48, 0x44, 0x44, 0x38, 0x38, 0x44, 0x44, 0x44, 0x20, 0x38, 0x44, 0x44, 0x48, 0x7F,
    0x38, 0x54, 0x54, 0x54, 0x18, 0x08, 0x7E, 0x09, 0x01, 0x02, 0x0C, 0x52, 0x52, 0x52, 0x3E,
    0x7F, 0x08, 0x04, 0x04, 0x78, 0x00, 0x44, 0x7D, 0x40, 0x00, 0x20, 0x40, 0x44, 0x3D, 0x00,
    0x7F, 0x10, 0x28, 0x44, 0x00, 0x00, 0x41, 0x7F, 0x40, 0x00, 0x7C, 0x04, 0x18, 0x04, 0x78,
    0x7C, 0x08, 0x04, 0x04, 0x78, 0x38, 0x44, 0x44, 0x44, 0x38, 0x7C, 0x14, 0x14, 0x14, 0x08,
    0x08, 0x14, 0x14, 0x18, 0x7C, 0x7C, 0x08, 0x04, 0x04, 0x08, 0x48, 0x54, 0x54, 0x54, 0x20,
    0x04, 0x3F, 0x44, 0x40, 0x20, 0x3C, 0x40, 0x40, 0x20, 0x7C, 0x1C, 0x20, 0x40, 0x20, 0x1C,
    0x3C, 0x40, 0x30, 0x40, 0x3C, 0x44, 0x28, 0x10, 0x28, 0x44, 0x0C, 0x50, 0x50, 0x50, 0x3C,
    0x44, 0x64, 0x54, 0x4C, 0x44, 0x00, 0x08, 0x36, 0x41, 0x00, 0x00, 0x00, 0x7F, 0x00, 0x00,
    0x00, 0x41, 0x36, 0x08, 0x00, 0x08, 0x04, 0x08, 0x10, 0x08,
]


def glyph(c):
    i = (ord(c) - 32) * 5 if 32 <= ord(c) < 127 else 0
    return FONT5X7[i:i + 5]


def text_pixels(text, scale=1):
    """(w, h, rows) of text in the 5x7 font at scale: rows[y][x] true where a pixel is set."""
    w = (len(text) * 6 - 1) * scale
    h = 7 * scale
    rows = [[False] * w for _ in range(h)]
    for n, c in enumerate(text):
        cols = glyph(c)
        for cx in range(5):
            for cy in range(7):
                if cols[cx] >> cy & 1:
                    for sy in range(scale):
                        for sx in range(scale):
                            rows[cy * scale + sy][(n * 6 + cx) * scale + sx] = True
    return w, h, rows


def argb(rgb):
    return 0xFF000000 | rgb


# ---------------------------------------------------------------------------------------------
class Sprite:
    """Builds one Font sprite entry: solid modules, text modules, frames of parts, animations.
    Colour 0 of every palette is transparent."""

    def __init__(self, colours):
        self.colours = [0] + [argb(c) for c in colours]
        self.modules = []
        self.cache = {}
        self.frames = []
        self.anims = []

    def solid(self, w, h, ci):
        key = ('solid', w, h, ci)
        if key not in self.cache:
            self.cache[key] = len(self.modules)
            self.modules.append((w, h, bytes([ci]) * (w * h)))
        return self.cache[key]

    def text(self, s, ci, scale=1, shadow=0):
        key = ('text', s, ci, scale, shadow)
        if key not in self.cache:
            w, h, rows = text_pixels(s, scale)
            px = bytearray((w + 1) * (h + 1))
            for y in range(h):
                for x in range(w):
                    if rows[y][x] and shadow:
                        px[(y + 1) * (w + 1) + x + 1] = shadow
            for y in range(h):
                for x in range(w):
                    if rows[y][x]:
                        px[y * (w + 1) + x] = ci
            self.cache[key] = len(self.modules)
            self.modules.append((w + 1, h + 1, bytes(px)))
        return self.cache[key]

    def size(self, m):
        return self.modules[m][0], self.modules[m][1]

    def fill(self, x, y, w, h, ci, tile=32):
        """Parts covering the rectangle with solid tiles of at most tile x tile pixels."""
        parts = []
        for ty in range(y, y + h, tile):
            for tx in range(x, x + w, tile):
                tw = min(tile, x + w - tx)
                th = min(tile, y + h - ty)
                parts.append((self.solid(tw, th, ci), tx, ty, 0))
        return parts

    def box(self, x, y, w, h, ci, border):
        """A filled rectangle with a one-pixel border."""
        return (self.fill(x, y, w, h, border) + self.fill(x + 1, y + 1, w - 2, h - 2, ci))

    def label(self, s, cx, cy, ci, scale=1, shadow=0):
        """Text centred on cx, cy."""
        m = self.text(s, ci, scale, shadow)
        w, h = self.size(m)
        return [(m, cx - w // 2, cy - h // 2, 0)]

    def frame(self, parts, rects=()):
        self.frames.append((parts, list(rects)))
        return len(self.frames) - 1

    def anim(self, steps):
        self.anims.append(steps)

    def build(self, palettes=None):
        if palettes is None:
            palettes = [self.colours]
        return packlib.sprite(self.modules, self.frames, self.anims, palettes)


def recolour(colours, k):
    """Palette k of a sprite: the colours with their channels turned round k times."""
    out = []
    for c in colours:
        if c >> 24 == 0:
            out.append(c)
            continue
        r, g, b = c >> 16 & 255, c >> 8 & 255, c & 255
        for _ in range(k):
            r, g, b = b, r, g
        out.append(0xFF000000 | r << 16 | g << 8 | b)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# "/2": the font (entry 0, 7 palettes) and its glyph table (entry 1).
def font_pack():
    text_colours = [0xFFFFFF, 0xFFE040, 0xB0B0B0, 0xFF5050, 0x60FF60, 0xFF9020, 0x60E0FF]
    s = Sprite([text_colours[0], 0x202020])
    table = [8, 2]
    for code in range(32, 127):
        c = chr(code)
        if c == ' ':
            f = s.frame([])
            table += [code, f, 4]
            continue
        m = s.text(c, 1, 1, 2)
        f = s.frame([(m, 0, 0, 0)])
        table += [code, f, 6]
    palettes = [[0, argb(t), argb(0x202020)] for t in text_colours]
    return packlib.pack([s.build(palettes), packlib.typed_array(table, 'h')])


# "/5": the logo (frame 0 alone, frame 1 above the legal text).
def logo_pack():
    s = Sprite([0x1E3C78, 0xF0F0F0, 0xF0B400, 0x000000])
    big = s.box(-80, -36, 160, 72, 1, 3) + s.label('LOGO', 0, -6, 2, 4, 4) + s.label('placeholder art', 0, 24, 2)
    s.frame(big)
    s.frame([(m, x, y - 60, f) for m, x, y, f in s.box(-60, -20, 120, 40, 1, 3) + s.label('LOGO', 0, 0, 2, 3, 4)])
    return packlib.pack([s.build()])


# "/1": entry 0 the square-root table (16 * sqrt(i), 256 entries) for fixedScale, entry 1 the
# quarter wave getSin reads (1024 steps a turn, 257 entries, 1.0 = 65536): entry i is the value
# at i steps, falling from 65536 to 0, which getSin mirrors into the other three quarters.
def tables_pack():
    roots = [int(round(16 * math.sqrt(i))) for i in range(256)]
    wave = [int(round(65536 * math.cos(i * 2 * math.pi / 1024))) for i in range(257)]
    return packlib.pack([packlib.typed_array(roots, 'i'), packlib.typed_array(wave, 'i')])


# ---------------------------------------------------------------------------------------------
# Texts. Ids below 181 are the common labels (entry 0 of a language pack), entry L + 1 holds
# the texts of level L (ids (L + 1) * 1024 + n), entry 10 those of the intro level 9, which are
# also the challenge names (ids 10240 + n).
LABELS = {
    5: 'Skip', 6: 'Yes', 7: 'No', 11: 'Sound', 12: 'Music only', 13: 'On', 14: 'Off',
    18: 'Quit the game?', 19: 'Continue', 25: 'Easy', 26: 'Normal', 27: 'Hard', 29: 'Select mode',
    38: 'Main menu', 39: 'Select level', 52: 'Play', 53: 'More games', 54: 'More games',
    55: 'Options', 56: 'Help', 57: 'Controls', 58: 'About', 61: 'Reset progress', 62: 'Vibration',
    63: 'Reset all progress?', 65: 'Records', 69: 'Continue', 72: 'Quit to the main menu?',
    73: 'Continue from the checkpoint?', 74: 'Version %s0', 83: 'Press any key',
    82: 'Rank', 93: 'New game', 94: 'Level complete', 96: 'Score', 100: 'Records', 101: 'Score',
    115: 'Loading...', 120: 'Level', 67: 'Paused', 30: 'Time', 31: 'Enemies beaten', 32: 'Combos', 33: 'Retries',
    34: 'Bonus items', 60: 'Quit the game', 70: 'Resume', 71: 'Restart',
    130: 'Go back to the last checkpoint?', 131: 'Start the level again?',
    134: 'Continue from the checkpoint?', 136: 'New challenges are open. Play them now?',
    117: 'How to play', 122: ',', 123: 'Start a new game? Your progress will be lost.',
    124: 'The end. Thank you for playing!', 127: 'Continue your game?', 128: 'From checkpoint',
    129: 'Restart level', 132: 'Restart', 135: 'Challenges', 139: 'left', 141: '%', 142: ' xp to level ',
    137: 'Sent', 138: 'Your items', 148: 'Send these items?',
    157: '60Your items are strong now: every challenge is open to them.',
    144: 'Top level', 145: 'Choose a challenge', 146: 'Challenge locked', 147: 'Pick your items',
    149: 'Progress', 150: 'Success', 151: 'Failed', 152: 'Paused', 156: 'Credits: placeholder team',
    159: 'More games', 160: 'New games', 161: 'Challenges', 162: 'Challenge result', 163: 'Sound and music',
    164: 'Sound effects only', 165: 'This is placeholder data made for testing the game code.',
    166: 'All names, art and sounds here are stand-ins.', 167: 'Language', 173: 'Language',
    174: 'English', 175: 'Francais', 176: 'Deutsch', 177: 'Espanol', 178: 'Italiano',
    179: 'Portugues',
}
for _l in range(9):
    LABELS[84 + _l] = 'Level %d. Reach the exit of the level and beat every enemy on the way.' % (_l + 1)
for _i in range(9):
    LABELS[40 + _i] = 'Level %d' % (_i + 1)
# the two help viewers: pages 109-113, 121, 125 and 102-107, 119
for _i, _id in enumerate((109, 110, 111, 112, 113, 121, 125)):
    LABELS[_id] = 'Help page %d' % (_i + 1)
for _i, _id in enumerate((102, 103, 104, 105, 106, 107, 119)):
    LABELS[_id] = 'Controls page %d' % (_i + 1)


def common_labels():
    return [LABELS.get(i, 'Text %d' % i) for i in range(181)]


def intro_texts():
    out = []
    for i in range(40):
        out.append('Text %d' % (10240 + i))
    for series, base in ((0, 0), (1, 13), (2, 26)):
        out[base] = 'Series %c' % (65 + series)
        out[base + 1] = 'Challenges of series %c' % (65 + series)
    groups = [[2, 3, 4, 5, 6, 7, 8, 9], [15, 16, 17, 18, 19, 20, 21, 22], list(range(28, 36))]
    for series, ids in enumerate(groups):
        for n, i in enumerate(ids):
            out[i] = 'Challenge %c%d' % (65 + series, n + 1)
    # 10297 and 10298: the pages the challenge screens show (kind 6, no portrait)
    out += ['Text %d' % (10240 + i) for i in range(40, 59)]
    out[57] = '60Choose a challenge, then pick up to five of the bonus items you found in the levels.'
    out[58] = '60The items you send gain experience. The more they have, the better they do.'
    return out


def language_pack(code):
    def mark(strings):
        if code == 'EN':
            return strings
        return ['%s %s' % (code, s) if len(s) > 1 else s for s in strings]
    entries = [packlib.string_table(mark(common_labels()))]
    for level in range(9):
        entries.append(packlib.string_table(mark(level_texts(level))))
    entries.append(packlib.string_table(mark(intro_texts())))
    return packlib.pack(entries)


# ---------------------------------------------------------------------------------------------
# "/10": the GUI layouts. Element records: u8 type, s16 id, s16 x, s16 y, u8, then the body of
# the type (GameScreen.setSlotEnabled).
def el_header(t, x, y, ident=0):
    return struct.pack('<BhhhB', t, ident, x, y, 0)


def el_rect(x, y, w, h, rgb):
    """201: a filled rectangle."""
    return el_header(201, x, y) + struct.pack('<hhBBBBB', w, h, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0, 0)


def el_shade(x, y, w, h, alpha, rgb):
    """202: a see-through rectangle."""
    return el_header(202, x, y) + struct.pack('<hhBBBBBB', w, h, alpha, rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 0, 0)


def el_sprite(x, y, sprite, frame, palette=0, use_palette=0):
    """205: a frame of menu sprite `sprite` (GameScreen.sprites)."""
    return el_header(205, x, y) + struct.pack('<BBBBBBBBhhhhh', sprite, frame, 0, palette, use_palette, 0, 0, 0, 0, 0, 0, 0, 0)


def el_row(x, y, sprite, frame, selected, palette=0, selected_palette=0, anim=-1):
    """207: a list row (signed bytes): sprite, frame, selected frame, animation, palettes."""
    return el_header(207, x, y) + struct.pack('<13b', sprite, frame, selected, anim, palette, selected_palette, 0, 0, 0, 0, 0, 0, 0)


def el_text(x, y, w, h, text_id=-1, palette=0, halign=1, valign=1):
    """209: a text box; text_id (field 18) is a label id, or -1 for text the code passes. The
    last five bytes are read as four overlapping shorts, fields 15 to 18."""
    tid = text_id & 0xFFFF
    return (el_header(209, x, y) + struct.pack('<hhBBBBBhhh', w, h, 0, palette, halign, valign, 0, 0, 0, 0)
            + bytes([0, 0, 0, tid & 255, tid >> 8 & 255]))


def el_tile(x, y, sprite, frame, highlight=0):
    """210: a frame of menu sprite `sprite` with a highlight frame (field 18)."""
    return el_header(210, x, y) + struct.pack('<BBBBBBBBhhhhhh', sprite, frame, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, highlight)


def el_none():
    """An element that draws nothing (a 201 rectangle of no size)."""
    return el_rect(0, 0, 0, 0, 0)


def list_layout(rows, y0, step, width=200):
    """Entry 0 unused, then per row its bar (207) and its text (209), centred at x 160."""
    out = el_none()
    for r in range(rows):
        y = y0 + r * step
        out += el_row(160, y, 1, 10, 11) + el_text(160 - width // 2 + 10, y - 10, width - 20, 20)
    return out


def layouts_pack():
    L = [b''] * 26
    # 0: title screen ("press any key" at 1) and the intro load background (0).
    L[0] = el_sprite(0, 0, 1, 120) + el_text(0, 196, 320, 20, palette=1)
    # 1: the menu pages: background, title.
    L[1] = el_sprite(0, 0, 1, 120) + el_text(0, 8, 320, 24, palette=1)
    # the lists: 6 main menu and level select, 10 pause menu, 13 help menu, 20 sound choice,
    # 21 languages, 22 mode select and help menu in game, 25 options
    L[6] = list_layout(4, 100, 30)
    L[10] = list_layout(7, 76, 22)
    L[13] = list_layout(3, 110, 36)
    L[20] = list_layout(2, 120, 40)
    L[21] = list_layout(6, 86, 24)
    L[22] = list_layout(3, 110, 36)
    L[25] = list_layout(4, 100, 30)
    # 7: the dialog: panel, then per button its bar and its text.
    L[7] = (el_shade(20, 50, 280, 140, 200, 0x000040)
            + el_row(100, 160, 1, 12, 13) + el_text(70, 150, 60, 20)
            + el_row(230, 160, 1, 12, 13) + el_text(200, 150, 60, 20))
    # 14: the game's touch keys: left soft key, pad, jump, fire, right soft key.
    # (StateTable: row 0 the left soft key, 1 the strike button, 2 the jump button, 3 and 4 the
    # keys some player states add; the pad itself is drawn at 60, 180 from menu sprite 7.)
    L[14] = (el_sprite(24, 226, 7, 17) + el_sprite(288, 196, 7, 9) + el_sprite(244, 212, 7, 15)
             + el_sprite(288, 150, 7, 15) + el_sprite(296, 226, 1, 14))
    # 19: the soft keys: right key, left key, (unused), left text, right key in dialogue, right text.
    L[19] = (el_sprite(296, 226, 1, 14) + el_sprite(24, 226, 1, 16) + el_none()
             + el_text(0, 216, 48, 24) + el_sprite(296, 226, 1, 18) + el_text(272, 216, 48, 24))
    # 23: the help and setting pages: body text (5), title (6), page number (8), arrows (9, 10).
    L[23] = (el_sprite(0, 0, 1, 120) + el_none() * 4 + el_text(20, 50, 280, 140) + el_text(0, 8, 320, 24, palette=1)
             + el_none() + el_text(120, 196, 80, 16, palette=1) + el_sprite(30, 204, 6, 15) + el_sprite(290, 204, 6, 13))
    # 24: the records: mode (5), arrows (6, 7), column titles (8-10), the nine level rows (11-19).
    rows = b''.join(el_text(20, 70 + i * 14, 120, 14, halign=0) for i in range(9))
    L[24] = (el_sprite(0, 0, 1, 120) + el_none() * 4 + el_text(60, 8, 200, 24, palette=1)
             + el_sprite(30, 20, 6, 15) + el_sprite(290, 20, 6, 13)
             + el_text(20, 50, 120, 16, palette=1, halign=0) + el_text(150, 50, 80, 16, palette=1)
             + el_text(240, 50, 60, 16, palette=1) + rows)
    # 12: the level results: background, six empty tiles (2-7), then the texts: the title (8)
    # and six lines of a label and its value (-14 score, -13 time, -12 enemies beaten,
    # -11 combos, -10 retries, -9 bonus items). The rank is drawn at 100, 210 by the code.
    lines = ((96, -14), (30, -13), (31, -12), (32, -11), (33, -10), (34, -9))
    L[12] = (el_sprite(0, 0, 1, 120) + el_sprite(0, 0, 1, 255) * 7
             + el_text(0, 8, 320, 24, 94, palette=1)
             + b''.join(el_text(40, 52 + i * 22, 150, 16, label, halign=0)
                        + el_text(190, 52 + i * 22, 90, 16, value, palette=1, halign=2)
                        for i, (label, value) in enumerate(lines)))
    # 8: the challenges: background (0), texts (1 the title, 2 the series icon, 3 the series text
    # in the band), series (4-6), events (7-11), item names
    # (12-16), markers (17-21), tiles (22-23), the two arrows (24, 25) whose actors the results
    # screen sets.
    L[8] = (el_sprite(0, 0, 1, 120) + el_text(0, 8, 320, 24, -6, palette=1) + el_text(140, 36, 40, 40, -1)
            + el_text(20, 170, 280, 30, -2)
            + b''.join(el_tile(60 + i * 100, 100, 6, 9, 10) for i in range(3))
            + b''.join(el_tile(16, 56 + i * 26, 6, 13, 14) for i in range(5))
            + b''.join(el_text(32, 48 + i * 26, 250, 16, -5, halign=0) for i in range(5))
            + b''.join(el_tile(300, 56 + i * 26, 6, 19, 20) for i in range(5))
            + el_sprite(0, 0, 1, 255) * 2 + el_sprite(20, 120, 1, 255) + el_sprite(300, 120, 1, 255))
    # 9: the item choice: background (0), texts (1 the title, 2 the challenge, 3 the points
    # left, 4 the success chance, 5 the xp of the item under the cursor, 6 the list's heading),
    # the challenge's stars (7-11), the five slots (12-16), the five listed items (17-21),
    # tiles (22 the frame of the chance bar, 23-24 none, 25 beside the xp), labels (26, 27).
    L[9] = (el_sprite(0, 0, 1, 120) + el_text(0, 8, 320, 24, -6, palette=1) + el_text(20, 36, 180, 16, -5, halign=0)
            + el_text(20, 52, 180, 16, -7, halign=0) + el_text(214, 70, 60, 16, -3, halign=0)
            + el_text(20, 196, 280, 16, -4) + el_text(20, 144, 200, 16, 138, halign=0)
            + b''.join(el_tile(220 + i * 18, 40, 6, 17) for i in range(5))
            + b''.join(el_tile(30 + i * 56, 100, 1, 116, 117) for i in range(5))
            + b''.join(el_tile(30 + i * 56, 160, 1, 118, 119) for i in range(5))
            + el_tile(0, 76, 1, 67) + el_tile(0, 0, 1, 255) * 2 + el_tile(10, 196, 6, 3)
            + el_text(20, 84, 0, 0, 137) + el_text(250, 144, 0, 0, 82))
    # 11: the challenge's result: the state text (0), the five slots (1-5), the bar (6: its
    # frame, fill, success and failure follow), the success (7) and failure (8) bands.
    L[11] = (el_text(0, 96, 320, 16, -8, palette=1)
             + b''.join(el_tile(30 + i * 56, 150, 1, 116, 116) for i in range(5))
             + el_tile(55, 120, 1, 110) + el_tile(55, 114, 1, 114) + el_tile(55, 114, 1, 115))
    return packlib.pack(L)


# ---------------------------------------------------------------------------------------------
# Menu sprites "/9" (GameScreen.sprites 1..11) and world sprites "/8" (sprites2 0..75).
PALETTE = [0x203060, 0x5070B0, 0xF0F0F0, 0xF0C020, 0x40A040, 0xC04040, 0x000000, 0x8040C0,
           0x30A0C0, 0x806040, 0x404040, 0xFF8000]


def generic_sprite(seed, frames, anims, centred=True, colours=PALETTE):
    """Frames of one solid square each, six squares of different sizes and colours in turn;
    animation a shows frame a % frames."""
    s = Sprite(colours)
    for f in range(frames):
        k = (f + seed) % 6
        size = 8 + k * 2
        ci = 1 + (k + seed) % (len(PALETTE) - 1)
        x = -size // 2 if centred else 0
        y = -size if centred else 0
        s.frame([(s.solid(size, size, ci), x, y, 0)])
    for a in range(anims):
        s.anim([(a % frames, 100, 0, 0, 0)])
    return s


def menu_sprite(n):
    if n == 1:
        s = generic_sprite(1, 140, 60)
        bg = s.fill(0, 0, 320, 240, 1) + s.fill(0, 0, 320, 40, 2) + s.fill(0, 200, 320, 40, 2)
        s.frames[120] = (bg, [])
        # list rows (10 normal, 11 selected), dialog buttons (12, 13); the soft keys back (14),
        # ok (16) and exit (56), each followed by its pressed look
        s.frames[10] = (s.box(-100, -12, 200, 24, 2, 7), [])
        s.frames[11] = (s.box(-104, -13, 208, 26, 4, 3), [])
        s.frames[12] = (s.box(-30, -12, 60, 24, 2, 7), [])
        s.frames[13] = (s.box(-32, -13, 64, 26, 4, 3), [])
        for f, name, ci in ((14, 'BACK', 6), (16, 'OK', 5), (56, 'EXIT', 6)):
            s.frames[f] = (s.box(-22, -10, 44, 20, ci, 3) + s.label(name, 0, 0, 3), [])
            s.frames[f + 1] = (s.box(-22, -10, 44, 20, 4, 3) + s.label(name, 0, 0, 3), [])
        # a soft key whose label the code draws over it (18), and its pressed look
        s.frames[18] = (s.box(-22, -10, 44, 20, 6, 3), [])
        s.frames[19] = (s.box(-22, -10, 44, 20, 4, 3), [])
        # loading bar frame and its moving end, dialog choice marker
        s.frames[67] = (s.fill(0, 0, 215, 1, 3) + s.fill(0, 3, 215, 1, 3), [])
        s.frames[68] = (s.box(0, -2, 10, 8, 4, 3), [])
        s.frames[125] = (s.box(-8, -6, 12, 12, 4, 3) + s.label('>', -2, 0, 3), [])
        # animations 1-23: the highlight actors of the list rows (row * 3 + 1, row * 3 + 2), drawn
        # at 0, 0: an empty frame
        empty = s.frame([])
        for a in range(1, 24):
            s.anims[a] = [(empty, 100, 0, 0, 0)]
        # the challenges: the empty slot under the cursor (108), the result bar (110) with its fill
        # (111), success (112) and failure (113), the success (114) and failure (115) bands, a
        # slot (116) and a listed item (118), each followed by its highlight
        s.frames[108] = (s.box(0, 0, 27, 29, 1, 4), [])
        for f, ci in ((110, 11), (111, 4), (112, 5), (113, 6)):
            s.frames[f] = (s.box(0, 0, 210, 12, ci, 3), [])
        s.frames[114] = (s.box(0, 0, 210, 20, 5, 3), [])
        s.frames[115] = (s.box(0, 0, 210, 20, 6, 3), [])
        for f in (116, 118):
            s.frames[f] = (s.box(0, 0, 27, 29, 1, 3), [])
            s.frames[f + 1] = (s.box(0, 0, 27, 29, 2, 4), [])
        # the ranks of the results, E (126) to S (131)
        for k, c in enumerate('EDCBAS'):
            s.frames[126 + k] = (s.box(0, -12, 24, 24, 7 if k < 5 else 5, 3) + s.label(c, 12, 0, 3, 2), [])
        return s.build()
    if n == 9:
        s = Sprite(PALETTE)
        title = (s.fill(0, 0, 320, 240, 1) + s.fill(0, 70, 320, 80, 9)
                 + s.label('TITLE', 160, 110, 3, 6, 7) + s.label('placeholder art', 160, 160, 3))
        s.frame(title)
        s.anim([(0, 100, 0, 0, 0)])
        return s.build()
    if n == 6:
        s = generic_sprite(6, 24, 8)
        # touch arrows: 9/10 up, 11/12 down, 13/14 right, 15/16 left, 19-22 again up and down
        arrows = {9: '^', 10: '^', 11: 'v', 12: 'v', 13: '>', 14: '>', 15: '<', 16: '<', 19: '^', 20: '^', 21: 'v', 22: 'v'}
        for f, c in arrows.items():
            s.frames[f] = (s.box(-12, -12, 24, 24, 2 if f % 2 else 4, 7) + s.label(c, 0, 0, 3, 2), [])
        return s.build([s.colours, recolour(s.colours, 1)])
    if n == 7:
        return touch_controls()
    s = generic_sprite(n, 40, 40, centred=False)
    return s.build()


def touch_controls():
    """Menu sprite 7, the touch controls of the game, see-through, drawn about their centre:
    frame 4 the pad, frames 0-8 the pad with a direction lit (the keypad digit 1-9 minus one:
    0 up-left ... 8 down-right), 9/10 the strike button (13/14 on escort levels), 15/16 the jump
    button, 17 the pause key; the second of each pair is its pressed look."""
    s = Sprite([0, 0, 0, 0, 0])
    s.colours = [0, 0x80304060, 0xA0F0F0F0, 0xC0F0C020, 0xA0C04040, 0xA040A040]
    pad, light, lit, strike, jump = 1, 2, 3, 4, 5
    for k in range(9):
        dx, dy = k % 3 - 1, k // 3 - 1
        parts = s.fill(-40, -13, 80, 26, pad) + s.fill(-13, -40, 26, 80, pad)
        if k != 4:
            parts += s.fill(dx * 27 - 10, dy * 27 - 10, 20, 20, lit)
        parts += s.fill(-27 - 4, -4, 8, 8, light) + s.fill(27 - 4, -4, 8, 8, light) + s.fill(-4, -27 - 4, 8, 8, light)
        s.frame(parts)
    for f in range(9, 19):
        s.frame([])
    for f, ci, name in ((9, strike, 'HIT'), (13, strike, 'HIT'), (15, jump, 'JUMP')):
        s.frames[f] = (s.fill(-18, -18, 36, 36, ci) + s.label(name, 0, 0, light), [])
        s.frames[f + 1] = (s.fill(-18, -18, 36, 36, lit) + s.label(name, 0, 0, light), [])
    s.frames[17] = (s.fill(-22, -10, 44, 20, pad) + s.fill(-5, -6, 3, 12, light) + s.fill(2, -6, 3, 12, light), [])
    s.frames[18] = (s.fill(-22, -10, 44, 20, lit) + s.fill(-5, -6, 3, 12, light) + s.fill(2, -6, 3, 12, light), [])
    s.anim([(4, 100, 0, 0, 0)])
    return s.build()


def menu_pack():
    return packlib.pack([menu_sprite(n) for n in range(12)])


# World sprites "/8" (GameScreen.sprites2 0..75). The sprites the levels show have their own
# shapes: the hero blue, enemies red and purple, the partner green, pickups by kind, crates
# brown, ledges grey, the HUD; the others are generic squares.
HERO_COLOURS = [0x0020C0, 0xF0C090, 0x102040, 0xFFFFFF]


def shapes(s, rects):
    """Parts of solid rectangles (x, y, w, h, colour index)."""
    return [p for x, y, w, h, ci in rects for p in s.fill(x, y, w, h, ci)]


def actor_sprite(colours, anims, count, ms=120):
    """A sprite of `count` animations: anims maps an animation to its frames, each frame a list
    of rectangles; an animation not in anims shows animation 0."""
    s = Sprite(colours)
    steps = {}
    for a in sorted(anims):
        steps[a] = [(s.frame(shapes(s, rects)), ms, 0, 0, 0) for rects in anims[a]]
    for a in range(count):
        s.anim(steps.get(a, steps[0]))
    return s


def person(body, skin, dark, light):
    """A person facing right with the feet at 0, 0 (box 16 x 36): animations 0 idle, 1 walk,
    2 in the air, 3/7/8 attacks, 4 hurt, 5 down, 6 special."""
    head = (-6, -36, 12, 10, skin)
    torso = (-8, -26, 16, 18, body)
    stand = [head, torso, (-7, -8, 5, 8, dark), (2, -8, 5, 8, dark)]
    arm = (8, -22, 14, 4, light)
    return {
        0: [stand],
        1: [[head, torso, (-8, -8, 5, 8, dark), (4, -8, 5, 8, dark)], [head, torso, (-3, -8, 6, 8, dark)]],
        2: [[(-6, -40, 12, 10, skin), (-8, -30, 16, 18, body), (-6, -12, 12, 6, dark)]],
        3: [stand + [arm]],
        4: [[head, (-8, -26, 16, 18, light), (-7, -8, 5, 8, dark), (2, -8, 5, 8, dark)]],
        5: [[(-8, -20, 16, 20, body), (-6, -30, 12, 10, skin)], [(-18, -10, 28, 10, body), (10, -10, 8, 8, skin)]],
        6: [stand + [(8, -30, 20, 20, light)]],
        7: [stand + [(8, -28, 14, 4, light)]],
        8: [stand + [(8, -16, 14, 4, light)]],
    }


def enemy(body, light, dark, horned):
    """An enemy with the feet at 0, 0 (box 20 x 32): 0 idle, 1 walk, 4 hurt, 5 down."""
    top = [(-10, -30, 4, 6, dark), (6, -30, 4, 6, dark)] if horned else []
    eye = (2, -20, 4, 4, light)
    return {
        0: [top + [(-10, -24, 20, 24, body), eye]],
        1: [top + [(-10, -24, 20, 24, body), eye], [(x, y - 2, w, h, c) for x, y, w, h, c in top] + [(-10, -26, 20, 24, body), (2, -22, 4, 4, light)]],
        4: [top + [(-10, -24, 20, 24, light)]],
        5: [[(-10, -14, 20, 14, dark)], [(-12, -6, 24, 6, dark)]],
    }


def hud_sprite():
    """The HUD (sprite 23): frame 109 the panel (108 when the hero is hit) with the coin icon,
    animation 49 the empty health bar and 21 the full one by segments (11 pixels apart from
    x 40), 32 the box whose right edge places the coin count, 3/4/5 the timer of the escort
    levels, 46 the partner's hurt flash, 31 the special move icon."""
    cols = [0x101830, 0x8090C0, 0x30D030, 0x505060, 0xFFD700, 0xFF3030, 0xFFFFFF, 0xFF8000]
    s = Sprite(cols)
    frames = [[] for _ in range(110)]
    frames[3] = [(s.solid(16, 16, 7), 0, 0, 0)]
    frames[4] = [(s.solid(26, 4, 8), 0, 0, 0)]
    frames[5] = [(s.solid(16, 16, 7), 0, 0, 0), (s.solid(16, 16, 6), 0, 0, 0)]
    for k in range(5):
        frames[10 + k] = shapes(s, [(40 + 11 * i, 6, 10, 8, 3) for i in range(k + 1)])
        frames[15 + k] = shapes(s, [(39, 5, 11 * (k + 1) + 1, 10, 4)])
    frames[20] = [(s.solid(52, 44, 0), 0, 0, 0)]
    panel = [(0, 0, 100, 30, 2), (1, 1, 98, 28, 1), (42, 17, 8, 8, 5)]
    frames[109] = shapes(s, panel)
    frames[108] = shapes(s, [(0, 0, 100, 30, 6)] + panel[1:])
    frames[23] = shapes(s, [(0, 0, 320, 4, 6), (0, 236, 320, 4, 6), (0, 0, 4, 240, 6), (316, 0, 4, 240, 6)])
    frames[24] = shapes(s, [(-10, -10, 20, 20, 7), (-6, -6, 12, 12, 8)])
    for parts in frames:
        s.frame(parts)
    anims = {21: [(10 + k, 100, 0, 0, 0) for k in range(5)],
             49: [(15 + k, 100, 0, 0, 0) for k in range(5)],
             32: [(20, 100, 0, 0, 0)],
             46: [(23, 100, 0, 0, 0), (0, 100, 0, 0, 0)],
             31: [(24, 200, 0, 0, 0), (0, 200, 0, 0, 0)],
             5: [(0, 250, 0, 0, 0), (0, 250, 0, 0, 0)]}
    for a in range(60):
        s.anim(anims.get(a, [(0, 100, 0, 0, 0)]))
    return s


# Level loading rebuilds some modules of sprites 4, 5, 22-25, 28, 31, 35, 36, 39, 47, 48 by
# number (GameScreen.levelPaletteOverrides): those sprites have at least these many modules.
MODULES_NEEDED = {4: 54, 5: 204, 22: 13, 23: 51, 24: 31, 25: 10, 28: 39, 31: 47, 35: 25, 36: 5, 39: 46,
                  47: 1, 48: 3}


# and the crate's frames 13 and 14 are cached (GameScreen.loadSprite).
FRAMES_NEEDED = {35: 15}


def finish(n, s, palettes=None):
    """The sprite entry of world sprite n, padded with empty modules and frames to the counts
    above."""
    while len(s.modules) < MODULES_NEEDED.get(n, 0):
        s.modules.append((1, 1, b'\0'))
    while len(s.frames) < FRAMES_NEEDED.get(n, 0):
        s.frame([])
    return s.build(palettes)


def world_sprite(n):
    if n == 0:
        s = actor_sprite(HERO_COLOURS, person(1, 2, 3, 4), 12)
        return finish(n, s, [s.colours] * 4)
    if n == 2:
        return finish(n, actor_sprite([0xD02020, 0xFFFFFF, 0x500000, 0xFF9090], enemy(1, 2, 3, False), 8))
    if n == 13:
        return finish(n, actor_sprite([0x9030C0, 0xFFFFFF, 0x401050, 0xE0A0FF], enemy(1, 2, 3, True), 8))
    if n == 43:
        return finish(n, actor_sprite([0x20A060, 0xF0C090, 0x103020, 0xFFFFFF], person(1, 2, 3, 4), 12))
    if n == 5:
        # pickups by kind: 0 health (green cross), 1 coin (yellow), 2 special (magenta),
        # 3 key (cyan), 4 bonus (orange)
        cross = [(-6, -9, 12, 4, 1), (-2, -13, 4, 12, 1)]
        anims = {0: [cross],
                 1: [[(-5, -12, 10, 10, 2), (-3, -10, 2, 2, 6)], [(-2, -12, 4, 10, 2)]],
                 2: [[(-4, -14, 8, 12, 3), (-6, -11, 12, 6, 3)]],
                 3: [[(-6, -10, 12, 4, 4), (2, -6, 2, 4, 4), (-8, -12, 4, 8, 4)]],
                 4: [[(-6, -10, 12, 4, 5), (-2, -14, 4, 12, 5), (-4, -12, 8, 8, 5)]]}
        return finish(n, actor_sprite([0x30D030, 0xFFD700, 0xE040E0, 0x40E0FF, 0xFF8000, 0xFFFFFF], anims, 8, 200))
    if n == 35:
        # a crate, and it breaking
        anims = {0: [[(-10, -20, 20, 20, 2), (-8, -18, 16, 16, 1), (-8, -11, 16, 2, 2)]],
                 1: [[(-12, -20, 9, 20, 1), (3, -20, 9, 20, 1)], [(-14, -8, 6, 8, 2), (8, -8, 6, 8, 2)]]}
        return finish(n, actor_sprite([0xB07A40, 0x5B3A1B], anims, 4))
    if n == 6:
        # a ledge, 40 x 10 above its place
        anims = {0: [[(-20, -10, 40, 10, 2), (-19, -9, 38, 8, 1)]]}
        return finish(n, actor_sprite([0x7090B0, 0x304050], anims, 12))
    if n == 21:
        # the hero's strokes (animations 30-33)
        anims = {0: [[]]}
        for a, w in ((30, 20), (31, 24), (32, 28), (33, 36)):
            anims[a] = [[(-w // 2, -6, w, 4, 1)], [(-w // 2, -2, w, 4, 1), (-w // 2 + 4, -6, w - 8, 4, 2)]]
        return finish(n, actor_sprite([0xFFFFFF, 0xA0E0FF], anims, 40, 50))
    if n == 20:
        # hit spark (24), key prompts (100-123), the special move hint (135)
        anims = {0: [[]], 24: [[(-6, -6, 12, 12, 1)], [(-3, -3, 6, 6, 2)]],
                 135: [[(-6, -12, 12, 6, 3), (-3, -6, 6, 6, 3)]]}
        for a in range(100, 124):
            anims[a] = [[(-8, -8, 16, 16, 4), (-6, -6, 12, 12, 5)], [(-8, -8, 16, 16, 5)]]
        return finish(n, actor_sprite([0xFFFF80, 0xFFFFFF, 0xFF8000, 0xF0F0F0, 0x203060], anims, 136, 80))
    if n == 22:
        # 1 the dialogue panel, 2 and 3 the hero's face on the HUD
        s = Sprite([0x102050, 0x8090C0, 0xF0C090, 0x3060FF])
        s.frame([])
        s.frame(shapes(s, [(0, 0, 320, 80, 2), (0, 1, 320, 78, 1)]))
        face = [(4, 4, 22, 22, 4), (6, 10, 18, 16, 3)]
        s.frame(shapes(s, face))
        s.frame(shapes(s, face))
        s.anim([(0, 100, 0, 0, 0)])
        return finish(n, s)
    if n == 23:
        return finish(n, hud_sprite())
    if n == 25:
        # portraits of the dialogue, one by animation
        anims = {a: [[(-20, -40, 40, 40, 1 + a % 4), (-14, -30, 28, 24, 5)]] for a in range(10)}
        return finish(n, actor_sprite([0x3060FF, 0x20A060, 0xD02020, 0x9030C0, 0xF0C090], anims, 10))
    g = generic_sprite(n, 24, 60 if n == 53 else 12)
    if n == 8:
        return finish(n, g, [g.colours, recolour(g.colours, 1), recolour(g.colours, 2), recolour(g.colours, 1)])
    return finish(n, g)


def world_pack():
    return packlib.pack([world_sprite(n) for n in range(76)])


# "/21": palettes of sprites 0 and 8 (entries 0-4 sprite 0, 5-11 sprite 8), u32 ARGB each.
def palettes_pack():
    hero = [0] + [argb(c) for c in HERO_COLOURS]
    eight = generic_sprite(8, 24, 12).colours
    entries = []
    for k in range(5):
        entries.append(b''.join(struct.pack('<I', c & 0xFFFFFFFF) for c in hero))
    for k in range(7):
        entries.append(b''.join(struct.pack('<I', c & 0xFFFFFFFF) for c in recolour(eight, k % 3)))
    return packlib.pack(entries)


# ---------------------------------------------------------------------------------------------
# "/11": the tile sets (20 x 20 tiles), one a look: frames 0 sky, 1 earth, 2 earth with its top,
# 3 ledge, 4 spikes, 5 checkpoint flag, 6 and 7 the exit door (lower, upper), 8 stone block.
# Colours: sky, earth, top, ledge, spikes, flag, door, door frame, stone, dark.
TILE_LOOKS = [
    [0x6090D0, 0x806040, 0x40A040, 0xA07840, 0xFF2020, 0x30E030, 0x201010, 0xE0C040, 0x808080, 0x403020],
    [0xE0C080, 0xC08040, 0xE0A040, 0x906030, 0xFF2020, 0x30E030, 0x201010, 0xE0C040, 0xA08060, 0x604020],
    [0x304070, 0x6070A0, 0xE0F0FF, 0x8090B0, 0xFF2020, 0x30E030, 0x101020, 0xE0C040, 0x9098A8, 0x303850],
    [0x202028, 0x505058, 0x707080, 0x806040, 0xFF2020, 0x30E030, 0x000000, 0xE0C040, 0x686870, 0x18181C],
    [0x401810, 0x603020, 0xE06020, 0x805030, 0xFFE020, 0x30E030, 0x100000, 0xE0C040, 0x704030, 0x200800],
    [0x80B080, 0x405020, 0x206020, 0x705030, 0xFF2020, 0xFFE020, 0x101008, 0xE0C040, 0x607060, 0x203010],
    [0x181838, 0x403060, 0x8060C0, 0x605080, 0xFF2020, 0x30E030, 0x000008, 0xE0C040, 0x585878, 0x100820],
]


def tileset(look):
    s = Sprite(look)
    sky, earth, top, ledge, spike, flag, door, frame, stone, dark = range(1, 11)
    s.frame(shapes(s, [(0, 0, 20, 20, sky)]))
    s.frame(shapes(s, [(0, 0, 20, 20, dark), (0, 0, 19, 19, earth)]))
    s.frame(shapes(s, [(0, 0, 20, 20, dark), (0, 0, 19, 19, earth), (0, 0, 20, 6, top)]))
    s.frame(shapes(s, [(0, 0, 20, 20, sky), (0, 0, 20, 6, ledge), (0, 6, 20, 1, dark)]))
    s.frame(shapes(s, [(0, 0, 20, 20, sky)] + [r for x in (1, 7, 13) for r in
                                               ((x, 14, 6, 6, spike), (x + 1, 10, 4, 4, spike), (x + 2, 6, 2, 4, spike))]))
    s.frame(shapes(s, [(0, 0, 20, 20, sky), (4, 0, 2, 20, frame), (6, 1, 11, 8, flag)]))
    s.frame(shapes(s, [(0, 0, 20, 20, frame), (3, 0, 14, 20, door)]))
    s.frame(shapes(s, [(0, 0, 20, 20, sky), (0, 4, 20, 16, frame), (3, 7, 14, 13, door)]))
    s.frame(shapes(s, [(0, 0, 20, 20, dark), (1, 1, 18, 18, stone)]))
    return s.build()


def tilesets_pack():
    return packlib.pack([tileset(look) for look in TILE_LOOKS])


# ---------------------------------------------------------------------------------------------
# Levels "/12".."/20" (levels 0-8) and "/22" (the intro, level 9). A level pack: entry 0 the
# scripts, 1 the objects, 2 tile flags, 4 tile cells, 5 map cells (0 air, 1 solid, 2 ledge,
# 3 spikes), 7 the map size in tiles; entries 3 and 6 are not read.
# A map is drawn in text, a character a 20 x 20 cell, rows from the top:
#   '#' ground, 'B' stone block, '=' ledge (solid from above), '^' spikes, '.' air;
#   objects stand on the bottom of their cell: 'S' start, 'E' enemy, 'F' tougher enemy,
#   'o' coin, 'h' health, 'b' bonus item, 'c' crate, 'M' moving ledge, 'C' checkpoint, 'X' exit.
# A zone (type 2) takes params 6, 7 its size, 8 its script, 9 how the script runs (1 cut-scene).
# Object params from index 3 (GameEngine): start animation, flags, flags 2, then the type's own.
OBJECTS = {
    'S': (0, [-1, 0, 0]),
    'E': (1, [-1, 0, 0, 0, 60]),            # walks 60 px either side of its place
    'F': (24, [-1, 0, 0, 0, 40, 5]),        # walks 40 px, takes 5 hits
    'o': (55, [-1, 0, 0, 1]),
    'h': (55, [-1, 0, 0, 0]),
    'b': (55, [-1, 0, 0, 4]),
    'c': (38, [-1, 0, 0]),
    'M': (42, [-1, 0, 0, 80, 0, 80]),       # 80 px right and back, 80 frames each way
    'C': (3, [-1, 0, 0, 20, 60]),
    'X': (4, [-1, 0, 0, 20, 60]),
}
CELLS = {'#': 1, 'B': 1, '=': 2, '^': 3}


def obj(type_, ident, x, y, params):
    return struct.pack('<BHhhB', type_, ident, x, y, len(params)) + b''.join(struct.pack('<h', p) for p in params)


def script(ident, tracks):
    """A script: u16 id, u8 track count, 2 bytes; tracks as built by track()."""
    return struct.pack('<HBH', ident, len(tracks), 0) + b''.join(tracks)


def track(kind, records, actor=0):
    """A track: u8 kind (0 none, 1 camera, 2 object by id), u8, u16 object id for kinds 2 and 3,
    u16 record count, then records (u16 key frame, u8 op count, ops)."""
    head = bytes([kind, 0]) + (struct.pack('<H', actor) if kind in (2, 3) else b'')
    return head + struct.pack('<H', len(records)) + b''.join(records)


def record(frame, ops):
    return struct.pack('<HB', frame, len(ops)) + b''.join(ops)


def op_camera(x, y):
    """Op 11: the camera moves to x, y by the record's key frame."""
    return struct.pack('<Bhh', 11, x, y)


def op_text(first, last):
    """Op 105: shows texts first..last of the level's text table (state 28)."""
    return struct.pack('<Bhhh', 105, 0, first, last)


def scripts_entry(scripts):
    return bytes([len(scripts)]) + b''.join(scripts)


def level_pack(rows, scripts=(), start_script=0, items=(), cut_scene=False):
    """The pack of a map drawn as above; start_script > 0 puts a zone at the start that runs
    that script (as a cut-scene: bars, skip key); the bonus items 'b' take the ids in items, in map order, and the other objects
    the numbers from 1 that items leaves free."""
    width, height = len(rows[0]), len(rows)
    assert all(len(r) == width for r in rows), rows
    tiles = [[0] * width for _ in range(height)]
    cells = [[0] * width for _ in range(height)]
    objects = b''
    ident = 0
    items = list(items)
    assert sum(row.count('b') for row in rows) == len(items), rows

    def next_id(ch):
        nonlocal ident
        if ch == 'b':
            return items.pop(0)
        ident += 1
        while ident in ITEMS_ALL:
            ident += 1
        return ident
    for r, row in enumerate(rows):
        for c, ch in enumerate(row):
            if ch in CELLS:
                cells[r][c] = CELLS[ch]
                if ch == '#':
                    tiles[r][c] = 2 if r == 0 or rows[r - 1][c] not in '#B' else 1
                else:
                    tiles[r][c] = {'B': 8, '=': 3, '^': 4}[ch]
            elif ch in OBJECTS:
                type_, params = OBJECTS[ch]
                x, y = c * 20 + 10, r * 20 + 20
                objects += obj(type_, next_id(ch), x, y, params)
                if ch == 'C':
                    tiles[r][c] = 5
                elif ch == 'X':
                    tiles[r][c] = 6
                    tiles[r - 1][c] = 7
                elif ch == 'S' and start_script:
                    objects += obj(2, next_id('T'), x, y, [-1, 0, 0, 40, 60, start_script, 1 if cut_scene else 0])
            else:
                assert ch == '.', ch
    cell_data = struct.pack('<HH', width, height) + b''.join(struct.pack('<H', t) for row in tiles for t in row)
    collision = bytes(v for row in cells for v in row)
    header = struct.pack('<hh', width, height)
    return packlib.pack([scripts_entry(scripts), objects, bytes(width * height), b'', cell_data, collision, b'', header])


def intro_level():
    # The hero starts on a zone that starts script 1: the camera pans over the level and back,
    # then the script ends and the game fades to the title.
    rows = ['.' * 32] * 7 + ['........BBBB............BBBB....'] + ['.' * 32] + ['..S' + '.' * 29] + ['#' * 32] * 2
    pan = track(1, [record(0, [op_camera(0, 0)]), record(45, [op_camera(320, 0)]), record(90, [op_camera(0, 0)]), record(100, [])])
    return level_pack(rows, [script(1, [pan])], start_script=1, cut_scene=True)


# The nine levels. Levels 2 and 6 are escort levels: the partner follows the hero, the timer
# runs, and the hero fails when the partner falls.
LEVELS = [
    [   # 0: walk, jump, a ledge, a dip, spikes, two enemies
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................ooo.........................b...",
        "...............=====........o.o........====.....",
        ".S.....o.o.........E...c............h..C...E..X.",
        "##########....##############^^##################",
        "################################################",
    ],
    [   # 1: crates, stone walls, ledges
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "..........................obo...................",
        "..........ooo............=====..................",
        ".........=====...................B.......b......",
        ".S...o.........E...c.....h.....E.B....C...c...X.",
        "#####....#######################################",
        "################################################",
    ],
    [   # 2: escort, short
        "....................................",
        "....................................",
        "....................................",
        "....................................",
        "....................................",
        "....................................",
        "....................................",
        "...............ooo..................",
        "..............=====.................",
        "..S....o.o..........E......C...E..X.",
        "####################################",
        "####################################",
    ],
    [   # 3: walls to climb, a moving ledge over spikes, tougher enemies
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "...................................b............",
        "..........b.......................===...........",
        ".........BB...M.................................",
        ".S......BBB..............obo...C.h..F....h...X..",
        "#############^^^##########################B#####",
        "################################################",
    ],
    [   # 4: steps up and down
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "...................obo..........................",
        ".................BBBBBBB.........b..............",
        "...............BBB.....BBB.....====.............",
        "....b.o......BBB.........BBB....................",
        ".S.........BBB..E.........BBB..h..E....C.F...X..",
        "################################################",
        "################################################",
    ],
    [   # 5: spike pits with moving ledges over them
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        "................................................",
        ".............b............b.....................",
        "................................................",
        "...........M............M.......................",
        ".S..b.b..E.....b...h....E....b.Ch.......Eh.b.X..",
        "##########^^^#########^^^#########^^^###########",
        "################################################",
    ],
    [   # 6: escort, a dip and a ledge
        "....................................",
        "....................................",
        "....................................",
        "....................................",
        "....................................",
        "....................................",
        "....................................",
        "..........obo.......................",
        ".........=====.........h............",
        "..S.............E.........C....E..X.",
        "########....########################",
        "####################################",
    ],
    [   # 7: longer: everything together
        "............................................................",
        "............................................................",
        "............................................................",
        "............................................................",
        "............................................................",
        "............................................................",
        "...............obo.....................obo..................",
        "..............=====...................=====.................",
        "..........B...........M........................B............",
        ".S..o.b..BB...E.....c..........F.........h.C..BB...F..E..X..",
        "#####################^^^####################################",
        "############################################################",
    ],
    [   # 8: the last level: many enemies
        "............................................................",
        "............................................................",
        "............................................................",
        "............................................................",
        "............................................................",
        "............................................................",
        "..................obo.......................................",
        ".................=====.............b........................",
        "...............................=======...........B..........",
        ".S...E....E.......h.....E......h....C.h......E.h.BB..E....X.",
        "##########.....##########################^^^################",
        "############################################################",
    ],
]


def level_texts(level):
    # texts 0 and 1 are shown by the script at the start of the level (kind 4: no portrait)
    texts = ['Level %d text %d' % (level + 1, n) for n in range(24)]
    texts[0] = '40Level %d. Left and right walk, up jumps, the centre key strikes.' % (level + 1)
    texts[1] = ('40Keep your partner alive and reach the door before the time runs out.'
                if level in (2, 6) else '40Reach the door at the far right.')
    return texts


# The ids of the bonus items of each level, which the challenges look for (LevelData.itemTable);
# the bonus items of a level are also the count the results rate ("all items found").
ITEMS = [[513], [436, 430], [], [453, 456, 353], [628, 630, 633], [67, 20, 29, 55, 154, 68, 169], [999],
         [720, 204, 294], [16, 70]]
ITEMS_ALL = set(i for ids in ITEMS for i in ids)


def level_packs():
    start = script(1, [track(0, [record(0, [op_text(0, 1)])])])
    return [level_pack(rows, [start], start_script=1, items=ITEMS[n]) for n, rows in enumerate(LEVELS)]


# ---------------------------------------------------------------------------------------------
# "/0": one block per sound (u8 count, then u8 size and the bytes), "/4": the 47 sounds.
MUSIC = (0, 1, 2, 3, 4, 5, 6, 7, 9, 11)


def blocks():
    names = [('sound %d' % i).encode() for i in range(47)]
    return bytes([len(names)]) + b''.join(bytes([len(n)]) + n for n in names)


def sounds_pack():
    out = []
    for i in range(47):
        if i in MUSIC:
            out.append(packlib.wav(220 + 20 * i, 200, volume=0.15))
        else:
            out.append(packlib.wav(440 + 40 * i, 60))
    return packlib.pack(out)


# "/6": the promo badge (a small "NEW" image).
def badge_pack():
    w, h, rows = text_pixels('NEW')

    def rgb(x, y):
        if 1 <= x <= w and 1 <= y <= h and rows[y - 1][x - 1]:
            return (255, 255, 255)
        return (200, 30, 30)
    return packlib.pack([packlib.png(w + 2, h + 2, rgb)])


def main():
    os.makedirs(OUT, exist_ok=True)
    write('0', blocks())
    write('1', tables_pack())
    write('2', font_pack())
    write('4', sounds_pack())
    write('5', logo_pack())
    write('6', badge_pack())
    write('8', world_pack())
    write('9', menu_pack())
    write('10', layouts_pack())
    write('11', tilesets_pack())
    write('21', palettes_pack())
    for level, data in enumerate(level_packs()):
        write(str(12 + level), data)
    write('22', intro_level())
    for code in ('EN', 'FR', 'DE', 'ES', 'IT', 'BR'):
        write(code, language_pack(code))


if __name__ == '__main__':
    main()
