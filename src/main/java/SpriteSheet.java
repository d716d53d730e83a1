import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sheets of frames cut from one image, indexed by sheet id. A frame-data resource holds a count
 * byte and then one record per sheet: the sheet id, the frame count and per frame x, y (16 bits,
 * little-endian), width, height (unsigned bytes) and a signed x, y offset added when drawing.
 */
public final class SpriteSheet {
    public static SpriteSheet[] sheets = new SpriteSheet[16];

    public int frameCount;
    private Image image;
    private int[] frames;

    /**
     * Registers every sheet of the data and gives them image resource imageResource, which is
     * retained and loaded here; -1 leaves them without an image until setImage. Returns the
     * offset just past the last sheet record.
     */
    public static final int load(byte[] data, int imageResource) {
        Image image = null;
        if (imageResource >= 0) {
            CardGameCanvas.retain(imageResource);
            CardGameCanvas.loadResources();
            image = CardGameCanvas.getImage(imageResource);
        }
        int count = data[0] & 0xFF;
        int pos = 1;
        for (int i = 0; i < count; i++) {
            SpriteSheet sheet = new SpriteSheet();
            int id = data[pos++] & 0xFF;
            sheet.frameCount = data[pos++] & 0xFF;
            sheet.frames = new int[sheet.frameCount * 6];
            for (int f = 0; f < sheet.frames.length; f += 6) {
                sheet.frames[f] = CardGameCanvas.readShort(data, pos);
                sheet.frames[f + 1] = CardGameCanvas.readShort(data, pos + 2);
                sheet.frames[f + 2] = data[pos + 4] & 0xFF;
                sheet.frames[f + 3] = data[pos + 5] & 0xFF;
                sheet.frames[f + 4] = data[pos + 6];
                sheet.frames[f + 5] = data[pos + 7];
                pos += 8;
            }
            sheet.image = image;
            sheets[id] = sheet;
        }
        return pos;
    }

    public static final void setImage(int sheet, Image image) {
        if (sheets[sheet] != null) {
            sheets[sheet].image = image;
        }
    }

    /**
     * Draws the frame with its top left at x, y plus the frame's offset. The clip is left on the
     * frame's rectangle; the transform argument is always 0.
     */
    public static final void draw(int sheet, int frame, int x, int y, int transform, Graphics g) {
        SpriteSheet s = sheets[sheet];
        int f = frame * 6;
        int w = s.frames[f + 2];
        int h = s.frames[f + 3];
        x += s.frames[f + 4];
        y += s.frames[f + 5];
        g.setClip(x, y, w, h);
        g.drawImage(s.image, x - s.frames[f], y - s.frames[f + 1], Graphics.TOP | Graphics.LEFT);
    }

    public static final int frameWidth(int sheet, int frame) {
        return sheets[sheet].frames[frame * 6 + 2];
    }

    public static final int frameHeight(int sheet, int frame) {
        return sheets[sheet].frames[frame * 6 + 3];
    }
}
