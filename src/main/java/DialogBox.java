/*
 * Shows a paged text dialog in the bottom of a 96-pixel-wide, 64-pixel-tall area. open wraps the
 * text into lines and resets the shared static state, update slides the panel upward while
 * scrolling, paint draws the background and as many lines as fit plus soft-key labels, and
 * getResult maps a key code to an outcome. Because all state is static, only one dialog exists at
 * a time, and init must run before open. paint draws a page once; getResult clears painted to
 * request the next page, and lineIndex carries reading progress between pages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    private static TextFont font;
    private static Image[] icons;
    private static Image pointerImage;
    private static int lineHeight;
    private static String[] labels;
    private static int top;
    private static int height;
    private static int bottomLimit;
    private static boolean framed;
    private static String[] lines;
    private static int lineIndex;
    private static int[] buttonIndices;
    public static boolean painted;
    private static boolean scrolling;
    private static int alignment;

    static {
        DialogBox.lineIndex = 0;
    }

    public static void init(final TextFont font, final String[] labels, final Image[] icons, final Image pointerImage) {
        DialogBox.font = font;
        DialogBox.icons = icons;
        DialogBox.pointerImage = pointerImage;
        DialogBox.lineHeight = font.lineHeight;
        DialogBox.labels = labels;
    }

    public static void open(final String text, final int height, final boolean framed, final boolean scrolling) {
        // Wrap width is 94 pixels, or 90 when framed, so text clears the border and its 2-pixel
        // inset on each side.
        int wrapWidth = 94;
        if (framed) {
            wrapWidth -= 4;
        }
        DialogBox.lines = DialogBox.font.wrapText(text, wrapWidth);
        DialogBox.height = height;
        DialogBox.framed = framed;
        DialogBox.scrolling = scrolling;
        // A scrolling dialog starts at the bottom edge so update can slide it up; otherwise it is
        // placed directly at 64 minus height.
        DialogBox.top = 64;
        if (!scrolling) {
            DialogBox.top -= height;
        }
        // Reserves one text line plus 2 pixels at the bottom for the soft-key bar; body lines that
        // would cross this limit wait for the next page.
        DialogBox.bottomLimit = 64 - (DialogBox.lineHeight + 2);
        DialogBox.painted = false;
        DialogBox.alignment = 0;
        DialogBox.lineIndex = 0;
        DialogBox.buttonIndices = null;
    }

    public static void openWithChoices(final String text, final int height, final boolean framed, final boolean scrolling, final int[] buttonIndices) {
        open(text, height, framed, scrolling);
        // Two indices into labels, used for the left and right keys once every line has been
        // shown.
        DialogBox.buttonIndices = buttonIndices;
    }

    public static boolean update() {
        // Moves up 3 pixels per call; for height 40, top goes 64, 61, … 25, then 22 is clamped to
        // 24 and scrolling ends so paint can draw text.
        if (DialogBox.scrolling && (DialogBox.top -= 3) < 64 - DialogBox.height) {
            DialogBox.top = 64 - DialogBox.height;
            DialogBox.scrolling = false;
        }
        // True while the current page still needs drawing.
        return !DialogBox.painted;
    }

    public static void paint(final Graphics g) {
        if (DialogBox.painted) {
            return;
        }
        g.setClip(0, DialogBox.top, 96, DialogBox.height);
        g.setColor(0xFF00003C);
        g.fillRect(0, DialogBox.top, 96, DialogBox.height);
        if (DialogBox.framed) {
            g.setColor(0xFFFFFFFF);
            g.drawRect(1, DialogBox.top + 1, 93, DialogBox.height - 3);
        }
        if (DialogBox.scrolling) {
            // During the slide only the background is drawn and painted stays false, so each frame
            // repaints the growing panel.
            return;
        }
        DialogBox.painted = true;
        int y = DialogBox.top + 1;
        int leftX = 1;
        int rightX = 95;
        if (DialogBox.framed) {
            y += 2;
            leftX += 2;
            rightX -= 2;
        }
        boolean pageBreak = false;
        // Line prefixes: '@' pointer frame, '#' icon, '$' page break, '^' alignment
        while (DialogBox.lineIndex < DialogBox.lines.length) {
            // Starts at 1 so each row adds a 1-pixel gap below its content.
            int lineHeight = 1;
            final String s = DialogBox.lines[DialogBox.lineIndex];
            char firstChar = '\0';
            if (s.length() > 0) {
                firstChar = s.charAt(0);
            }
            handleLine:
            {
                if (firstChar == '@') {
                    // The frame number picks a 16-pixel row of the pointer strip: the image is
                    // shifted up by frame times 16 and clipped to that row.
                    final int frame = Integer.parseInt(s.substring(1));
                    if ((lineHeight += 16) + y > DialogBox.bottomLimit) {
                        // Leaves the loop without advancing lineIndex, so the line that does not
                        // fit opens the next page.
                        break;
                    }
                    g.setClip(0, y, 96, 16);
                    g.drawImage(DialogBox.pointerImage, 48, y - (frame << 4),
                            Graphics.HCENTER | Graphics.TOP);
                    g.setClip(0, DialogBox.top, 96, DialogBox.height);
                }
                else if (firstChar == '#') {
                    final int iconIndex = Integer.parseInt(s.substring(1));
                    if ((lineHeight += 16) + y > DialogBox.bottomLimit) {
                        break;
                    }
                    g.drawImage(DialogBox.icons[iconIndex], 48, y, Graphics.HCENTER | Graphics.TOP);
                }
                else if (firstChar == '$') {
                    pageBreak = true;
                }
                else if (firstChar == '^') {
                    // Reads the digit after '^': 1 centres text at x 48, 2 right-aligns at rightX,
                    // anything else left-aligns; the line takes no height.
                    DialogBox.alignment = Character.digit(s.charAt(1), 10);
                    lineHeight = 0;
                }
                else {
                    if ((lineHeight += DialogBox.lineHeight) + y > DialogBox.bottomLimit) {
                        break;
                    }
                    if (firstChar == '\0') {
                        // An empty line uses vertical space but draws nothing.
                        break handleLine;
                    }
                    switch (DialogBox.alignment) {
                        case 1: {
                            DialogBox.font.drawText(g, s, 48, y, Graphics.HCENTER);
                            break;
                        }
                        case 2: {
                            DialogBox.font.drawText(g, s, rightX, y, Graphics.RIGHT);
                            break;
                        }
                        default: {
                            DialogBox.font.drawText(g, s, leftX, y, Graphics.LEFT);
                            break;
                        }
                    }
                }
            }
            ++DialogBox.lineIndex;
            // A '$' line is consumed before the page ends, so the next page starts after it.
            if (pageBreak) {
                break;
            }
            y += lineHeight;
        }
        String leftLabel = null;
        String rightLabel = null;
        // Without choices, the left key shows label 15 and the right key shows label 16 only while
        // text remains; with choices, label 15 shows until the final page, then both chosen
        // labels.
        if (DialogBox.buttonIndices == null) {
            leftLabel = DialogBox.labels[15];
            if (DialogBox.lineIndex < DialogBox.lines.length) {
                rightLabel = DialogBox.labels[16];
            }
        }
        else if (DialogBox.lineIndex < DialogBox.lines.length) {
            leftLabel = DialogBox.labels[15];
        }
        else {
            leftLabel = DialogBox.labels[DialogBox.buttonIndices[0]];
            rightLabel = DialogBox.labels[DialogBox.buttonIndices[1]];
        }
        final int barY = 64 - (DialogBox.lineHeight + 2);
        g.setColor(0xFF00003C);
        // The bar background is only as wide as the label plus 2 pixels.
        g.fillRect(0, barY, DialogBox.font.stringWidth(leftLabel) + 2, 2 + DialogBox.lineHeight);
        DialogBox.font.drawText(g, leftLabel, 1, barY + 1, 0);
        if (rightLabel != null) {
            final int rightWidth = DialogBox.font.stringWidth(rightLabel) + 2;
            g.fillRect(96 - rightWidth, barY, rightWidth, 2 + DialogBox.lineHeight);
            DialogBox.font.drawText(g, rightLabel, 95, barY, Graphics.RIGHT);
        }
    }

    public static int getResult(final int keyCode) {
        final boolean finished = DialogBox.lineIndex >= DialogBox.lines.length;
        switch (keyCode) {
            // Keys 14 and 15 advance: before the end they clear painted and return -1 to show the
            // next page; at the end they return the first choice, or -2 without choices.
            case 15:
            case 14: {
                if (finished) {
                    if (DialogBox.buttonIndices == null) {
                        return -2;
                    }
                    return DialogBox.buttonIndices[0];
                }
                else {
                    DialogBox.painted = false;
                    return -1;
                }
            }
            // Key 16 returns the second choice only on the final page, -2 when there are no
            // choices, and -3 otherwise, the same as unhandled keys.
            case 16: {
                if (DialogBox.buttonIndices == null) {
                    return -2;
                }
                if (finished) {
                    return DialogBox.buttonIndices[1];
                }
                return -3;
            }
            default: {
                return -3;
            }
        }
    }
}
