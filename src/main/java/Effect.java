import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite on one sheet. Its data resource is a frame-data block with one sheet record
 * (see SpriteSheet), followed by a count byte and the animations: a step count byte, then per step
 * a frame index byte and a 16-bit little-endian duration in ms.
 */
public final class Effect {
    private static Vector live = new Vector();
    // Milliseconds since the previous paint, kept by update().
    private static int tick;
    private static long lastUpdate;

    public short frame;
    public boolean looping = true;
    public boolean running;

    private int dataResource;
    private int imageResource;
    private int sheet;
    private int[][] animations;
    private int animation;
    private int step;
    private int stepTime;
    private boolean finished;
    private int x;
    private int y;

    public Effect(int dataResource, int imageResource) {
        this.dataResource = dataResource;
        this.imageResource = imageResource;
        byte[] data = CardGameCanvas.getByteArray(dataResource);
        sheet = data[1] & 0xFF;
        int pos = SpriteSheet.load(data, imageResource);
        animations = new int[data[pos++] & 0xFF][];
        for (int a = 0; a < animations.length; a++) {
            int[] steps = new int[(data[pos++] & 0xFF) * 2];
            for (int s = 0; s < steps.length; s += 2) {
                steps[s] = data[pos] & 0xFF;
                steps[s + 1] = CardGameCanvas.readShort(data, pos + 1);
                pos += 3;
            }
            animations[a] = steps;
        }
        setAnimation(0);
        live.addElement(this);
    }

    public static final void update() {
        long now = System.currentTimeMillis();
        tick = lastUpdate == 0L ? 0 : (int) Math.min(200L, Math.max(0L, now - lastUpdate));
        lastUpdate = now;
    }

    /**
     * Draws every running effect in creation order; a null Graphics draws nothing.
     */
    public static final void renderAll(Graphics g) {
        if (g == null) return;
        for (int i = 0; i < live.size(); i++) {
            Effect e = (Effect) live.elementAt(i);
            if (e.running) {
                e.draw(e.frame, g);
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setAnimation(int a) {
        animation = a;
        step = 0;
        stepTime = 0;
        finished = false;
        frame = (short) animations[a][0];
    }

    public final void start() {
        setAnimation(animation);
        running = true;
    }

    public final void start(int a) {
        setAnimation(a);
        start();
    }

    // Shows the effect and moves it on by the time of this paint; every caller passes false.
    public final void update(boolean hide) {
        running = true;
        if (finished) return;
        int[] steps = animations[animation];
        stepTime += tick;
        while (stepTime >= steps[step + 1]) {
            stepTime -= steps[step + 1];
            if (step + 2 < steps.length) {
                step += 2;
            } else if (looping) {
                step = 0;
            } else {
                finished = true;
                break;
            }
        }
        frame = (short) steps[step];
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void draw(int frame, Graphics g) {
        SpriteSheet.draw(sheet, frame, x, y, 0, g);
    }

    public final void dispose() {
        live.removeElement(this);
        running = false;
        SpriteSheet.sheets[sheet] = null;
        CardGameCanvas.release(dataResource);
        CardGameCanvas.release(imageResource);
    }
}
