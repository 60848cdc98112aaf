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
    6: 'Yes', 7: 'No', 11: 'Sound', 12: 'Music only', 13: 'On', 14: 'Off',
    18: 'Quit the game?', 19: 'Continue', 25: 'Easy', 26: 'Normal', 27: 'Hard', 29: 'Select mode',
    38: 'Main menu', 39: 'Select level', 52: 'Play', 53: 'More games', 54: 'More games',
    55: 'Options', 56: 'Help', 57: 'Controls', 58: 'About', 61: 'Reset progress', 62: 'Vibration',
    63: 'Reset all progress?', 65: 'Records', 69: 'Continue', 72: 'Quit to the main menu?',
    73: 'Continue from the checkpoint?', 74: 'Version %s0', 83: 'Press any key',
    82: 'Rank', 93: 'New game', 94: 'Level complete', 96: 'Score', 100: 'Records', 101: 'Score',
    115: 'Loading...', 120: 'Level',
    117: 'How to play', 122: ',', 123: 'Start a new game? Your progress will be lost.',
    124: 'The end. Thank you for playing!', 127: 'Continue your game?', 128: 'Restart level',
    129: 'From checkpoint', 135: 'Challenges', 139: 'left', 141: '%', 142: ' xp to level ',
    144: 'Top level', 145: 'Choose a challenge', 146: 'Challenge locked', 147: 'Pick your items',
    149: 'Loading', 150: 'Ready', 151: 'Failed', 152: 'Paused', 156: 'Credits: placeholder team',
    159: 'More games', 160: 'New games', 161: 'Resume', 162: 'Restart', 163: 'Sound and music',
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
    return out


def level_texts(level):
    return ['Level %d text %d' % (level + 1, n) for n in range(24)]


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
    L[14] = (el_sprite(24, 226, 1, 16) + el_sprite(40, 180, 6, 15) + el_sprite(280, 150, 6, 9)
             + el_sprite(280, 190, 6, 13) + el_sprite(296, 226, 1, 14))
    # 19: the soft keys: right key, left key, (unused), left text, right key in dialogue, right text.
    L[19] = (el_sprite(296, 226, 1, 14) + el_sprite(24, 226, 1, 16) + el_none()
             + el_text(0, 216, 48, 24) + el_sprite(296, 226, 1, 14) + el_text(272, 216, 48, 24))
    # 23: the help and setting pages: body text (5), title (6), page number (8), arrows (9, 10).
    L[23] = (el_sprite(0, 0, 1, 120) + el_none() * 4 + el_text(20, 50, 280, 140) + el_text(0, 8, 320, 24, palette=1)
             + el_none() + el_text(120, 196, 80, 16, palette=1) + el_sprite(30, 204, 6, 15) + el_sprite(290, 204, 6, 13))
    # 24: the records: mode (5), arrows (6, 7), column titles (8-10), the nine level rows (11-19).
    rows = b''.join(el_text(20, 70 + i * 14, 120, 14, halign=0) for i in range(9))
    L[24] = (el_sprite(0, 0, 1, 120) + el_none() * 4 + el_text(60, 8, 200, 24, palette=1)
             + el_sprite(30, 20, 6, 15) + el_sprite(290, 20, 6, 13)
             + el_text(20, 50, 120, 16, palette=1, halign=0) + el_text(150, 50, 80, 16, palette=1)
             + el_text(240, 50, 60, 16, palette=1) + rows)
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
        # loading bar frame and its moving end, dialog choice marker
        s.frames[67] = (s.fill(0, 0, 215, 1, 3) + s.fill(0, 3, 215, 1, 3), [])
        s.frames[68] = (s.box(0, -2, 10, 8, 4, 3), [])
        s.frames[125] = (s.box(-8, -6, 12, 12, 4, 3) + s.label('>', -2, 0, 3), [])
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
    s = generic_sprite(n, 40, 40, centred=False)
    return s.build()


def menu_pack():
    return packlib.pack([menu_sprite(n) for n in range(12)])


WORLD_COLOURS = {0: 0x3060FF, 20: 0xFFFF00, 21: 0xFFFFFF, 23: 0xF0F0F0, 53: 0xF0C020}


def world_colours(n):
    return PALETTE + [WORLD_COLOURS.get(n, 0x808080)]


def world_sprite(n):
    s = Sprite(world_colours(n))
    hero = len(PALETTE) + 1
    if n == 0:
        # the hero: a box with a head, by animation
        for a in range(8):
            s.frame(s.box(-8, -36, 16, 28, hero, 7) + s.box(-6, -44, 12, 10, 3, 7) + s.fill(-8 + a, -8, 6, 8, 6))
        for a in range(40):
            s.anim([(a % 8, 120, 0, 0, 0), ((a + 1) % 8, 120, 0, 0, 0)])
        palettes = [s.colours, recolour(s.colours, 1), recolour(s.colours, 2)]
        return s.build(palettes)
    g = generic_sprite(n, 24, 60 if n in (20, 21, 23, 53) else 12, colours=world_colours(n))
    if n == 8:
        return g.build([g.colours, recolour(g.colours, 1), recolour(g.colours, 2), recolour(g.colours, 1)])
    return g.build()


def world_pack():
    return packlib.pack([world_sprite(n) for n in range(76)])


# "/21": palettes of sprites 0 and 8 (entries 0-4 sprite 0, 5-11 sprite 8), u32 ARGB each.
def palettes_pack():
    hero = [0] + [argb(c) for c in world_colours(0)]
    eight = [0] + [argb(c) for c in world_colours(8)]
    entries = []
    for k in range(5):
        entries.append(b''.join(struct.pack('<I', c & 0xFFFFFFFF) for c in recolour(hero, k % 3)))
    for k in range(7):
        entries.append(b''.join(struct.pack('<I', c & 0xFFFFFFFF) for c in recolour(eight, k % 3)))
    return packlib.pack(entries)


# ---------------------------------------------------------------------------------------------
# "/11": the tile set of the intro (20x20 tiles): 0 sky, 1 ground, 2 grass, 3 stone.
def tileset():
    s = Sprite([0x6090D0, 0x806040, 0x40A040, 0x707070, 0x000000])
    s.frame(s.fill(0, 0, 20, 20, 1))
    s.frame(s.box(0, 0, 20, 20, 2, 5))
    s.frame(s.fill(0, 0, 20, 20, 2) + s.fill(0, 0, 20, 6, 3))
    s.frame(s.box(0, 0, 20, 20, 4, 5))
    return s.build()


# A level pack ("/22" is the intro, level 9): entry 0 scripts, 1 objects, 2 tile flags, 4 tile
# cells, 5 collision cells (0 free, 1 solid), 7 map size in tiles; entries 3 and 6 are not read.
def level_pack(width, height, objects, scripts):
    cells = []
    collision = []
    for row in range(height):
        for col in range(width):
            if row == height - 2:
                cells.append(2)
                collision.append(1)
            elif row == height - 1:
                cells.append(1)
                collision.append(1)
            elif row == height - 5 and 8 <= col % 16 <= 11:
                cells.append(3)
                collision.append(1)
            else:
                cells.append(0)
                collision.append(0)
    cell_data = struct.pack('<HH', width, height) + b''.join(struct.pack('<H', c) for c in cells)
    flags = bytes(width * height)
    header = struct.pack('<hh', width, height)
    return packlib.pack([scripts, objects, flags, b'', cell_data, bytes(collision), b'', header])


def obj(type_, ident, x, y, params):
    return struct.pack('<BHhhB', type_, ident, x, y, len(params)) + b''.join(struct.pack('<h', p) for p in params)


def script(ident, tracks):
    """A script: u16 id, u8 track count, 2 bytes; tracks as built by track()."""
    return struct.pack('<HBH', ident, len(tracks), 0) + b''.join(tracks)


def track(kind, records, actor=0):
    """A track: u8 kind (1 camera, 2 object by id), u8, u16 object id for kinds 2 and 3,
    u16 record count, then records (u16 key frame, u8 op count, ops)."""
    head = bytes([kind, 0]) + (struct.pack('<H', actor) if kind in (2, 3) else b'')
    return head + struct.pack('<H', len(records)) + b''.join(records)


def record(frame, ops):
    return struct.pack('<HB', frame, len(ops)) + b''.join(ops)


def op_camera(x, y):
    """Op 11: the camera moves to x, y by the record's key frame."""
    return struct.pack('<Bhh', 11, x, y)


def intro_level():
    # The hero starts on a trigger zone that starts script 1: the camera pans over the level
    # and back, then the script ends and the game fades to the title.
    objects = obj(0, 1, 60, 200, [-1, 0, 0]) + obj(2, 2, 60, 200, [-1, 0, 0, 40, 60, 1])
    pan = track(1, [record(0, [op_camera(0, 0)]), record(45, [op_camera(320, 0)]), record(90, [op_camera(0, 0)]), record(100, [])])
    scripts = bytes([1]) + script(1, [pan])
    return level_pack(32, 12, objects, scripts)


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
    write('11', packlib.pack([tileset()]))
    write('21', palettes_pack())
    write('22', intro_level())
    for code in ('EN', 'FR', 'DE', 'ES', 'IT', 'BR'):
        write(code, language_pack(code))


if __name__ == '__main__':
    main()
