import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds the packed resource files 0..9 that CardGameCanvas.loadResources reads.
 *
 * Usage: java src/build/ResourcePacker.java src/main/res target/classes
 *
 * Sources in the input folder (each file describes its own format at its top):
 * font.txt (glyph bitmaps), art.txt (images 14-35 and frame data 0, 2-7, 12, 13),
 * strings36..39.txt (string arrays), levels.txt (resource 51), sounds.txt (MIDI).
 * Every index without a source gets a 2-byte empty raw record, so that a file can be
 * skipped record by record. Record layout: varint L, type byte (0 raw, 3 strings, 5 PNG), body.
 */
public class ResourcePacker {
    static final int[] FILE_COUNTS = {14, 1, 3, 3, 3, 3, 4, 5, 16, 2};
    /** Characters of glyph frames 0..55, as CardGameCanvas.glyphIndex maps them; 0 = unmapped. */
    static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$().,/\"'-+=:;?!@&\0#*";
    static final int GLYPH_H = 7;
    static final int ATLAS_W = 128;

    static final byte[][] records = new byte[54][];
    static final Map<Character, boolean[][]> font = new HashMap<>();
    static final Map<Integer, Img> images = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java ResourcePacker.java SOURCE_DIR OUTPUT_DIR");
            System.exit(2);
        }
        Path in = Path.of(args[0]);
        Path out = Path.of(args[1]);
        readFont(in.resolve("font.txt"));
        readArt(in.resolve("art.txt"));
        for (Img im : images.values()) {
            records[im.id] = pngRecord(im);
        }
        for (int id = 36; id <= 39; id++) {
            records[id] = strings(in.resolve("strings" + id + ".txt"));
        }
        records[51] = raw(levels(in.resolve("levels.txt")));
        readSounds(in.resolve("sounds.txt"));
        Files.createDirectories(out);
        int index = 0;
        for (int f = 0; f < FILE_COUNTS.length; f++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int k = 0; k < FILE_COUNTS[f]; k++) {
                file.writeBytes(records[index] != null ? records[index] : raw(new byte[0]));
                index++;
            }
            Files.write(out.resolve(Integer.toString(f)), file.toByteArray());
            System.out.println("packed " + out.resolve(Integer.toString(f)) + ": " + file.size() + " bytes");
        }
    }

    static void fail(String msg) {
        throw new IllegalArgumentException(msg);
    }

    // ---------------------------------------------------------------- records

    /** Big-endian groups of 7 bits, every byte but the last with bit 7 set. */
    static void varint(ByteArrayOutputStream o, int v) {
        int shift = 0;
        while ((v >>> shift) > 127) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            o.write(v >>> shift & 0x7F | 0x80);
        }
        o.write(v & 0x7F);
    }

    static void u16(ByteArrayOutputStream o, int v) {
        o.write(v >>> 8);
        o.write(v);
    }

    static void u32(ByteArrayOutputStream o, long v) {
        u16(o, (int) (v >>> 16) & 0xFFFF);
        u16(o, (int) v & 0xFFFF);
    }

    /** Wraps a type byte plus body into a record with its exact length varint. */
    static byte[] record(int type, byte[] body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, body.length + 1);
        o.write(type);
        o.writeBytes(body);
        return o.toByteArray();
    }

    static byte[] raw(byte[] body) {
        return record(0, body);
    }

    static List<String> lines(Path p) throws IOException {
        List<String> result = new ArrayList<>();
        for (String s : Files.readAllLines(p, StandardCharsets.US_ASCII)) {
            if (!s.isBlank() && !s.startsWith("%")) {
                result.add(s);
            }
        }
        return result;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    // ---------------------------------------------------------------- strings

    static byte[] strings(Path p) throws IOException {
        int count = 0;
        Map<Integer, String> texts = new HashMap<>();
        for (String line : lines(p)) {
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String text = space < 0 ? "" : line.substring(space + 1).stripTrailing().replace('~', ' ');
            if (key.equals("count")) {
                count = num(text.trim());
            } else {
                texts.put(num(key), text);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, count);
        for (int n = 0; n < count; n++) {
            byte[] b = texts.getOrDefault(n, "").getBytes(StandardCharsets.US_ASCII);
            varint(o, b.length);
            o.writeBytes(b);
        }
        return record(3, o.toByteArray());
    }

    // ---------------------------------------------------------------- level table

    static final int[] LEVEL_COLUMN_SIZES = {4, 4, 4, 1, 1, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4};

    static byte[] levels(Path p) throws IOException {
        List<String> rows = lines(p);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(rows.size());
        for (String row : rows) {
            String[] v = row.trim().split("\\s+");
            for (int c = 0; c < v.length; c++) {
                if (LEVEL_COLUMN_SIZES[c] == 4) {
                    u32(o, num(v[c]));
                } else {
                    o.write(num(v[c]));
                }
            }
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- MIDI

    /** A note token: NOTE[+NOTE...][/UNITS], each NOTE a letter, an optional '#' and an octave. */
    static final String NOTE_TOKEN = "[A-G]#?\\d(\\+[A-G]#?\\d)*(/\\d+)?";

    static void readSounds(Path p) throws IOException {
        List<List<String>> sounds = new ArrayList<>();
        for (String line : lines(p)) {
            List<String> tokens = Arrays.asList(line.trim().split("\\s+"));
            if (tokens.get(0).equals("midi")) {
                sounds.add(new ArrayList<>(tokens));
                tokens = tokens.subList(4, tokens.size());
            } else {
                sounds.get(sounds.size() - 1).addAll(tokens);
            }
            for (String token : tokens) {
                if (!token.matches(NOTE_TOKEN)) {
                    fail(p + ": bad note " + token + " in line: " + line);
                }
            }
        }
        for (List<String> s : sounds) {
            records[num(s.get(1))] = raw(midi(num(s.get(2)), num(s.get(3)), s.subList(4, s.size())));
        }
    }

    /** Format-0 SMF: division 500 and tempo 500000 us per quarter, so one tick is 1 ms. */
    static byte[] midi(int program, int unit, List<String> notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, (byte) program});
        // Each note stops a gap (a quarter of it, at most 20 ms) before the next one starts.
        int gap = 0;
        for (String token : notes) {
            String[] chordAndLength = token.split("/");
            int ms = unit * (chordAndLength.length > 1 ? num(chordAndLength[1]) : 1);
            String[] chord = chordAndLength[0].split("\\+");
            for (int k = 0; k < chord.length; k++) {
                varint(track, k == 0 ? gap : 0);
                track.writeBytes(new byte[] {(byte) 0x90, (byte) note(chord[k]), 100});
            }
            gap = Math.min(20, ms / 4);
            for (int k = 0; k < chord.length; k++) {
                varint(track, k == 0 ? ms - gap : 0);
                track.writeBytes(new byte[] {(byte) 0x80, (byte) note(chord[k]), 0});
            }
        }
        varint(track, gap);
        track.writeBytes(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        u32(o, 6);
        u16(o, 0);
        u16(o, 1);
        u16(o, 500);
        o.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        u32(o, track.size());
        o.writeBytes(track.toByteArray());
        return o.toByteArray();
    }

    /** MIDI key of a note such as C4 (60) or G#5. */
    static int note(String n) {
        int key = "C D EF G A B".indexOf(n.charAt(0));
        if (n.charAt(1) == '#') {
            key++;
        }
        return key + 12 * (n.charAt(n.length() - 1) - '0' + 1);
    }

    // ---------------------------------------------------------------- font

    static void readFont(Path p) throws IOException {
        for (String line : lines(p)) {
            String[] t = line.trim().split("\\s+");
            boolean[][] g = new boolean[5][t[1].length()];
            for (int r = 0; r < 5; r++) {
                for (int x = 0; x < g[0].length; x++) {
                    g[r][x] = t[r + 1].charAt(x) == '#';
                }
            }
            font.put(t[0].charAt(0), g);
        }
    }

    /** Glyph slots 0..55 as {x, y, w, h} in the font atlas; w includes outline and margin. */
    static int[][] glyphLayout() {
        int[][] r = new int[GLYPHS.length()][];
        int x = 0;
        int y = 0;
        for (int k = 0; k < r.length; k++) {
            char c = GLYPHS.charAt(k);
            if (c == 0) {
                r[k] = new int[4];
                continue;
            }
            int w = font.get(c)[0].length + 3;
            if (x + w > ATLAS_W) {
                x = 0;
                y += GLYPH_H;
            }
            r[k] = new int[] {x, y, w, GLYPH_H};
            x += w;
        }
        return r;
    }

    // ---------------------------------------------------------------- images

    /** A picture: one palette index a pixel; a transparent palette is led by that colour. */
    static class Img {
        final int id;
        final int w;
        final int h;
        final byte[] px;
        String letters = "";
        final List<Integer> rgb = new ArrayList<>();
        boolean transparent;

        Img(int id, int w, int h) {
            this.id = id;
            this.w = w;
            this.h = h;
            px = new byte[w * h];
        }

        int colour(String letter, String line) {
            int i = letters.indexOf(letter);
            if (letter.length() != 1 || i < 0) {
                fail("art.txt: image " + id + " has no palette letter '" + letter + "': " + line);
            }
            return i;
        }

        void set(int x, int y, int c) {
            px[y * w + x] = (byte) c;
        }

        void fill(int x, int y, int fw, int fh, int c) {
            for (int j = 0; j < fh; j++) {
                for (int i = 0; i < fw; i++) {
                    set(x + i, y + j, c);
                }
            }
        }

        void box(int x, int y, int bw, int bh, int c, int border) {
            fill(x, y, bw, bh, border);
            fill(x + 1, y + 1, bw - 2, bh - 2, c);
        }

        /** Draws text with the bitmap font. outline < 0: no outline. */
        void text(int x, int y, String s, int c, int outline) {
            for (char ch : s.toCharArray()) {
                boolean[][] g = font.get(ch);
                int gw = g[0].length;
                int d = outline < 0 ? 0 : 1;
                if (outline >= 0) {
                    for (int j = -1; j <= 5; j++) {
                        for (int i = -1; i <= gw; i++) {
                            if (!ink(g, i, j) && near(g, i, j)) {
                                set(x + 1 + i, y + 1 + j, outline);
                            }
                        }
                    }
                }
                for (int j = 0; j < 5; j++) {
                    for (int i = 0; i < gw; i++) {
                        if (g[j][i]) {
                            set(x + d + i, y + d + j, c);
                        }
                    }
                }
                x += gw + 2 * d + 1;
            }
        }
    }

    static boolean ink(boolean[][] g, int i, int j) {
        return j >= 0 && j < g.length && i >= 0 && i < g[0].length && g[j][i];
    }

    static boolean near(boolean[][] g, int i, int j) {
        for (int dj = -1; dj <= 1; dj++) {
            for (int di = -1; di <= 1; di++) {
                if (ink(g, i + di, j + dj)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Paints x, y, w, h: fill L | box L B | pix ROW... (one letter a pixel, '.' leaves it). */
    static void paint(Img im, String op, String[] a, int x, int y, int w, int h, String line) {
        switch (op) {
            case "fill" -> im.fill(x, y, w, h, im.colour(a[0], line));
            case "box" -> im.box(x, y, w, h, im.colour(a[0], line), im.colour(a[1], line));
            case "pix" -> {
                for (int j = 0; j < h; j++) {
                    for (int i = 0; i < w; i++) {
                        String letter = a[j].substring(i, i + 1);
                        if (!letter.equals(".")) {
                            im.set(x + i, y + j, im.colour(letter, line));
                        }
                    }
                }
            }
            default -> fail("art.txt: unknown line: " + line);
        }
    }

    /** Card faces: 15x21 cells, 8 per row, 2 rows per suit (A 2..8 / 9 10 J Q K). */
    static void cards(Img im, String line) {
        int w = im.colour("w", line);
        int k = im.colour("k", line);
        int red = im.colour("r", line);
        int b = im.colour("b", line);
        String pips = "schd";
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 13; rank++) {
                int frame = rank == 12 ? 1 : rank + 2;
                int x = ((frame - 1) % 8) * 15;
                int y = suit * 42 + (frame / 9) * 21;
                int c = suit < 2 ? k : red;
                im.box(x, y, 15, 21, w, b);
                if (rank == 8) {
                    im.fill(x + 2, y + 2, 1, 5, c);
                    im.text(x + 4, y + 2, "0", c, -1);
                } else {
                    String label = rank < 8 ? Integer.toString(rank + 2) : "JQKA".substring(rank - 9, rank - 8);
                    im.text(x + 2, y + 2, label, c, -1);
                }
                im.text(x + 2, y + 8, pips.substring(suit, suit + 1), c, -1);
                im.text(x + 8, y + 14, pips.substring(suit, suit + 1), c, -1);
            }
        }
    }

    static void readArt(Path p) throws IOException {
        Img image = null;
        Img sheetImage = null;
        int dataId = -1;
        // The frame data being read: per sheet its id and then its frames, 8 bytes each.
        List<ByteArrayOutputStream> sheets = new ArrayList<>();
        List<String[]> anims = new ArrayList<>();
        for (String line : lines(p)) {
            String[] t = line.trim().split("\\s+");
            switch (t[0]) {
                case "image" -> {
                    image = new Img(num(t[1]), num(t[2]), num(t[3]));
                    image.transparent = t[4].endsWith("=-");
                    for (int i = 4; i < t.length; i++) {
                        image.letters += t[i].charAt(0);
                        image.rgb.add(t[i].endsWith("=-") ? 0xF0F : Integer.parseInt(t[i].substring(2), 16));
                    }
                    images.put(image.id, image);
                }
                case "fill", "box" -> {
                    String[] letters = Arrays.copyOfRange(t, 5, t.length);
                    paint(image, t[0], letters, num(t[1]), num(t[2]), num(t[3]), num(t[4]), line);
                }
                case "cards" -> cards(image, line);
                case "glyphs" -> {
                    int fillColour = image.colour(t[1], line);
                    int outlineColour = image.colour(t[2], line);
                    int[][] layout = glyphLayout();
                    for (int k = 0; k < layout.length; k++) {
                        if (layout[k][2] > 0) {
                            image.text(layout[k][0], layout[k][1], GLYPHS.substring(k, k + 1), fillColour, outlineColour);
                        }
                    }
                }
                case "data" -> {
                    if (dataId >= 0) {
                        records[dataId] = frameData(sheets, anims);
                    }
                    dataId = num(t[1]);
                    sheets = new ArrayList<>();
                    anims = new ArrayList<>();
                }
                case "sheet" -> {
                    ByteArrayOutputStream sheet = new ByteArrayOutputStream();
                    sheet.write(num(t[1]));
                    sheets.add(sheet);
                    sheetImage = images.get(num(t[2]));
                }
                case "f" -> {
                    int[] v = new int[6];
                    int n = 1;
                    while (n <= 6 && n < t.length && t[n].matches("-?\\d+")) {
                        v[n - 1] = num(t[n]);
                        n++;
                    }
                    frame(sheets.get(sheets.size() - 1), v);
                    if (n < t.length) {
                        paint(sheetImage, t[n], Arrays.copyOfRange(t, n + 1, t.length), v[0], v[1], v[2], v[3], line);
                    }
                }
                case "glyphframes" -> {
                    // A frame is the ink with its outline on both sides, without the margin: letters
                    // stand two outlines apart, and the status line's spacing of -1 lets them share one.
                    for (int[] g : glyphLayout()) {
                        frame(sheets.get(sheets.size() - 1), new int[] {g[0], g[1], Math.max(0, g[2] - 1), g[3], 0, 0});
                    }
                }
                case "anim" -> anims.add(t);
                default -> fail("art.txt: unknown line: " + line);
            }
        }
        records[dataId] = frameData(sheets, anims);
    }

    /** Frame: x, y (u16 LE), w, h (u8), ox, oy (s8). */
    static void frame(ByteArrayOutputStream o, int[] v) {
        o.write(v[0]);
        o.write(v[0] >>> 8);
        o.write(v[1]);
        o.write(v[1] >>> 8);
        o.write(v[2]);
        o.write(v[3]);
        o.write(v[4]);
        o.write(v[5]);
    }

    /** Sheet count, per sheet id, frame count and frames; then, if any, the animations of FRAME:MS steps. */
    static byte[] frameData(List<ByteArrayOutputStream> sheets, List<String[]> anims) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(sheets.size());
        for (ByteArrayOutputStream sheet : sheets) {
            byte[] b = sheet.toByteArray();
            o.write(b[0]);
            o.write((b.length - 1) / 8);
            o.write(b, 1, b.length - 1);
        }
        if (!anims.isEmpty()) {
            o.write(anims.size());
            for (String[] anim : anims) {
                o.write(anim.length - 1);
                for (int i = 1; i < anim.length; i++) {
                    String[] step = anim[i].split(":");
                    int ms = num(step[1]);
                    o.write(num(step[0]));
                    o.write(ms);
                    o.write(ms >>> 8);
                }
            }
        }
        return raw(o.toByteArray());
    }

    // ---------------------------------------------------------------- PNG

    static long crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return c.getValue();
    }

    /**
     * The image as a type-5 record, from which loadResources rebuilds an indexed PNG (colour
     * type 3, 1, 2, 4 or 8 bits a pixel, a tRNS chunk making index 0 transparent if needed). The
     * loader writes the signature, the chunk lengths and names, the tRNS chunk and IEND itself;
     * the record holds the rest: dataLength (the PNG's size less the record bytes after it),
     * width, height, format (log2 depth << 4 | 2 palette | 4 tRNS), the IHDR CRC, the palette
     * count and 12-bit colours, the PLTE CRC, the zlib data of IDAT and its CRC.
     */
    static byte[] pngRecord(Img im) throws IOException {
        int n = im.rgb.size();
        int depth = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        u32(ihdr, im.w);
        u32(ihdr, im.h);
        ihdr.write(depth);
        ihdr.write(3);
        ihdr.writeBytes(new byte[3]);
        byte[] plte = new byte[3 * n];
        for (int i = 0; i < n; i++) {
            int c = im.rgb.get(i);
            plte[3 * i] = (byte) ((c >> 8 & 15) * 17);
            plte[3 * i + 1] = (byte) ((c >> 4 & 15) * 17);
            plte[3 * i + 2] = (byte) ((c & 15) * 17);
        }
        // Each row: filter byte 0 (none), then the indices packed from the high bits down.
        int rowBytes = (im.w * depth + 7) / 8 + 1;
        byte[] rows = new byte[im.h * rowBytes];
        for (int y = 0; y < im.h; y++) {
            for (int x = 0; x < im.w; x++) {
                int bit = x * depth;
                rows[y * rowBytes + 1 + bit / 8] |= (byte) ((im.px[y * im.w + x] & 255) << (8 - depth - bit % 8));
            }
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(zlib, new Deflater(Deflater.BEST_COMPRESSION))) {
            deflate.write(rows);
        }
        byte[] idat = zlib.toByteArray();

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, im.w);
        varint(o, im.h);
        o.write(Integer.numberOfTrailingZeros(depth) << 4 | 2 | (im.transparent ? 4 : 0));
        u32(o, crc("IHDR", ihdr.toByteArray()));
        o.write(n);
        for (int c : im.rgb) {
            u16(o, c);
        }
        u32(o, crc("PLTE", plte));
        o.writeBytes(idat);
        u32(o, crc("IDAT", idat));
        // signature 8, IHDR 25, PLTE 12 + 3n, tRNS 13, IDAT 12 + data, IEND 12
        int pngSize = 8 + 25 + 12 + plte.length + (im.transparent ? 13 : 0) + 12 + idat.length + 12;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        varint(body, pngSize - o.size());
        body.writeBytes(o.toByteArray());
        return record(5, body.toByteArray());
    }
}
