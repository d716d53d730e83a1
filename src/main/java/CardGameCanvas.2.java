import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardGameCanvas extends Canvas implements Runnable, CommandListener {
    private static byte[] midiBytes;
    private static int[] sfxBytes;
    private long m_startTimeInMillis = 0L;
    public static int heldKeys;
    private static Image[] fontColorImages = {
        null,
        null
    };
    private static int fontColorLoaded = -1;
    private static byte charSpacing;
    private static byte letterSpacing;
    private static byte lineHeight;
    private static Random random;
    private static int animFrame2;
    private static byte colorCode;
    private static int bet;
    private static byte cellState;
    private static int cursorIndex;
    private static int[] bottomCurrent = new int[11];
    private static Effect background;
    private static String message = "";
    private static Effect dealerHand;
    private static String[] messageLines = new String[4];
    private static byte lineCount;
    private static int[][] ivedemain;
    private static int itephase;
    private static int[][] festival = new int[6][3];
    private static byte[] deck = new byte[52];
    private static int cardsLeft;
    private static byte startAceHigh;
    private static byte endAceHigh;
    private static byte[] suitCounts = new byte[13];
    private static byte[] suitRanks = new byte[4];
    private static boolean hiScores;
    private static int bluffRoll;
    private static int bluffChance;
    private static int maxBid;
    private static int gamePhase;
    private static int raiseCount;
    public Graphics gfx = null;
    
    public final int drawCenteredText(final String s, final int n, final int n2, final int n3) {
        final int measureText;
        // n is the centre x, and the full width is returned.
        this.drawText(s, n - ((measureText = this.measureText(s)) >> 1), n2, n3);
        return measureText;
    }
    
    private final void setTextColor(final int n) {
        // Caches the current colour. Every non-zero code uses the second image.
        if (CardGameCanvas.fontColorLoaded == n) {
            return;
        }
        if ((CardGameCanvas.fontColorLoaded = n) == 0) {
            SpriteSheet.setImage(2, CardGameCanvas.fontColorImages[0]);
        }
        else {
            SpriteSheet.setImage(2, CardGameCanvas.fontColorImages[1]);
        }
    }
    
    public final void drawText(final String s, final int n, final int n4, final int fontColorLoaded) {
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        this.setTextColor(fontColorLoaded);
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 128) {
                if (bytes[i] == 95) {
                    // '_' followed by a digit selects the text colour
                    if (++i >= bytes.length) {
                        // A trailing '_' ends the drawing.
                        return;
                    }
                    switch (bytes[i]) {
                        case 49: {
                            this.setTextColor(1);
                            break;
                        }
                        case 50: {
                            this.setTextColor(2);
                            break;
                        }
                        default: {
                            this.setTextColor(0);
                            break;
                        }
                    }
                }
                else if (bytes[i] == 124) {
                    // '|' starts a new line
                    n5 = 0;
                    n6 += CardGameCanvas.lineHeight;
                }
                else {
                    final byte glyph;
                    // Glyph 99 marks a character with no image, which advances by letterSpacing
                    // like a space.
                    if ((glyph = CardGameCanvas.glyphMap[bytes[i] & 0xFF]) != 99) {
                        SpriteSheet.drawFrame(2, glyph, n + n5, n4 + n6, 0, this.gfx);
                        n5 = n5 + SpriteSheet.getFrameWidth(2, glyph) + CardGameCanvas.charSpacing;
                    }
                    else {
                        n5 += CardGameCanvas.letterSpacing;
                    }
                }
            }
        }
    }
    
    /**
     * Colour codes add no width. '|' is measured like any other character, so a multi-line string
     * returns the sum of its lines.
     */
    private final int measureText(final String s) {
        int n = 0;
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 95) {
                ++i;
            }
            else {
                final byte glyph;
                if ((glyph = CardGameCanvas.glyphMap[bytes[i] & 0xFF]) != 99) {
                    n = n + SpriteSheet.getFrameWidth(2, glyph) + CardGameCanvas.charSpacing;
                }
                else {
                    n += CardGameCanvas.letterSpacing;
                }
            }
        }
        return n;
    }
    
    private final void setTextStyle(final int n, final int n2, final int n3) {
        CardGameCanvas.charSpacing = (byte)n;
        CardGameCanvas.letterSpacing = (byte)n2;
        CardGameCanvas.lineHeight = (byte)n3;
    }
    
    /**
     * Default style: no extra gap after glyphs, 1 pixel for a space or glyph-less character, and
     * 7-pixel lines.
     */
    private final void resetTextStyle() {
        CardGameCanvas.charSpacing = 0;
        CardGameCanvas.letterSpacing = 1;
        CardGameCanvas.lineHeight = 7;
    }
    
    // Draws one line justified to the given width by spreading the spare pixels over the gaps.
    private final void drawWrappedText(final String s, int n, final int n2, final int n3, final int n4, int n5) {
        // Text that is already as wide as the box is drawn without stretching.
        if (n3 <= n4) {
            this.drawText(s, n, n2, CardGameCanvas.fontColorLoaded);
            return;
        }
        --n5;
        int a = 0;
        int n6 = 0;
        // Spare pixels are spread over n5 - 1 gaps, with the remainder added one pixel per gap
        // from the left. For a box of 100, a natural width of 90 and 4 words, each gap is
        // letterSpacing + 3 and the first gap is one pixel wider. The line ends at n3 when n4
        // holds one letterSpacing per gap, as drawParagraphs passes it. n5 must be at least 2
        // here.
        final int gap = CardGameCanvas.letterSpacing + (n3 - n4) / n5;
        int extra = (n3 - n4) % n5;
        final int length = s.length();
        int index;
        while ((index = s.indexOf(32, a)) != -1) {
            final String substring = s.substring(a, index);
            this.drawText(substring, n, n2, CardGameCanvas.fontColorLoaded);
            final int advance = this.measureText(substring) + gap;
            final int remaining = extra;
            extra = remaining - 1;
            n += advance + (remaining > 0 ? 1 : 0);
            a = index;
            // Runs of spaces between words collapse to one gap.
            while (++a < length && s.charAt(a) == ' ') {}
        }
        this.drawText(s.substring(a), n, n2, CardGameCanvas.fontColorLoaded);
    }
    
    // Draws '#'-separated paragraphs word-wrapped into the box, skipping the first n5 lines.
    private final boolean drawParagraphs(final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        // The appended '#' flushes the last paragraph and ensures every space has a following
        // byte, which the wrap step reads at n14 + 1.
        final byte[] bytes = new StringBuffer().append(s).append('#').toString().getBytes();
        int n6 = -1;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        int n10 = 0;
        int n11 = 0;
        int n12 = n2;
        boolean b = true;
        for (int n14 = 0; n14 < bytes.length; ++n14) {
            if (bytes[n14] == 35) {
                final int n15 = n6 < 0 ? n14 : n6;
                // At a paragraph end, if the last word overflows, the words before it are
                // justified on one line and the last word goes alone on the next line.
                if (n7 + CardGameCanvas.letterSpacing + n8 > n3) {
                    // Returns false as soon as a visible line would start below n2 + n4 - 7. Lines
                    // skipped by n5 use no height. b is never cleared, so true means everything
                    // fit.
                    if (n12 > n2 + n4 - 7) {
                        return false;
                    }
                    if (n10 >= n5) {
                        this.drawWrappedText(s.substring(n9, n15), n, n12, n3, n7, n11);
                        n12 += 8;
                    }
                    ++n10;
                    n9 = n15 + 1;
                }
                if (n12 > n2 + n4 - 7) {
                    return false;
                }
                if (n10 >= n5) {
                    this.drawText(s.substring(n9, n14), n, n12, CardGameCanvas.fontColorLoaded);
                    n12 += 8;
                }
                ++n10;
                n9 = n14 + 1;
                n6 = -1;
                n7 = 0;
                n8 = 0;
                n11 = 0;
            }
            else if (bytes[n14] == 95) {
                ++n14;
            }
            else {
                final byte glyph;
                if ((glyph = CardGameCanvas.glyphMap[bytes[n14] & 0xFF]) != 99) {
                    n8 += SpriteSheet.getFrameWidth(2, glyph) + CardGameCanvas.charSpacing;
                }
                else if (n6 + 1 == n14) {
                    ++n6;
                }
                else if (n7 + CardGameCanvas.letterSpacing + n8 > n3) {
                    // A word wider than the line with no earlier break runs on to the next space
                    // and breaks there.
                    if (n6 < 0) {
                        for (; bytes[n14] != 32 && n14 < bytes.length; ++n14) {}
                        if (n14 >= bytes.length) {
                            continue;
                        }
                        n6 = n14;
                    }
                    if (n12 > n2 + n4 - 7) {
                        return false;
                    }
                    if (n10 >= n5) {
                        this.drawWrappedText(s.substring(n9, n6), n, n12, n3, n7, n11);
                        n12 += 8;
                    }
                    ++n10;
                    n9 = n6 + 1;
                    n11 = ((bytes[n14 + 1] == 32) ? 0 : 1);
                    n6 = -1;
                    n7 = n8 - ((bytes[n14 + 1] != 32) ? (byte) 0 : CardGameCanvas.letterSpacing);
                    n8 = 0;
                }
                else {
                    n6 = n14;
                    n7 += ((n7 != 0) ? CardGameCanvas.letterSpacing : (byte) 0) + n8;
                    n8 = 0;
                    ++n11;
                }
            }
        }
        return b;
    }
    
    /**
     * Runs only once, because a set fontColorImages[0] marks the font as loaded. Frame data for
     * sheet 2 is read from resource 2 while it is retained.
     */
    private final void load11Images() {
        if (CardGameCanvas.fontColorImages[0] == null) {
            retain(2);
            retain(32);
            loadResources();
            CardGameCanvas.fontColorImages[0] = getImage(32);
            SpriteSheet.loadFrames(getByteArray(2), -1);
            release(32);
            release(2);
            retain(33);
            loadResources();
            CardGameCanvas.fontColorImages[1] = getImage(33);
            this.resetTextStyle();
        }
    }
    
    // Inserts '|' line breaks so that no line is wider than n.
    public final String wrapText(final String s, final int n) {
        // Width is checked only at a space, so the appended space lets the last word wrap too.
        // That space stays in the returned string.
        final byte[] bytes = new StringBuffer().append(s).append(" ").toString().getBytes();
        int n2 = -1;
        int n3 = 0;
        int n4 = 0;
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 124) {
                n4 = (n3 = 0);
                n2 = -1;
            }
            else if (bytes[i] == 95) {
                ++i;
            }
            else {
                final byte glyph;
                if ((glyph = CardGameCanvas.glyphMap[bytes[i] & 0xFF]) != 99) {
                    n4 += SpriteSheet.getFrameWidth(2, glyph) + CardGameCanvas.charSpacing;
                }
                else if (n2 + 1 == i) {
                    ++n2;
                }
                else if (n3 + CardGameCanvas.letterSpacing + n4 > n) {
                    if (n2 < 0) {
                        for (; bytes[i] != 32 && i < bytes.length; ++i) {}
                        if (i >= bytes.length) {
                            continue;
                        }
                        n2 = i;
                    }
                    // The break space becomes '|', and the new line starts with the word just
                    // measured.
                    bytes[n2] = 124;
                    n2 = -1;
                    n3 = CardGameCanvas.letterSpacing + n4;
                    n4 = 0;
                }
                else {
                    n2 = i;
                    n3 += CardGameCanvas.letterSpacing + n4;
                    n4 = 0;
                }
            }
        }
        return new String(bytes);
    }
    
    public final String splitLongLabel(final String s) {
        final int length = s.length();
        // Labels over 15 characters with no '|' break at the first space found from length/2 - 3
        // onward, so a 20-character label searches from index 7. With no such space, the label is
        // unchanged.
        if (s.indexOf(124) == -1 && length > 15) {
            final int index;
            if ((index = s.indexOf(32, length / 2 - 3)) == -1) {
                return s;
            }
            return new StringBuffer().append(s.substring(0, index)).append("|").append(s.substring(index + 1)).toString();
        }
        return s;
    }
    
    /**
     * Card values run from 0 to 51, with rank = value % 13 and suit = value / 13; 27 is rank 1 of
     * suit 2.
     */
    private final void initDeck() {
        cardsLeft = 52;
        for (int n = cardsLeft - 1; n >= 0; --n) {
            deck[n] = (byte)n;
        }
    }
    
    /**
     * cardsLeft must be above zero. The drawn slot takes the last live card, so
     * deck[0..cardsLeft-1] always holds exactly the undrawn cards.
     */
    private final int drawCard() {
        final int n = Math.abs(CardGameCanvas.random.nextInt()) % cardsLeft;
        final byte b = deck[n];
        if (n < cardsLeft - 1) {
            deck[n] = deck[cardsLeft - 1];
        }
        --cardsLeft;
        return b;
    }
    
    private final int rankOf(final int n) {
        return n % 13;
    }
    
    private final int suitOf(final int n) {
        return n / 13;
    }
    
    /**
     * Sorts by rank only. Equal ranks keep their order, since only strictly greater ranks swap.
     */
    private final void sortByRank(final int[] array) {
        int n = 1;
        while (n != 0) {
            n = 0;
            for (int i = 0; i < array.length - 1; ++i) {
                if (this.rankOf(array[i]) - this.rankOf(array[i + 1]) > 0) {
                    final int n2 = array[i];
                    array[i] = array[i + 1];
                    array[i + 1] = n2;
                    n = 1;
                }
            }
        }
    }
    
    /**
     * Scores the first five cards as class * 1,000,000 plus a tie-break, so a higher score is
     * better. It fills suitCounts (cards per rank), suitRanks (cards per suit), startAceHigh
     * (lowest rank) and endAceHigh (highest rank), which the kicker and discard helpers read
     * afterwards.
     */
    private final int rankHand(final int[] array) {
        int n = 0;
        int n2 = 1;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        final int[] array2 = { 0, 0 };
        CardGameCanvas.startAceHigh = 100;
        CardGameCanvas.endAceHigh = 0;
        for (int i = 0; i < 13; ++i) {
            CardGameCanvas.suitCounts[i] = 0;
        }
        for (int j = 0; j < 4; ++j) {
            CardGameCanvas.suitRanks[j] = 0;
        }
        for (int k = 0; k < 5; ++k) {
            final int rankOf = this.rankOf(array[k]);
            final int suitOf = this.suitOf(array[k]);
            ++CardGameCanvas.suitCounts[rankOf];
            ++CardGameCanvas.suitRanks[suitOf];
            if (rankOf < CardGameCanvas.startAceHigh) {
                CardGameCanvas.startAceHigh = (byte)rankOf;
            }
            if (rankOf > CardGameCanvas.endAceHigh) {
                CardGameCanvas.endAceHigh = (byte)rankOf;
            }
        }
        int n8 = -1;
        for (int l = 0; l < 4; ++l) {
            if (CardGameCanvas.suitRanks[l] == 5) {
                n = 1;
            }
        }
        for (int n9 = 0; n9 < 13; ++n9) {
            switch (CardGameCanvas.suitCounts[n9]) {
                case 4: {
                    n2 = 0;
                    n4 = 1;
                    n5 = n9;
                    continue;
                }
                case 3: {
                    n2 = 0;
                    n3 = 1;
                    n6 = n9;
                    continue;
                }
                case 2: {
                    n2 = 0;
                    array2[n7] = n9;
                    ++n7;
                    continue;
                }
                case 1: {
                    // A straight needs five singles in consecutive ranks. Any repeated rank or gap
                    // clears n2.
                    if ((n8 == -1 && n2 != 0) || n9 == n8 + 1) {
                        n8 = n9;
                        continue;
                    }
                    n2 = 0;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        if (n2 != 0 && n != 0) {
            // A straight flush topped by rank 12 scores the fixed maximum.
            if (CardGameCanvas.endAceHigh == 12) {
                return 9000000;
            }
            return 8000000 + CardGameCanvas.endAceHigh;
        }
        else {
            if (n4 != 0) {
                return 7000000 + n5;
            }
            if (n3 != 0 && n7 == 1) {
                return 6000000 + n6;
            }
            if (n != 0) {
                return 5000000 + this.encodeHand(array);
            }
            if (n2 != 0) {
                return 4000000 + CardGameCanvas.endAceHigh;
            }
            if (n3 != 0) {
                return 3000000 + n6;
            }
            // Two pair encodes higher * 13 + lower, so pairs of rank 10 and 3 give 2,000,133.
            if (n7 == 2) {
                if (array2[0] > array2[1]) {
                    return 2000000 + array2[0] * 13 + array2[1];
                }
                return 2000000 + array2[1] * 13 + array2[0];
            }
            else {
                if (n7 == 1) {
                    return 1000000 + this.encodeHandExcluding(array, array2[0]);
                }
                return 0 + this.encodeHand(array);
            }
        }
    }
    
    // Like rankHand, but cards of rank 0 act as wild cards.
    private final int rankHandAlt(final int[] array) {
        int n = 0;
        int n2 = 1;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        final int[] array2 = { 0, 0 };
        CardGameCanvas.startAceHigh = 100;
        CardGameCanvas.endAceHigh = 0;
        for (int i = 0; i < 13; ++i) {
            CardGameCanvas.suitCounts[i] = 0;
        }
        for (int j = 0; j < 4; ++j) {
            CardGameCanvas.suitRanks[j] = 0;
        }
        for (int k = 0; k < 5; ++k) {
            final int rankOf = this.rankOf(array[k]);
            final int suitOf = this.suitOf(array[k]);
            ++CardGameCanvas.suitCounts[rankOf];
            if (rankOf > 0) {
                ++CardGameCanvas.suitRanks[suitOf];
                if (rankOf < CardGameCanvas.startAceHigh) {
                    CardGameCanvas.startAceHigh = (byte)rankOf;
                }
                if (rankOf > CardGameCanvas.endAceHigh) {
                    CardGameCanvas.endAceHigh = (byte)rankOf;
                }
            }
        }
        int n9 = -1;
        // b is the number of wild cards. The loop starts at rank 1, so wilds never count as
        // natural ranks.
        final byte b = CardGameCanvas.suitCounts[0];
        int n10 = 0;
        for (int l = 1; l < 13; ++l) {
            switch (CardGameCanvas.suitCounts[l]) {
                case 1: {
                    if ((n9 == -1 && n2 != 0) || l == n9 + 1) {
                        n9 = l;
                        continue;
                    }
                    // Gaps between singles add up in n10. The straight holds while the wilds can
                    // fill them, for example ranks 3, 4, 6 and 7 plus one wild.
                    if ((n10 += l - (n9 + 1)) > b) {
                        n2 = 0;
                        continue;
                    }
                    n9 = l;
                    continue;
                }
                case 2: {
                    n2 = 0;
                    array2[n8] = l;
                    ++n8;
                    continue;
                }
                case 3: {
                    n2 = 0;
                    n6 = 1;
                    continue;
                }
                case 4: {
                    n2 = 0;
                    n4 = 1;
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        for (int n11 = 0; n11 < 4; ++n11) {
            // A flush counts one suit's natural cards plus every wild.
            if (CardGameCanvas.suitRanks[n11] == 5 || CardGameCanvas.suitRanks[n11] + b == 5) {
                n = 1;
            }
        }
        // Wilds join the largest group. Group size plus b gives 3 for trips, 4 for quads and 5 for
        // five of a kind (n3). A trip built from a pair uses up that pair, so two pair plus one
        // wild scores as a full house. One wild with no pair gives 2 and adds nothing.
        if (b > 0) {
            int n12 = 1;
            if (n4 != 0) {
                n12 = 4;
            }
            else if (n6 != 0) {
                n12 = 3;
            }
            else if (n8 > 0) {
                n12 = 2;
            }
            switch (n12 + b) {
                case 3: {
                    n6 = 1;
                    if (n8 > 0) {
                        --n8;
                    }
                    break;
                }
                case 4: {
                    n4 = 1;
                    break;
                }
                case 5: {
                    n3 = 1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // These scores carry no tie-break part, so hands of equal class tie. A natural royal needs
        // no wilds. Four wilds score 8,750,000, a wild royal (top natural rank 12 or lowest
        // natural rank 8) scores 8,500,000, and five of a kind scores 8,250,000.
        if (n2 != 0 && n != 0 && CardGameCanvas.endAceHigh == 12 && b == 0) {
            return 9000000;
        }
        if (b == 4) {
            return 8750000;
        }
        if (n2 != 0 && n != 0 && (CardGameCanvas.endAceHigh == 12 || CardGameCanvas.startAceHigh == 8)) {
            return 8500000;
        }
        if (n3 != 0) {
            return 8250000;
        }
        if (n2 != 0 && n != 0) {
            return 8000000;
        }
        if (n4 != 0) {
            return 7000000;
        }
        if (n6 != 0 && n8 == 1) {
            return 6000000;
        }
        if (n != 0) {
            return 5000000;
        }
        if (n2 != 0) {
            return 4000000;
        }
        if (n6 != 0) {
            return 3000000;
        }
        if (n8 == 2) {
            return 2000000;
        }
        // One pair scores 0 here, the same as no pair.
        return 0;
    }
    
    /**
     * Reads suitRanks from the last ranked hand. With four cards of one suit, it returns the index
     * of the fifth card; otherwise it returns -1.
     */
    private final int findKickerIndex(final int[] array) {
        for (int i = 0; i < 4; ++i) {
            if (CardGameCanvas.suitRanks[i] == 4) {
                for (int j = 0; j < 5; ++j) {
                    if (this.suitOf(array[j]) != i) {
                        return j;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * The hand last passed to rankHand must hold a pair. Then at most three cards fall outside the
     * lowest pair rank, and their indices are returned.
     */
    private final int[] pairKickers(final int[] array) {
        final int[] array2 = new int[3];
        int n = -1;
        int n2 = 0;
        for (int i = 0; i < 13; ++i) {
            if (CardGameCanvas.suitCounts[i] == 2) {
                n = i;
                break;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.rankOf(array[j]) != n) {
                array2[n2] = j;
                ++n2;
            }
        }
        return array2;
    }
    
    /**
     * The hand last passed to rankHand must hold three of a kind. The indices of the two other
     * cards are returned.
     */
    private final int[] tripKickers(final int[] array) {
        final int[] array2 = new int[2];
        int n = -1;
        int n2 = 0;
        for (int i = 0; i < 13; ++i) {
            if (CardGameCanvas.suitCounts[i] == 3) {
                n = i;
                break;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.rankOf(array[j]) != n) {
                array2[n2] = j;
                ++n2;
            }
        }
        return array2;
    }
    
    /**
     * Returns the index of the lowest card whose rank appears once in the last ranked hand, or 0
     * when there is none.
     */
    private final int singleIndex(final int[] array) {
        int n = -1;
        for (int i = 0; i < 13; ++i) {
            if (CardGameCanvas.suitCounts[i] == 1) {
                n = i;
                break;
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.rankOf(array[j]) == n) {
                return j;
            }
        }
        return 0;
    }
    
    /**
     * Reads suitCounts from the last ranked hand. It returns the index of the card to drop to keep
     * four consecutive ranks. It returns -1 when there is no such run, or when the run starts at
     * rank 0 or ends at rank 12.
     */
    private final int straightHighIndex(final int[] array) {
        int n = -1;
        int n2 = -1;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = -1;
        for (int i = 0; i < 13; ++i) {
            if (n2 == -1) {
                if (CardGameCanvas.suitCounts[i] > 0) {
                    if (CardGameCanvas.suitCounts[i] > 1) {
                        n5 = 1;
                        n6 = i;
                    }
                    n = i;
                    n2 = i;
                    ++n3;
                }
            }
            else if (CardGameCanvas.suitCounts[i] > 0) {
                if (CardGameCanvas.suitCounts[i] > 1) {
                    n5 = 1;
                    n6 = i;
                }
                if (i == n2 + 1) {
                    n2 = i;
                    ++n3;
                }
                else if (n3 == 1 && n4 == 0) {
                    n6 = n2;
                    n4 = 1;
                    n = i;
                    n2 = i;
                }
                else {
                    if (n3 != 4) {
                        n6 = -1;
                        break;
                    }
                    n6 = i;
                }
            }
        }
        if (n6 == -1 && (n5 == 0 || n3 != 4)) {
            return n6;
        }
        if (n3 == 4 && n != 0 && n2 != 12) {
            for (int j = 0; j < 5; ++j) {
                if (this.rankOf(array[j]) == n6) {
                    return j;
                }
            }
            return n6;
        }
        return -1;
    }
    
    /**
     * Reads suitCounts from the last ranked hand. When ranks 0 to 3 or 9 to 12 are all held, it
     * picks the card outside them or a duplicate. Otherwise it picks the lowest card, or returns
     * -1 when two ranks are missing before four distinct ranks are seen.
     */
    private final int discardIndex(final int[] array) {
        if (CardGameCanvas.suitCounts[0] != 0 && CardGameCanvas.suitCounts[1] != 0 && CardGameCanvas.suitCounts[2] != 0 && CardGameCanvas.suitCounts[3] != 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.rankOf(array[i]) > 3) {
                    return i;
                }
            }
            for (int j = 0; j < 4; ++j) {
                if (CardGameCanvas.suitCounts[j] > 1) {
                    for (int k = 0; k < 5; ++k) {
                        if (this.rankOf(array[k]) == j) {
                            return k;
                        }
                    }
                }
            }
        }
        else if (CardGameCanvas.suitCounts[9] != 0 && CardGameCanvas.suitCounts[10] != 0 && CardGameCanvas.suitCounts[11] != 0 && CardGameCanvas.suitCounts[12] != 0) {
            for (int l = 0; l < 5; ++l) {
                if (this.rankOf(array[l]) < 9) {
                    return l;
                }
            }
            for (int n = 9; n < 13; ++n) {
                if (CardGameCanvas.suitCounts[n] > 1) {
                    for (int n2 = 0; n2 < 5; ++n2) {
                        if (this.rankOf(array[n2]) == n) {
                            return n2;
                        }
                    }
                }
            }
        }
        else {
            int n3 = -1;
            int n4 = 0;
            int n5 = 0;
            int n6 = 0;
            int n8 = 0;
            for (int n9 = 0; n9 < 13; ++n9) {
                if (CardGameCanvas.suitCounts[n9] > 0) {
                    if (n8 == 0) {
                        n3 = n9;
                    }
                    ++n6;
                    n8 = 1;
                }
                else if (n8 != 0 && ++n4 > 1 && n6 < 4) {
                    return -1;
                }
            }
            for (int n10 = 0; n10 < 5; ++n10) {
                if (this.rankOf(array[n10]) == n3) {
                    return n10;
                }
            }
        }
        return -1;
    }
    
    private final void dealCard(final int[] array, final int n) {
        array[n] = this.drawCard();
    }
    
    /**
     * Clears the per-round bidding plan. Only n equal to 9 also forces a fresh bluff roll.
     */
    private final void resetRound(final int n) {
        if (n == 9) {
            CardGameCanvas.bluffRoll = -1;
        }
        CardGameCanvas.hiScores = false;
        CardGameCanvas.gamePhase = 0;
        CardGameCanvas.raiseCount = 0;
    }
    
    // Picks the opponent's next bet: a stake of 10, 25, 50 or 100, 0 to check, or a negative value.
    private final int chooseBet(final int[] array, final int n, final boolean b, final int n2, final int n3, int n4) {
        // A negative amount owed counts as zero.
        if (n4 < 0) {
            n4 = 0;
        }
        // Column 17 gives n5, and half of it gives n6. Both are raised to at least 1.
        int n5 = CardGameCanvas.ivedemain[CardGameCanvas.itephase][17];
        int n6 = CardGameCanvas.ivedemain[CardGameCanvas.itephase][17] >> 1;
        if (n5 == 0) {
            n5 = 1;
        }
        if (n6 == 0) {
            n6 = 1;
        }
        // The bidding plan (maxBid, the raise limit in gamePhase, and bluffChance) is built once
        // per round. resetRound clears hiScores so the next call rebuilds it.
        if (!CardGameCanvas.hiScores) {
            // handClass is the score rounded down to its million, so 2,000,133 gives 2,000,000.
            // abs is that class's distance from the flush class 5, so 3 for two pair.
            final int handClass = n - n % 1000000;
            final int abs = Math.abs(handClass / 1000000 - 5);
            final int n8;
            if (n < 4000000) {
                n8 = 16;
            }
            else {
                n8 = 50;
            }
            // Scales the score into a small step count: 2,000,133 * 16 / 9,000,000 + 1 gives 4.
            // The largest product, 9,000,000 * 50, stays under the int limit.
            final int n9 = n * n8 / 9000000 + 1;
            CardGameCanvas.hiScores = true;
            // -1 means not yet rolled. Only resetRound(9) sets it back, so one roll can carry over
            // several rounds.
            if (CardGameCanvas.bluffRoll == -1) {
                CardGameCanvas.bluffRoll = (Math.abs(CardGameCanvas.random.nextInt()) % 60 < CardGameCanvas.ivedemain[CardGameCanvas.itephase][15] + abs) ? 1 : 0;
            }
            if (CardGameCanvas.bluffRoll == 1) {
                if (handClass < 4000000) {
                    // Limits are multiples of 20. With n9 4, n6 2, random term 1 and abs 3, this
                    // gives (4+2+1+3)*20 = 200.
                    CardGameCanvas.maxBid = (n9 + n6 + Math.abs(CardGameCanvas.random.nextInt()) % n6 + abs) * 20;
                    CardGameCanvas.gamePhase = n5 + 1;
                }
                else {
                    CardGameCanvas.maxBid = (n9 + n6 + Math.abs(CardGameCanvas.random.nextInt()) % n6 - abs) * 20;
                    // A strong hand that won the roll still bids up to at least 100.
                    if (CardGameCanvas.maxBid < 100) {
                        CardGameCanvas.maxBid = 100;
                    }
                    CardGameCanvas.gamePhase = Math.abs(CardGameCanvas.random.nextInt()) % n5 + 1;
                }
            }
            else {
                CardGameCanvas.maxBid = (n9 + n6 + Math.abs(CardGameCanvas.random.nextInt()) % n6) * 20;
                CardGameCanvas.gamePhase = n6 + 1;
            }
            // With profile value 5 and class 2, this gives 60 - 20 - 16 = 24 percent.
            CardGameCanvas.bluffChance = 60 + CardGameCanvas.ivedemain[CardGameCanvas.itephase][16] * -4;
            CardGameCanvas.bluffChance -= handClass / 1000000 * 8;
            if (CardGameCanvas.bluffChance < 0) {
                CardGameCanvas.bluffChance = 0;
            }
        }
        int n7;
        // n5 is at least 1 here, so the modulo cannot divide by zero, and the draw is never below
        // 10.
        if ((n7 = Math.abs(CardGameCanvas.random.nextInt()) % (n5 * 12)) < 10) {
            n7 = 10;
        }
        // Facing 100 or more, this folds with bluffChance percent. From 50 to 99 it folds with
        // half that.
        if (n4 >= 100) {
            if (Math.abs(CardGameCanvas.random.nextInt()) % 100 < CardGameCanvas.bluffChance) {
                n7 = -1;
            }
        }
        else if (n4 >= 50) {
            if (Math.abs(CardGameCanvas.random.nextInt()) % 100 < (CardGameCanvas.bluffChance >> 1)) {
                n7 = -1;
            }
            // bet minus n4 must not be zero here, or the modulo divides by zero. A hit turns the
            // fold back into 0.
            if (n7 == -1 && n4 < Math.abs(CardGameCanvas.random.nextInt()) % (CardGameCanvas.bet - n4)) {
                n7 = 0;
            }
        }
        if (n7 > 0) {
            // With n3 zero, this may back off. When nothing is owed it checks and doubles
            // bluffChance; otherwise it folds.
            if (n3 == 0 && Math.abs(CardGameCanvas.random.nextInt()) % 100 < CardGameCanvas.bluffChance) {
                if (n4 == 0) {
                    CardGameCanvas.bluffChance *= 2;
                    n7 = 0;
                }
                else {
                    n7 = -1;
                }
            }
            else if (CardGameCanvas.raiseCount >= CardGameCanvas.gamePhase) {
                n7 = 0;
            }
            else if (n3 + n4 > CardGameCanvas.maxBid) {
                n7 = 0;
            }
        }
        ++CardGameCanvas.raiseCount;
        if (n7 > 0) {
            // A raise is never smaller than the amount owed: 12 with 20 owed becomes 32, which
            // maps to 25.
            if (n7 < n4) {
                n7 += n4;
            }
            // Snaps the amount to a stake: up to 15 gives 10, 16 to 45 gives 25, 46 to 90 gives
            // 50, and anything above gives 100.
            if (n7 <= 15) {
                return 10;
            }
            if (n7 <= 45) {
                return 25;
            }
            if (n7 <= 90) {
                return 50;
            }
            return 100;
        }
        return n7;
    }
}
