import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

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
    static final int GLYPH_H = 7, ATLAS_W = 128;

    static final byte[][] records = new byte[54][];
    static final Map<Character, boolean[][]> font = new HashMap<>();
    static final Map<Integer, Img> images = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length != 2) {
            System.err.println("usage: java ResourcePacker.java SOURCE_DIR OUTPUT_DIR");
            System.exit(2);
        }
        Path in = Path.of(args[0]), out = Path.of(args[1]);
        readFont(in.resolve("font.txt"));
        readArt(in.resolve("art.txt"));
        for (Img im : images.values()) put(im.id, packPng(im));
        for (int id = 36; id <= 39; id++) put(id, strings(in.resolve("strings" + id + ".txt")));
        put(51, raw(levels(in.resolve("levels.txt"))));
        readSounds(in.resolve("sounds.txt"));
        Files.createDirectories(out);
        int idx = 0;
        for (int f = 0; f < FILE_COUNTS.length; f++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int k = 0; k < FILE_COUNTS[f]; k++, idx++)
                file.write(records[idx] != null ? records[idx] : raw(new byte[0]));
            Files.write(out.resolve(Integer.toString(f)), file.toByteArray());
            System.out.println("packed " + out.resolve(Integer.toString(f)) + ": " + file.size() + " bytes");
        }
    }

    static void put(int id, byte[] record) {
        if (records[id] != null) fail("resource " + id + " defined twice");
        records[id] = record;
    }

    static void fail(String msg) {
        throw new IllegalArgumentException(msg);
    }

    // ---------------------------------------------------------------- records

    static void varint(ByteArrayOutputStream o, int v) {
        int n = varintSize(v);
        for (int i = n - 1; i >= 0; i--) o.write((v >>> (7 * i)) & 0x7F | (i > 0 ? 0x80 : 0));
    }

    static int varintSize(int v) {
        int n = 1;
        while ((v >>>= 7) > 0) n++;
        return n;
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
        for (String s : Files.readAllLines(p, StandardCharsets.US_ASCII))
            if (!s.isBlank() && !s.startsWith("%")) result.add(s);
        return result;
    }

    // ---------------------------------------------------------------- strings

    static byte[] strings(Path p) throws IOException {
        int count = -1;
        Map<Integer, String> texts = new HashMap<>();
        for (String line : lines(p)) {
            int sp = line.indexOf(' ');
            String key = sp < 0 ? line : line.substring(0, sp);
            String text = sp < 0 ? "" : line.substring(sp + 1).stripTrailing().replace('~', ' ');
            if (key.equals("count")) {
                count = Integer.parseInt(text.trim());
                continue;
            }
            int n = Integer.parseInt(key);
            if (texts.put(n, text) != null) fail(p + ": string " + n + " twice");
            checkText(p + ": string " + n, text);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, count);
        for (int n = 0; n < count; n++) {
            byte[] b = texts.getOrDefault(n, "").getBytes(StandardCharsets.US_ASCII);
            varint(o, b.length);
            o.writeBytes(b);
        }
        for (int n : texts.keySet()) if (n < 0 || n >= count) fail(p + ": string " + n + " outside 0.." + (count - 1));
        return record(3, o.toByteArray());
    }

    /** ASCII only; every character a glyph, a space, '|' or an '_' colour code. */
    static void checkText(String where, String t) {
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '_' && i + 1 < t.length()) i++;
            else if (c != ' ' && c != '|' && (c == 0 || GLYPHS.indexOf(Character.toUpperCase(c)) < 0 || c > 126))
                fail(where + ": no glyph for '" + c + "'");
        }
    }

    // ---------------------------------------------------------------- level table

    static final int[] LEVEL_COLUMN_SIZES = {4, 4, 4, 1, 1, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4};

    static byte[] levels(Path p) throws IOException {
        List<String> rows = lines(p);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(rows.size());
        for (String row : rows) {
            String[] v = row.trim().split("\\s+");
            if (v.length != LEVEL_COLUMN_SIZES.length) fail(p + ": a row needs 20 values: " + row);
            for (int c = 0; c < v.length; c++) {
                int x = Integer.parseInt(v[c]);
                if (LEVEL_COLUMN_SIZES[c] == 4) u32(o, x);
                else if (x < 0 || x > 255) fail(p + ": byte column out of range: " + x);
                else o.write(x);
            }
        }
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- MIDI

    static void readSounds(Path p) throws IOException {
        List<String[]> defs = new ArrayList<>();
        for (String line : lines(p)) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("midi")) defs.add(t);
            else if (!defs.isEmpty()) {
                String[] prev = defs.remove(defs.size() - 1);
                String[] joined = new String[prev.length + t.length];
                System.arraycopy(prev, 0, joined, 0, prev.length);
                System.arraycopy(t, 0, joined, prev.length, t.length);
                defs.add(joined);
            } else fail(p + ": notes before the first midi line");
        }
        for (String[] d : defs) put(Integer.parseInt(d[1]), raw(midi(Integer.parseInt(d[2]), Integer.parseInt(d[3]), d)));
    }

    /** Format-0 SMF: division 500 and tempo 500000 us per quarter, so one tick is 1 ms. */
    static byte[] midi(int program, int unit, String[] d) {
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        tr.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, (byte) program});
        int pending = 0;
        for (int i = 4; i < d.length; i++) {
            String tok = d[i];
            int len = 1, slash = tok.indexOf('/');
            if (slash >= 0) {
                len = Integer.parseInt(tok.substring(slash + 1));
                tok = tok.substring(0, slash);
            }
            int ms = len * unit;
            if (tok.equals("-")) {
                pending += ms;
                continue;
            }
            String[] chord = tok.split("\\+");
            int[] keys = new int[chord.length];
            for (int k = 0; k < chord.length; k++) keys[k] = note(chord[k]);
            for (int k = 0; k < keys.length; k++) {
                varint(tr, k == 0 ? pending : 0);
                tr.writeBytes(new byte[] {(byte) 0x90, (byte) keys[k], 100});
            }
            int gap = Math.min(20, ms / 4);
            for (int k = 0; k < keys.length; k++) {
                varint(tr, k == 0 ? ms - gap : 0);
                tr.writeBytes(new byte[] {(byte) 0x80, (byte) keys[k], 0});
            }
            pending = gap;
        }
        varint(tr, pending);
        tr.writeBytes(new byte[] {(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        u32(o, 6);
        u16(o, 0);
        u16(o, 1);
        u16(o, 500);
        o.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        u32(o, tr.size());
        o.writeBytes(tr.toByteArray());
        return o.toByteArray();
    }

    static int note(String n) {
        int base = "C D EF G A B".indexOf(n.charAt(0));
        if (base < 0) fail("bad note " + n);
        int i = 1;
        if (n.charAt(1) == '#') {
            base++;
            i++;
        }
        int key = 12 * (Integer.parseInt(n.substring(i)) + 1) + base;
        if (key < 0 || key > 127) fail("note out of range " + n);
        return key;
    }

    // ---------------------------------------------------------------- font

    static void readFont(Path p) throws IOException {
        for (String line : lines(p)) {
            String[] t = line.trim().split("\\s+");
            if (t[0].length() != 1 || t.length != 6) fail(p + ": bad glyph line: " + line);
            boolean[][] g = new boolean[5][t[1].length()];
            for (int r = 0; r < 5; r++) {
                if (t[r + 1].length() != g[0].length) fail(p + ": ragged glyph " + t[0]);
                for (int x = 0; x < g[0].length; x++) g[r][x] = t[r + 1].charAt(x) == '#';
            }
            font.put(t[0].charAt(0), g);
        }
        for (char c : GLYPHS.toCharArray()) if (c != 0 && !font.containsKey(c)) fail(p + ": no glyph for '" + c + "'");
    }

    static boolean[][] glyph(char c) {
        boolean[][] g = font.get(c);
        if (g == null) fail("no glyph for '" + c + "'");
        return g;
    }

    /** Glyph slots 0..55 as {x, y, w, h} in the font atlas; w includes outline and margin. */
    static int[][] glyphLayout() {
        int[][] r = new int[GLYPHS.length()][];
        int x = 0, y = 0;
        for (int k = 0; k < r.length; k++) {
            char c = GLYPHS.charAt(k);
            if (c == 0) {
                r[k] = new int[4];
                continue;
            }
            int w = glyph(c)[0].length + 3;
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

    static class Img {
        final int id, w, h;
        final byte[] px;
        final List<Character> letters = new ArrayList<>();
        final List<Integer> rgb = new ArrayList<>();
        boolean transparent;

        Img(int id, int w, int h) {
            this.id = id;
            this.w = w;
            this.h = h;
            px = new byte[w * h];
        }

        int colour(String letter) {
            int i = letters.indexOf(letter.charAt(0));
            if (letter.length() != 1 || i < 0) fail("image " + id + ": no palette letter '" + letter + "'");
            return i;
        }

        void set(int x, int y, int c) {
            if (x < 0 || y < 0 || x >= w || y >= h) fail("image " + id + ": pixel " + x + "," + y + " outside " + w + "x" + h);
            px[y * w + x] = (byte) c;
        }

        void fill(int x, int y, int fw, int fh, int c) {
            for (int j = 0; j < fh; j++) for (int i = 0; i < fw; i++) set(x + i, y + j, c);
        }

        void box(int x, int y, int bw, int bh, int c, int border) {
            fill(x, y, bw, bh, border);
            fill(x + 1, y + 1, bw - 2, bh - 2, c);
        }

        /** Draws text with the bitmap font; returns the advance. outline < 0: no outline. */
        int text(int x, int y, String s, int c, int outline) {
            int x0 = x;
            for (char ch : s.toCharArray()) {
                if (ch == ' ') {
                    x += 2;
                    continue;
                }
                boolean[][] g = glyph(ch);
                int gw = g[0].length, d = outline < 0 ? 0 : 1;
                if (outline >= 0)
                    for (int j = -1; j <= 5; j++)
                        for (int i = -1; i <= gw; i++)
                            if (!ink(g, i, j) && near(g, i, j)) set(x + 1 + i, y + 1 + j, outline);
                for (int j = 0; j < 5; j++) for (int i = 0; i < gw; i++) if (g[j][i]) set(x + d + i, y + d + j, c);
                x += gw + 2 * d + 1;
            }
            return x - x0;
        }
    }

    static boolean ink(boolean[][] g, int i, int j) {
        return j >= 0 && j < g.length && i >= 0 && i < g[0].length && g[j][i];
    }

    static boolean near(boolean[][] g, int i, int j) {
        for (int dj = -1; dj <= 1; dj++) for (int di = -1; di <= 1; di++) if (ink(g, i + di, j + dj)) return true;
        return false;
    }

    static String[] rest(String[] t, int from) {
        return Arrays.copyOfRange(t, Math.min(from, t.length), t.length);
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    /** Applies a paint op: fill L | box L B | pix ROW... | text L B STRING, at x, y, w, h (w 0: any). */
    static void paint(Img im, String op, String[] a, int x, int y, int w, int h, String line) {
        if (a.length < (op.equals("box") || op.equals("text") ? 2 : 1)) fail("missing arguments: " + line);
        switch (op) {
            case "fill" -> im.fill(x, y, w, h, im.colour(a[0]));
            case "box" -> im.box(x, y, w, h, im.colour(a[0]), im.colour(a[1]));
            case "pix" -> {
                if (a.length != h) fail("pix needs " + h + " rows: " + line);
                for (int j = 0; j < h; j++) {
                    String row = a[j];
                    if (row.length() != w) fail("pix row needs " + w + " letters: " + line);
                    for (int i = 0; i < w; i++) if (row.charAt(i) != '.' || !im.transparent) im.set(x + i, y + j, im.colour(row.substring(i, i + 1)));
                }
            }
            case "text" -> {
                int c = im.colour(a[0]), b = a[1].equals("-") ? -1 : im.colour(a[1]);
                String s = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
                int adv = im.text(x, y, s, c, b);
                if (w > 0 && adv > w) fail("text wider than its frame: " + line);
            }
            default -> fail("unknown op: " + line);
        }
    }

    /** Card faces: 15x21 cells, 8 per row, 2 rows per suit (A 2..8 / 9 10 J Q K). */
    static void cards(Img im) {
        int w = im.colour("w"), k = im.colour("k"), red = im.colour("r"), b = im.colour("b");
        String pips = "schd";
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 13; rank++) {
                int frame = rank == 12 ? 1 : rank + 2;
                int x = ((frame - 1) % 8) * 15, y = suit * 42 + (frame / 9) * 21;
                int c = suit < 2 ? k : red;
                im.box(x, y, 15, 21, w, b);
                if (rank == 8) {
                    im.fill(x + 2, y + 2, 1, 5, c);
                    im.text(x + 4, y + 2, "0", c, -1);
                } else {
                    im.text(x + 2, y + 2, rank < 8 ? Integer.toString(rank + 2) : "JQKA".substring(rank - 9, rank - 8), c, -1);
                }
                im.text(x + 2, y + 8, pips.substring(suit, suit + 1), c, -1);
                im.text(x + 8, y + 14, pips.substring(suit, suit + 1), c, -1);
            }
        }
    }

    static void readArt(Path p) throws IOException {
        Img img = null;
        ByteArrayOutputStream data = null, anims = null;
        int dataId = -1, sheetFrames = 0, animCount = 0, sheetCountPos = -1, frameCountPos = -1;
        List<String> all = new ArrayList<>(lines(p));
        all.add("end");
        Img sheetImg = null;
        for (String line : all) {
            String[] t = line.trim().split("\\s+");
            String op = t[0];
            if (op.equals("data") || op.equals("image") || op.equals("end")) {
                if (data != null) {
                    byte[] b = data.toByteArray();
                    if (frameCountPos >= 0) b[frameCountPos] = (byte) sheetFrames;
                    ByteArrayOutputStream all2 = new ByteArrayOutputStream();
                    all2.writeBytes(b);
                    if (animCount > 0) {
                        all2.write(animCount);
                        all2.writeBytes(anims.toByteArray());
                    }
                    put(dataId, raw(all2.toByteArray()));
                    data = null;
                }
                img = null;
            }
            switch (op) {
                case "end" -> { }
                case "image" -> {
                    img = new Img(num(t[1]), num(t[2]), num(t[3]));
                    for (int i = 4; i < t.length; i++) {
                        String[] kv = t[i].split("=");
                        if (kv[1].equals("-")) {
                            if (i != 4) fail("image " + img.id + ": only the first colour may be transparent");
                            img.transparent = true;
                            img.rgb.add(0xF0F);
                        } else img.rgb.add(Integer.parseInt(kv[1], 16));
                        img.letters.add(kv[0].charAt(0));
                    }
                    if (img.rgb.isEmpty() || img.rgb.size() > 256) fail("image " + img.id + ": 1..256 colours");
                    if (images.put(img.id, img) != null) fail("image " + img.id + " twice");
                }
                case "data" -> {
                    dataId = num(t[1]);
                    data = new ByteArrayOutputStream();
                    anims = new ByteArrayOutputStream();
                    data.write(0);
                    sheetCountPos = 0;
                    frameCountPos = -1;
                    animCount = 0;
                }
                case "sheet" -> {
                    if (data == null || animCount > 0) fail("sheet outside a data block or after anim: " + line);
                    byte[] b = data.toByteArray();
                    if (frameCountPos >= 0) b[frameCountPos] = (byte) sheetFrames;
                    b[sheetCountPos]++;
                    data.reset();
                    data.writeBytes(b);
                    data.write(num(t[1]));
                    frameCountPos = data.size();
                    data.write(0);
                    sheetFrames = 0;
                    sheetImg = images.get(num(t[2]));
                    if (sheetImg == null) fail("sheet " + t[1] + ": image " + t[2] + " not defined before");
                }
                case "f" -> {
                    int n = 1;
                    int[] v = new int[6];
                    while (n < t.length && n <= 6 && t[n].matches("-?\\d+")) v[n - 1] = num(t[n++]);
                    if (n != 5 && n != 7) fail("frame needs X Y W H [OX OY]: " + line);
                    if (v[2] > 0 && v[3] > 0 && (v[0] + v[2] > sheetImg.w || v[1] + v[3] > sheetImg.h))
                        fail("frame outside image " + sheetImg.id + ": " + line);
                    frame(data, v);
                    if (++sheetFrames > 255) fail("more than 255 frames in a sheet");
                    if (n < t.length) paint(sheetImg, t[n], rest(t, n + 1), v[0], v[1], v[2], v[3], line);
                }
                case "glyphframes" -> {
                    // A frame is the ink with its outline on both sides, without the margin: letters
                    // stand two outlines apart, and the status line's spacing of -1 lets them share one.
                    for (int[] g : glyphLayout()) {
                        frame(data, new int[] {g[0], g[1], Math.max(0, g[2] - 1), g[3], 0, 0});
                        sheetFrames++;
                    }
                }
                case "anim" -> {
                    if (t.length < 2 || t.length > 256) fail("anim needs 1..255 steps: " + line);
                    anims.write(t.length - 1);
                    for (int i = 1; i < t.length; i++) {
                        String[] fm = t[i].split(":");
                        int fr = num(fm[0]), ms = num(fm[1]);
                        if (fr >= sheetFrames || ms < 1 || ms > 65535) fail("bad step " + t[i] + " in " + line);
                        anims.write(fr);
                        anims.write(ms);
                        anims.write(ms >>> 8);
                    }
                    animCount++;
                }
                case "fill", "box", "pix", "text" -> {
                    if (img == null) fail("paint op outside an image: " + line);
                    if (op.equals("pix")) paint(img, op, rest(t, 3), num(t[1]), num(t[2]), t[3].length(), t.length - 3, line);
                    else if (op.equals("text")) paint(img, op, rest(t, 3), num(t[1]), num(t[2]), 0, 0, line);
                    else paint(img, op, rest(t, 5), num(t[1]), num(t[2]), num(t[3]), num(t[4]), line);
                }
                case "cards" -> cards(img);
                case "glyphs" -> {
                    int[][] layout = glyphLayout();
                    int c = img.colour(t[1]), b = img.colour(t[2]);
                    for (int k = 0; k < layout.length; k++) {
                        if (layout[k][2] == 0) continue;
                        if (layout[k][1] + GLYPH_H > img.h) fail("image " + img.id + " too small for the font");
                        img.text(layout[k][0], layout[k][1], GLYPHS.substring(k, k + 1), c, b);
                    }
                }
                default -> fail(p + ": unknown line: " + line);
            }
        }
    }

    /** Frame: x, y (u16 LE), w, h (u8), ox, oy (s8). */
    static void frame(ByteArrayOutputStream o, int[] v) {
        if (v[2] > 255 || v[3] > 255 || v[4] < -128 || v[4] > 127 || v[5] < -128 || v[5] > 127) fail("frame field out of range");
        o.write(v[0]);
        o.write(v[0] >>> 8);
        o.write(v[1]);
        o.write(v[1] >>> 8);
        o.write(v[2]);
        o.write(v[3]);
        o.write(v[4]);
        o.write(v[5]);
    }

    // ---------------------------------------------------------------- PNG

    /** Encodes the image as an indexed PNG with ImageIO, then repacks it as a type-5 record. */
    static byte[] packPng(Img im) throws IOException {
        int n = im.rgb.size();
        int bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
        byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 0; i < n; i++) {
            int c = im.rgb.get(i);
            if (c < 0 || c > 0xFFF) fail("image " + im.id + ": colour must be 3 hex digits");
            r[i] = (byte) ((c >> 8 & 15) * 17);
            g[i] = (byte) ((c >> 4 & 15) * 17);
            b[i] = (byte) ((c & 15) * 17);
            a[i] = (byte) (im.transparent && i == 0 ? 0 : 255);
        }
        IndexColorModel cm = im.transparent ? new IndexColorModel(bits, n, r, g, b, a) : new IndexColorModel(bits, n, r, g, b);
        BufferedImage bi = new BufferedImage(im.w, im.h, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, cm);
        WritableRaster ras = bi.getRaster();
        for (int y = 0; y < im.h; y++) for (int x = 0; x < im.w; x++) ras.setSample(x, y, 0, im.px[y * im.w + x] & 0xFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        if (!ImageIO.write(bi, "png", png)) fail("no PNG writer");
        return repack(im.id, png.toByteArray());
    }

    static long crc(String type, byte[] data, int off, int len) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data, off, len);
        return c.getValue();
    }

    static int be32(byte[] d, int p) {
        return (d[p] & 255) << 24 | (d[p + 1] & 255) << 16 | (d[p + 2] & 255) << 8 | d[p + 3] & 255;
    }

    /** PNG to type-5 record per resources.md 1.4-1.6: keep IHDR fields, PLTE, tRNS flag, all IDAT data. */
    static byte[] repack(int id, byte[] png) {
        int pos = 8, w = 0, h = 0, depth = 0, ctype = -1, n = 0;
        boolean trns = false;
        int[] pal = null;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        while (pos < png.length) {
            int len = be32(png, pos);
            String type = new String(png, pos + 4, 4, StandardCharsets.US_ASCII);
            int d = pos + 8;
            switch (type) {
                case "IHDR" -> {
                    w = be32(png, d);
                    h = be32(png, d + 4);
                    depth = png[d + 8];
                    ctype = png[d + 9];
                    if (png[d + 10] != 0 || png[d + 11] != 0 || png[d + 12] != 0) fail("image " + id + ": interlaced or odd PNG");
                }
                case "PLTE" -> {
                    n = len / 3;
                    pal = new int[n];
                    for (int i = 0; i < n; i++) {
                        int rr = png[d + 3 * i] & 255, gg = png[d + 3 * i + 1] & 255, bb = png[d + 3 * i + 2] & 255;
                        pal[i] = Math.round(rr / 17f) << 8 | Math.round(gg / 17f) << 4 | Math.round(bb / 17f);
                    }
                }
                case "tRNS" -> {
                    if (ctype != 3 || len < 1 || png[d] != 0) fail("image " + id + ": only index 0 may be transparent");
                    for (int i = 1; i < len; i++) if (png[d + i] != (byte) 255) fail("image " + id + ": partial transparency");
                    trns = true;
                }
                case "IDAT" -> idat.write(png, d, len);
                default -> { }
            }
            pos = d + len + 4;
        }
        boolean indexed = ctype == 3;
        if (!indexed && ctype != 0) fail("image " + id + ": PNG colour type " + ctype + " cannot be packed");
        if (indexed && (pal == null || n < 1 || n > 1 << depth)) fail("image " + id + ": bad palette");
        int logDepth = Integer.numberOfTrailingZeros(depth);
        int format = logDepth << 4 | (indexed ? 2 : 0) | (trns ? 4 : 0);

        byte[] ihdr = new byte[13];
        ihdr[0] = (byte) (w >>> 24); ihdr[1] = (byte) (w >>> 16); ihdr[2] = (byte) (w >>> 8); ihdr[3] = (byte) w;
        ihdr[4] = (byte) (h >>> 24); ihdr[5] = (byte) (h >>> 16); ihdr[6] = (byte) (h >>> 8); ihdr[7] = (byte) h;
        ihdr[8] = (byte) depth;
        ihdr[9] = (byte) (indexed ? 3 : 0);

        byte[] body = idat.toByteArray();
        int dataLength = 48 - varintSize(w) - varintSize(h) + (indexed ? 7 + n : 0) + (trns ? 13 : 0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, dataLength);
        varint(o, w);
        varint(o, h);
        o.write(format);
        u32(o, crc("IHDR", ihdr, 0, 13));
        if (indexed) {
            o.write(n & 255);
            byte[] expanded = new byte[3 * n];
            for (int i = 0; i < n; i++) {
                u16(o, pal[i]);
                expanded[3 * i] = (byte) ((pal[i] >> 8) * 17);
                expanded[3 * i + 1] = (byte) ((pal[i] >> 4 & 15) * 17);
                expanded[3 * i + 2] = (byte) ((pal[i] & 15) * 17);
            }
            u32(o, crc("PLTE", expanded, 0, expanded.length));
        }
        o.writeBytes(body);
        u32(o, crc("IDAT", body, 0, body.length));
        byte[] rec = record(5, o.toByteArray());
        // the loader's buffer is (L - 1 - vs(dataLength)) + dataLength; it must hold the rebuilt PNG
        int pngSize = 57 + body.length + (indexed ? 12 + 3 * n : 0) + (trns ? 13 : 0);
        int remaining0 = o.size() - varintSize(dataLength);
        if (remaining0 + dataLength != pngSize) fail("image " + id + ": dataLength arithmetic");
        return rec;
    }
}
