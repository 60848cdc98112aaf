"""Writers for the game's data formats, used by make_packs.py (the packs in src/main/assets).

Pack: LE u16 count = entries + 1, then count LE u32 offsets from the end of that table (the last
one is the end of the data); every entry starts with one flag byte (0), which the reader skips.
"""
import math
import struct
import zlib


def pack(entries):
    body = b''
    offsets = []
    for e in entries:
        offsets.append(len(body))
        body += b'\0' + bytes(e)
    offsets.append(len(body))
    return struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets) + body


def typed_array(values, kind):
    """kind 'b' bytes, 'h' shorts, 'i' ints, as GameScreen.readArray reads them."""
    typ, size, fmt = {'b': (0, 0, '<b'), 'h': (1, 1, '<h'), 'i': (2, 2, '<i')}[kind]
    n = len(values)
    header = (size << 4) | typ | (8 if n > 255 else 0)
    out = bytes([header]) + (struct.pack('<H', n) if n > 255 else bytes([n]))
    return out + b''.join(struct.pack(fmt, v) for v in values)


def string_table(strings):
    """One skipped byte, LE int count, count LE int cumulative end offsets, UTF-8 text."""
    data = [s.encode('utf-8') for s in strings]
    ends, total = [], 0
    for d in data:
        total += len(d)
        ends.append(total)
    return b'\0' + struct.pack('<i', len(data)) + b''.join(struct.pack('<i', e) for e in ends) + b''.join(data)


def sprite(modules, frames, anims, palettes):
    """The Font sprite entry (see Font.java).
    modules: list of (w, h, pixels) with pixels a bytes/list of w*h palette indices;
    frames: list of (parts, rects), parts = [(module, x, y, flags)], rects = [(x, y, w, h)];
    anims: list of steps, steps = [(frame, duration_ms, x, y, flags)];
    palettes: list of colour lists (ARGB ints), all the same length."""
    out = struct.pack('<H', len(modules))
    for w, h, px in modules:
        out += struct.pack('<HH', w, h) + bytes(px)
    out += struct.pack('<H', len(frames))
    for parts, rects in frames:
        out += bytes([len(parts)]) + b''.join(struct.pack('<HhhB', *p) for p in parts)
        out += bytes([len(rects)]) + b''.join(struct.pack('<hhHH', *r) for r in rects)
    out += struct.pack('<H', len(anims))
    for steps in anims:
        out += bytes([len(steps)]) + b''.join(struct.pack('<HHhhB', *s) for s in steps)
    out += bytes([len(palettes)]) + struct.pack('<H', len(palettes[0]))
    for pal in palettes:
        out += b''.join(struct.pack('<I', c & 0xFFFFFFFF) for c in pal)
    return out


def wav(freq, ms, rate=8000, volume=0.3):
    """A short plain tone: 8-bit mono PCM WAV."""
    n = rate * ms // 1000
    data = bytes(int(128 + 127 * volume * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(data)) + data)


def png(w, h, rgb):
    """A PNG of w*h pixels; rgb(x, y) gives (r, g, b)."""
    raw = b''.join(b'\0' + bytes(c for x in range(w) for c in rgb(x, y)) for y in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
