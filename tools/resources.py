#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, each in the layout its reading code expects.

Art is blank (transparent, or one flat colour); texts are plain labels; the database holds generated
teams and players. Plain python3, no extra packages:  python3 tools/resources.py [outdir]
Readers (landscape build): GameScreens.loadIndexTable / GameState2.getStringAt (/o),
GameScreens.parseSection (/a), GameRenderer.initGame / buildIndex2 / loadBaseStats / mChain and
GameCanvas.loadItems (/d), GameRenderer.loadF7Table + BattleEngine.loadFormation (/f7),
SoundEngine.loadSounds / loadChampionSound (/s, /m5), GameRenderer.openArchive / seekBlock (/9, /7,
tile archives), GameRenderer.loadTileSet (tile maps), GameRenderer.loadImageAsset and
GameScreens.decodePalettedImage (/9 images), GameRenderer.loadPalettedImage (/t),
GameState2.loadImage (paletted images, /cupN), SpriteSheet.loadResource / loadFrom / parse (sprites),
Image.createImage (/l1).
"""
import os
import random
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- tables: resource names

SPRITES = {1094 + i: '/sp%d' % i for i in range(23)}        # sprite slots 0..22 (fonts 20..22)
SPRITES[1134] = '/sphud'                                    # GameState2 HUD sprite (id 50)
IMAGES = {  # string id: (name, width, height, ARGB of its one colour); at least 13x20, the crop
            # GameRenderer.loadIconImages reads from its source image
    1117: ('/i17', 320, 224, 0x00000000),   # stadium backdrop
    1123: ('/i23', 110, 30, 0x00000000),    # banner
    1124: ('/i24', 64, 32, 0x00000000),     # field shadow
    1135: ('/i35', 320, 8, 0x00000000),     # scanline
    1136: ('/i36', 160, 100, 0x00000000),   # pitch (mini map)
    1137: ('/i37', 80, 20, 0x00000000),     # score panel
    1138: ('/i38', 16, 20, 0x00000000),     # arrow
    1139: ('/i39', 96, 20, 0x00000000),     # status icons
    1148: ('/i48', 320, 224, 0xFF10203A),   # title
    1149: ('/i49', 320, 224, 0xFF10203A),   # loading screen
}
# Flag strips (13x10 cells, GameState2.drawIconFramed) and badge strips (9x7 cells, drawSmallIcon):
# GameRenderer.getIcon maps team ids to sheet s and row: 84, 20, 20, 20, 20, 18 and 25 rows.
ICON_ROWS = [84, 20, 20, 20, 20, 18, 25]
for s, rows in enumerate(ICON_ROWS):
    IMAGES[1127 + s] = ('/fl%d' % s, 13, 10 * rows, 0x00000000)
    IMAGES[1140 + s] = ('/bd%d' % s, 9, 7 * rows, 0x00000000)
DATA_FILE = '/d'                   # string 1092 (dataFileName)
VERSION_PROPERTY = 'MIDlet-Version'  # string 999, an application property appended to the About text

# ---------------------------------------------------------------- tables: labels of /o

LABELS = {
    0: 'Football', 3: 'Select Team', 6: 'Kits', 12: 'Results', 13: 'Fixtures',
    14: 'Stats', 26: 'Player', 27: 'Tactics', 28: 'Pause', 29: 'Line-up', 33: 'Normal', 34: 'Pressing',
    35: 'Counter', 36: 'Long Balls', 37: 'Short Passes', 38: 'Fire: Select', 39: 'Back: Return',
    47: 'Yes', 48: 'No',
    50: 'Quick Match', 51: 'Friendly', 52: 'Tournament', 53: 'Extras', 54: 'League Online',
    55: 'Game Modes', 56: 'Database', 57: 'Options', 58: 'Exit',
    60: 'Custom Cup', 61: 'Special Cup', 62: 'Career', 64: 'Cups', 65: 'Leagues', 68: 'Training',
    69: 'Quick Play', 70: 'Continue', 71: 'Pro Career', 72: 'Manager', 73: 'Nations Cup',
    74: 'Continental Cup', 75: 'Club Cup', 76: 'Club League', 77: 'Nations League', 78: 'Set Pieces',
    80: 'Free Play', 82: 'Challenge A', 83: 'Challenge B', 86: 'Teams', 87: 'Players', 88: 'Formations',
    89: 'Reset', 133: 'Skin', 134: 'Hair', 135: 'Style', 136: 'Boots', 137: 'Build',
    195: 'Play', 196: 'Calendar', 197: 'Statistics', 198: 'Teams', 199: 'Name', 200: 'League',
    201: 'Cup', 202: 'Nations', 204: 'Squad', 205: 'Players', 206: 'Competitions', 207: 'Transfers',
    209: 'Options', 210: 'Buy', 211: 'Sell', 214: 'Offers', 226: 'Autosave',
    299: 'Sound', 300: 'Vibration', 301: 'Hints', 302: 'Pause', 303: 'Help', 304: 'Trophies',
    305: 'Rules', 306: 'About', 308: 'Free Kick', 309: 'Penalty', 337: 'min',
    340: 'Weak', 341: 'Average', 342: 'Good', 343: 'Top', 344: 'Weak', 345: 'Average', 346: 'Good',
    347: 'Top', 348: 'Right', 349: 'Left', 353: 'Duration', 354: 'Difficulty', 355: 'Rules',
    356: 'Stadium', 357: 'Weather', 358: 'Time', 363: 'Cards', 365: 'Random',
    367: 'Stadium 1', 368: 'Stadium 2', 369: 'Stadium 3', 370: 'Stadium 4', 371: 'Stadium 5',
    372: 'Stadium 6', 376: 'Beginner', 377: 'Easy', 378: 'Normal', 379: 'Hard', 380: 'Expert',
    381: 'Legend', 382: 'Clear', 383: 'Snow', 384: 'Rain', 386: 'Day', 387: 'Night',
    391: 'On', 392: 'Off', 393: 'Normal', 394: 'Strict', 395: 'Relaxed', 396: 'Arcade',
    450: 'Home Kit', 451: 'Away Kit', 454: 'All-out Attack', 455: 'Attack', 456: 'Balanced',
    457: 'Defence', 458: 'All-out Defence', 463: 'Resume', 464: 'Replay', 465: 'Line-up',
    466: 'Tactics', 467: 'Options', 468: 'Quit match', 469: 'Exit game', 470: 'Line-up', 474: 'Save',
    477: 'New', 478: 'Continue', 498: 'Formation', 502: 'GK', 503: 'DF', 504: 'MF', 505: 'FW',
    515: 'Yes', 516: 'No', 519: 'Champion', 536: 'On', 537: 'Off', 538: 'None', 562: 'W', 563: 'D',
    564: 'L', 794: 'Press Fire', 799: 'Controls', 889: 'OG', 894: 'A player in the line-up cannot play.',
    896: 'Nations A', 897: 'Nations B', 898: 'Nations C', 899: 'Nations D', 900: 'Clubs',
    901: 'League 1', 902: 'League 2', 903: 'League 3', 904: 'League 4', 905: 'League 5',
    925: '.', 927: ' ', 928: '  ', 931: ' - ', 932: '-', 940: 'Out: ', 941: ' is eliminated.', 951: 'Continue',
    1081: 'P', 1084: 'Quit match?', 1085: 'Exit game?', 1086: 'Quit?', 1091: ': ', 1093: 'Time',
}
LABELS.update({588 + i: 'Hint: ' + LABELS[50 + i] for i in range(9)})        # main-menu hints
LABELS.update({690 + i: 'Tip %d: keep passing.' % (i + 1) for i in range(76)})  # loading hints
LABELS.update({766 + i: 'Tip' for i in range(4)})                            # hint titles
LABELS[686] = ('Football^-A football game for phones^-Version^-Landscape screen 320x224^'
               + '^'.join('-Credits line %d' % i for i in range(1, 21)))      # About, >300 chars
LABELS[687] = 'Extras are not available.'
LABELS[798] = 'Keys^2 4 6 8: move^5: pass or shoot^0: lob^Left soft key: pause'
LABELS[800] = 'Options^Sound, hints and rules can be changed in the options.'
LABELS[945] = 'More games at'
LABELS[999] = VERSION_PROPERTY
LABELS[1092] = DATA_FILE
LABELS.update({i: n for i, n in SPRITES.items()})
LABELS.update({i: v[0] for i, v in IMAGES.items()})
STRING_COUNT = 1150   # ids 0..1149; the highest id read is 1149

# ---------------------------------------------------------------- byte helpers


def be16(v): return struct.pack('>H', v & 0xFFFF)
def be32(v): return struct.pack('>I', v & 0xFFFFFFFF)
def le16(v): return struct.pack('<H', v & 0xFFFF)
def le32(v): return struct.pack('<I', v & 0xFFFFFFFF)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    with open(path, 'wb') as f:
        f.write(data)


def rle_64f0(count, index, bits):
    """0x64F0 pixel data: index in the low `bits` bits, run-1 in the high bits."""
    out, cap = bytearray(), 1 << (8 - bits)
    while count > 0:
        n = min(count, cap)
        out.append(((n - 1) << bits) | index)
        count -= n
    return bytes(out)


def bits_for(colours):
    return (colours - 1).bit_length()

# ---------------------------------------------------------------- /o string table


def string_table():
    """BE16 n + 4n skipped bytes, BE16 count, count BE32 end offsets, then per string BE16 length + UTF-8."""
    data, ends = bytearray(), []
    for i in range(STRING_COUNT):
        text = LABELS.get(i, 'Text %d' % i).encode('utf-8')
        data += be16(len(text)) + text
        ends.append(len(data))
    return be16(0) + be16(STRING_COUNT) + b''.join(be32(e) for e in ends) + bytes(data)

# ---------------------------------------------------------------- paletted images


def paletted_image(w, h, palettes, pixels=None):
    """GameState2.loadImage layout: 8 skipped, LE16 w, LE16 h, 10 skipped, u8 palettes, u8 colours,
    palettes of LE32 ARGB, LE16 encoding 0x64F0, LE16 data length, pixel data. `pixels`
    is a list of (run, index); default one run of index 0."""
    colours = len(palettes[0])
    bits = bits_for(colours)
    body = b''.join(rle_64f0(n, i, bits) for n, i in (pixels or [(w * h, 0)]))
    head = bytes(8) + le16(w) + le16(h) + bytes(10) + bytes([len(palettes), colours & 0xFF])
    pal = b''.join(le32(c) for p in palettes for c in p)
    return head + pal + le16(0x64F0) + le16(len(body)) + body


def png(w, h, rgb):
    """A minimal truecolour PNG of one flat colour (zlib-compressed scanlines)."""
    def chunk(kind, payload):
        return be32(len(payload)) + kind + payload + be32(zlib.crc32(kind + payload))
    row = b'\x00' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))

# ---------------------------------------------------------------- sprite sheets (SpriteSheet.parse)

GENERIC = dict(modules=[(8, 8)] * 128, frames=256, anims=400, steps=4, time=2)
# Fonts: one module and one frame per character of GameRenderer.charToGlyphIndex's string (184
# characters); the frame rectangle's width (byte +2) is the advance measureText reads, module 0's
# height gives fontHeights (x4/3) in GameScreens.loadSprite.
FONT_CHARS = 184
FONTS = {20: (9, 13), 21: (5, 8), 22: (6, 9)}  # slot: (width, height)
PALETTES, COLOURS = 24, 32      # palette 19/20 and 3+n are read by SpriteSheet.build; 32 colours each


def font_modules(w, h):
    thin = {ord(c) for c in 'il.,;:!\'|'}
    chars = ('ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>"\'%#*()=')
    widths = []
    for i in range(FONT_CHARS):
        c = chars[i] if i < len(chars) else 'A'
        widths.append(max(2, w // 2) if ord(c) in thin else w)
    return [(wd, h) for wd in widths]


def sprite(modules, frames, anims, steps, time):
    """SpriteSheet blob (little-endian): u16 version, u32 flags (0: 4-byte fmodules, frame rects
    present), modules (w,h), fmodules (module, ox, oy, flags), frames (count, first fmodule) + 4 rect
    bytes each, aframes (frame lo, time, ox, oy, flags|frame hi<<6), anims (count, first aframe),
    u16 0x8888, u8 palettes, u8 colours, ARGB palettes, u16 codec 0x64F0, per module u16 len + data.
    Frame f shows module f % M; anim a steps through frames (a*steps + k) % F."""
    m = len(modules)
    out = bytearray(le16(0) + le32(0) + le16(m))
    for w, h in modules:
        out += bytes([w, h])
    out += le16(frames)
    for f in range(frames):
        mod = f % m
        out += bytes([mod & 255, 0, 0, (mod >> 8) << 6])
    out += le16(frames)
    for f in range(frames):
        out += bytes([1]) + le16(f)
    for f in range(frames):
        w, h = modules[f % m]
        out += bytes([0, 0, w, h])
    out += le16(anims * steps)
    for a in range(anims):
        for k in range(steps):
            fr = (a * steps + k) % frames
            out += bytes([fr & 255, time, 0, 0, (fr >> 8) << 6])
    out += le16(anims)
    for a in range(anims):
        out += bytes([steps]) + le16(a * steps)
    out += le16(0x8888) + bytes([PALETTES, COLOURS])
    out += bytes(4 * PALETTES * COLOURS)          # every colour transparent
    out += le16(0x64F0)
    for w, h in modules:
        px = rle_64f0(w * h, 0, bits_for(COLOURS))
        out += le16(len(px)) + px
    return bytes(out)


def sheet_blob(slot):
    if slot in FONTS:
        w, h = FONTS[slot]
        return sprite(font_modules(w, h), FONT_CHARS, 8, 1, 1)
    return sprite(**GENERIC)


def sprite_file(blob):
    """SpriteSheet.loadResource: BE32 length, then the blob."""
    return be32(len(blob)) + blob

# ---------------------------------------------------------------- chunked archives (GameRenderer.openArchive)


def archive(entries):
    """LE16 entry total, LE16 block count (1), LE16 first entry of the block (0), then (n+1) LE32
    absolute offsets; entry k = one separator byte + its data."""
    n = len(entries)
    pos = 6 + 4 * (n + 1)
    offs, body = [], bytearray()
    for e in entries:
        offs.append(pos + len(body))
        body += b'\x00' + e
    offs.append(pos + len(body))
    return le16(n) + le16(1) + le16(0) + b''.join(le32(o) for o in offs) + bytes(body)


MAP_W, MAP_H = 144, 91   # tile maps: 144 tiles wide (drawTileLayers), 91 rows: projectPoint puts the
                         # world origin at map pixel (1175, 728), the centre of 2304 x 1456


def tile_layer(tile):
    """Tile bytes (0xFF = empty cell) and 2-bit flip attributes, four cells a byte."""
    return bytes([tile]) * (MAP_W * MAP_H), bytes(MAP_W * MAP_H // 4)


def tile_archive(layers):
    """layers: {entry: tile}; entry e holds tiles, e+2 the attributes, e+1 is unused (empty)."""
    top = max(layers) + 3
    entries = [b''] * top
    for e, tile in layers.items():
        entries[e], entries[e + 2] = tile_layer(tile)
    return archive(entries)

# ---------------------------------------------------------------- /d database

NATIONS, CLUBS, SQUAD = 83, 121, 25   # nations 0..82, clubs 83..203 (GameRenderer.buildIndex2: record
# byte 3 is a team below 83, byte 5 a team less 83); squads under the cap of 30, which buying and a
# created player need
LOOKS = (0x00, 0x54, 0xA4, 0xFC)   # byte 12 of a player record: colours bits 7-6 and 5-4, style bits 3-2
LOCKED = (1, 40, 81, 200)   # teams left locked (flag byte 0; GameActions.isLocked): nations 1, 40, 81
                            # (1 beside the first cell of 103) and a club outside the leagues and the offers
TEMPLATE = [0, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4,           # positions of squad slots: 0 GK, 1 DF, 2 MF, 4 FW
            0, 1, 1, 1, 2, 2, 2, 4, 4,
            0, 1, 1, 1, 2, 2, 2, 2, 4, 4]
SYLLABLES = ['bar', 'ven', 'tor', 'lin', 'mos', 'kar', 'del', 'rin', 'sol', 'dan', 'mer', 'fal',
             'gor', 'han', 'pel', 'ros', 'tan', 'vik', 'zen', 'lor', 'bel', 'cas', 'dor', 'em']
FORMATIONS = [(4, 4, 1, 1), (4, 3, 2, 1), (4, 2, 3, 1), (3, 5, 1, 1),
              (5, 3, 1, 1), (4, 3, 1, 2), (3, 4, 2, 1), (4, 1, 4, 1)]


def word(rng, parts):
    return ''.join(rng.choice(SYLLABLES) for _ in range(parts)).capitalize()


def team_names(rng):
    """Nation names of two syllables, club names of three, each with a distinct three-letter code
    (its first letter and two later letters)."""
    names, codes = [], []
    while len(names) < NATIONS + CLUBS:
        name = word(rng, 2 if len(names) < NATIONS else 3)[:10]
        up = name.upper()
        free = [up[0] + up[i] + up[k] for i in range(1, len(up)) for k in range(i + 1, len(up))
                if up[0] + up[i] + up[k] not in codes]
        if free and name not in names:
            names.append(name)
            codes.append(free[0])
    return names, codes


def database():
    """92000 bytes: BE16 player count P, 204 flag bytes (1 = unlocked, 0 = locked), 204 team records
    of 12 bytes from 206, P player records of 14 bytes from 2654, then the name block
    (GameActions.buildName: one byte per character at 2654 + 14P + nameId), zero padded."""
    rng = random.Random(11)
    names, codes = team_names(rng)
    pool, where = bytearray(), {}

    def name_id(text):
        if text not in where:
            where[text] = len(pool)
            pool.extend(text.encode('latin-1'))
        return where[text]

    teams = bytearray()
    for t, name in enumerate(names):
        strength = 12 - t // 8 if t < NATIONS else 12 - (t - NATIONS) % 20 // 10   # 12..2 nations, 12..11 clubs
        kit = [rng.randrange(12) << 4 | rng.randrange(12) for _ in range(4)]
        skill = min(15, strength + 2) << 4 | min(15, strength + 1)
        teams += be16(name_id(name)) + bytes([len(name)]) + codes[t].encode() + bytes(kit)
        teams += bytes([t % len(FORMATIONS), skill])
    players = CLUBS * SQUAD                      # every player has a club; a nation calls some up
    pos = [TEMPLATE[j % SQUAD] for j in range(players)]
    nation = [(255, 0)] * players
    for p in (0, 1, 2, 4):                       # nations draw each position from the clubs' pool
        pool_p = [j for j in range(players) if pos[j] == p]
        rng.shuffle(pool_p)
        slots = [(n, s) for n in range(NATIONS) for s in range(SQUAD) if TEMPLATE[s] == p]
        for j, ns in zip(pool_p, slots):
            nation[j] = ns
    recs = bytearray()
    for j in range(players):
        club, cslot = divmod(j, SQUAD)
        text = '%s. %s' % (chr(65 + rng.randrange(26)), word(rng, 2))
        base = 12 - club % 20 // 4   # 12..8, from the top of each league of 20 (uTable) down
        stat = lambda: max(0, min(15, base + rng.randrange(-1, 2)))
        hair, skin, style = rng.randrange(4), rng.randrange(4), rng.choice((0, 1, 3))
        looks = LOOKS[hair]   # few looks a team: each look takes one of the 50 kit palettes (mChain)
        # a player of a locked team shows the name stored after his own (the team is his club, or
        # his nation where the nation's squad is read)
        alt = text[3:] if club + NATIONS in LOCKED or nation[j][0] in LOCKED else ''
        recs += be16(name_id(text + alt)) + bytes([len(text) << 4 | len(alt), nation[j][0], nation[j][1], club, cslot, pos[j]])
        recs += bytes([stat() << 4 | stat(), stat() << 4 | stat(), stat() << 4 | stat(), 0, looks, 0])
    blob = be16(players) + bytes([0 if t in LOCKED else 1 for t in range(204)]) + bytes(teams) + bytes(recs) + bytes(pool)
    assert len(teams) == 204 * 12 and len(blob) <= 92000, len(blob)
    return blob + bytes(92000 - len(blob))


def formations():
    """/f7: s8 count, count records of 67 bytes: [0] id, [1..4] ASCII group sizes, 10 x (slotX, slotY,
    4 reach bytes -x,+x,-y,+y) on the -16..16 x -10..10 grid, [65] leftFlank, [66] maxRange."""
    lines_x = (-10, -4, 1, 5)
    spread = {1: [0], 2: [-4, 4], 3: [-6, 0, 6], 4: [-8, -3, 3, 8], 5: [-8, -4, 0, 4, 8]}
    reach = ((4, 6, 4, 4), (6, 6, 5, 5), (6, 8, 5, 5), (6, 8, 5, 5))
    out = bytearray([len(FORMATIONS)])
    for n, groups in enumerate(FORMATIONS):
        rec = bytearray([n]) + ''.join(map(str, groups)).encode()
        for line, size in enumerate(groups):
            for y in spread[size]:
                rec += struct.pack('bb', lines_x[line], y) + bytes(reach[line])
        rec += struct.pack('bb', 10, -6)
        assert len(rec) == 67
        out += rec
    return bytes(out)

# ---------------------------------------------------------------- /a packed tables (parseSection)


# The team picker's pages of 8 columns x 4 rows (GameController 103, ScreenPainter 103): nations on
# pages 0..3 as the custom tournament's kinds read them (760: formationType = column / 8 - 1, pages
# 0-1 the pool 0..35, 2 the pool 48..61, 3 the pool 36..47; 62..73 and 74..82 follow 32..35 on
# page 1); the five leagues of 138/354 (afValues, uTable pairs) on pages 4..8 (GameState2 102:
# 32 + 8 * selectedMode, the club cup spans 32..79), clubs 181..196 on page 9, 197..203 on page 10;
# the custom team 204 alone on page 11 at column 88 (the editor's wild slot). The grid is 96 columns
# wide, so OK on 204 (taken while a custom team is saved) moves the cursor 8 columns on past the
# end, back to column 0.
LEAGUES = [(123, 142), (83, 102), (103, 122), (143, 162), (163, 180)]
GRID_PAGES = [list(range(0, 32)), list(range(32, 36)) + list(range(62, 83)), list(range(48, 62)),
              list(range(36, 48))]
GRID_PAGES += [list(range(lo, hi + 1)) for lo, hi in LEAGUES] + [list(range(181, 197)), list(range(197, 204)), [204]]


def team_grid():
    """Section 1: the team picker grid (GameController 103, ScreenPainter 103, GameActions.drawTeam):
    4 rows x 96 columns of team ids, -1 empty; a page is 8 columns (title 896 + page), filled row
    by row from the left so that filled cells are contiguous."""
    rows = [[-1] * (8 * len(GRID_PAGES)) for _ in range(4)]
    for page, teams in enumerate(GRID_PAGES):
        for k, team in enumerate(teams):
            rows[k // 8][page * 8 + k % 8] = team
    return rows


def packed_tables():
    """BE16 N, N BE16 offsets of sections 1..N relative to the end of the header; section 0 (u8 n,
    per entry u8 records + 8 bytes a record), 1 (u8 n, per row BE16 len + BE16s), 2..7 byte tables
    (u8 len + bytes), 8 (u8 n + BE16s). Zero padded to the 1783 bytes GameScreens reads."""
    anims = bytes([4]) + b''.join(bytes([4]) + b''.join(bytes([a, f, 0, 0, 8, 8, 2, 0]) for f in range(4))
                                  for a in range(4))
    grid = bytes([4]) + b''.join(be16(len(r)) + b''.join(be16(v) for v in r) for r in team_grid())
    tables = [
        [0, 0, 0] * 6,             # 2 three values per stadium 0..5; [1] is the palette of the stadium sheet (kind 19)
        list(range(len(FORMATIONS))),  # 3 formations offered (/f7 records)
        [1, 2, 4, 6, 8],           # 4 match durations in minutes (rules screen + "min", timeLimitMs)
        [0, 1, 2, 7, 12, 10],      # 5 the six rated stats of a 35-byte player record (hexagon chart)
        [0, 1, 2, 3, 4, 5],        # 6 the six team ratings of cardImages (team hexagon, dataBytes)
        [6, 5, 4, 4, 3, 2],        # 7 stamina loss per difficulty
    ]
    sections = [anims, grid] + [bytes([len(t)]) + bytes(t) for t in tables]
    sections.append(bytes([3]) + be16(3) + be16(1) + be16(0))   # 8 points: win, draw, loss
    offs, pos = [], 0
    for s in sections[:-1]:
        pos += len(s)
        offs.append(pos)
    blob = be16(len(offs)) + b''.join(be16(o) for o in offs) + b''.join(sections)
    assert len(blob) <= 1783
    return blob + bytes(1783 - len(blob))

# ---------------------------------------------------------------- sounds


def wav(samples=400, rate=8000):
    """Silent 8-bit mono PCM WAV."""
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    data = b'\x80' * samples
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body


def midi(ticks=96):
    """Silent format-0 MIDI: tempo, then end of track after `ticks` (one beat = 96 ticks)."""
    def vlq(v):
        out = [v & 0x7F]
        while v > 127:
            v >>= 7
            out.insert(0, (v & 0x7F) | 0x80)
        return bytes(out)
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + vlq(ticks) + b'\xff\x2f\x00'
    return b'MThd' + be32(6) + struct.pack('>HHH', 0, 1, 96) + b'MTrk' + be32(len(track)) + track


def sounds():
    """/s: LE32 N, N LE32 offsets (N-1 sounds = differences), then the sounds back to back. Ids 0..8
    are played as WAV (RIFF), 9..11 as MIDI; N = 13 gives sounds 0..11 (slot 10 is replaced by /m5)."""
    clips = [wav() for _ in range(9)] + [midi() for _ in range(3)]
    offs, pos = [], 0
    for c in clips:
        offs.append(pos)
        pos += len(c)
    offs.append(pos)
    return le32(len(offs)) + b''.join(le32(o) for o in offs) + b''.join(clips)

# ---------------------------------------------------------------- all files


def main():
    os.makedirs(OUT, exist_ok=True)
    write('/o', string_table())
    write('/a', packed_tables())
    write('/d', database())
    write('/f7', formations())
    write('/s', sounds())
    write('/m5', midi(192))
    write('/l1', png(160, 60, 0x1A2A6C))
    for sid, name in SPRITES.items():
        write(name, sprite_file(sheet_blob(sid - 1094)))
    write('/ml', sprite_file(sheet_blob(-1)))
    write('/cal', sprite_file(sheet_blob(18)))
    for name, w, h, argb in IMAGES.values():
        write(name, paletted_image(w, h, [[argb]]))
    for n in range(1, 8):   # trophy images: 13-character names, "cup" at 1..3, slot digit at 4
        gold = [[0x00000000, 0xFFD4A017]]
        write('/cup%dtrophies' % n, paletted_image(32, 40, gold, [(32 * 40, 1)]))
    # /t: 35x5 intensity mask, one palette (entry 0 transparent, entry 1 full level)
    write('/t', paletted_image(35, 5, [[0x00000000, 0xFFFFFFFF]]))
    # /9: 0..4 tile sheets (19 palettes: stadium, +6 weather, +12 night, 18 snow), 5..7 sprite blobs
    green = [[0xFF2E7D32]] * 19
    clear = [[0x00000000]] * 19
    sheets = [paletted_image(16, 16, green)] + [paletted_image(16, 16, clear) for _ in range(4)]
    write('/9', archive(sheets + [sheet_blob(23), sheet_blob(23), sheet_blob(24)]))
    write('/7', archive([b'\x00'] * 8))
    # tile archives of GameState2's path tables: /1 holds the four layers (0 background, 3 plan 1,
    # 6 plan 0, 9 plan 2), /4 and /6 the seasons' backgrounds; the background is tile 0, the rest empty
    write('/1', tile_archive({0: 0, 3: 0xFF, 6: 0xFF, 9: 0xFF}))
    write('/4', tile_archive({0: 0}))
    write('/6', tile_archive({0: 0}))


if __name__ == '__main__':
    main()
