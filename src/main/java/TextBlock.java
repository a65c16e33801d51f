/*
 * Wraps a string into lines that fit a pixel width using the platform Font, optionally leaving
 * room for an icon frame at the top left, and draws the result. The constructor does all the
 * measuring. Lines whose top lies within the icon's height wrap to a narrower width. Bit 0 of
 * alignment picks a bold medium font, and bit 1 centres the lines below the icon as well as the
 * icon-and-text group; draw only replays the stored lines and offsets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock {
    /**
     * Break points are tried in this order for each piece: line break, space, hyphen.
     */
    private static final char[] separators = { '\n', ' ', '-' };
    public int[] icon;
    /**
     * When false, draw skips the icon.
     */
    public boolean iconVisible;
    public final int alignment;
    private Font font;
    private int iconY;
    private int indentX;
    private final int textX;
    private final int minHeight;
    private int startY;
    public final int width;
    public final int height;
    public final String[] lines;

    public TextBlock(String text, int width, int alignment) {
        // null selects the int[] overload, so the block has no icon.
        this(text, width, alignment, null);
    }

    public TextBlock(String text, int width, int alignment, int iconId) {
        this(text, width, alignment, new int[] { iconId });
    }

    public TextBlock(String text, int width, int alignment, int[] icon) {
        this.iconVisible = true;
        this.startY = 0;
        int lineCount = 0;
        int start = 0;
        int iconWidth = 0;
        int wrapWidth = 0;
        int actualWidth = 0;
        Vector lineBuffer = new Vector(2);
        this.icon = icon;
        this.alignment = alignment;
        if ((this.alignment & 0x1) == 0x1) {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (icon != null) {
            this.minHeight = ResourceLoader.getFrameValue(icon[0], 3);
            iconWidth = ResourceLoader.getFrameValue(icon[0], 2);
        } else {
            this.minHeight = 0;
        }
        // When the icon fills the whole width, the text starts below it.
        if (width <= iconWidth) {
            this.startY = this.minHeight;
        }
        while (start < text.length()) {
            int end;
            // lines beside the icon leave room for it
            if (this.startY + lineCount * this.font.getHeight() < this.minHeight) {
                wrapWidth = width - iconWidth - 5;
            } else {
                wrapWidth = width;
            }
            end = start;
            actualWidth = 0;
            // Grows the line piece by piece: each round takes the first separator kind whose next
            // piece still fits. The line ends on a line break that fits, or when no piece fits.
            while (actualWidth < wrapWidth) {
                int i;
                int index;
                for (i = 0; i < TextBlock.separators.length; ++i) {
                    index = text.indexOf(TextBlock.separators[i], end);
                    if (i == 0 && end == index) {
                        // a line break at the current position ends the line
                        actualWidth = 1;
                        i = TextBlock.separators.length;
                        break;
                    }
                    // The space and hyphen searches skip a match at end or end+1, so a piece is
                    // never empty and may carry a leading space.
                    if (i != 0 && index <= end + 1) index = text.indexOf(TextBlock.separators[i], end + 1);
                    if (index == -1) index = text.length();
                    else if (i != 1 && i != 0) ++index;
                    if (end == index) continue;
                    if (actualWidth + this.font.stringWidth(text.substring(end, index)) > wrapWidth)
                        continue;
                    actualWidth += this.font.stringWidth(text.substring(end, index));
                    end = index;
                    if (i == 0) i = TextBlock.separators.length;
                    break;
                }
                if (i == TextBlock.separators.length) break;
            }
            if (actualWidth == 0) {
                // no break point fits: cut the word character by character
                StringBuffer sb = new StringBuffer();
                end = 0;
                int i = start;
                while (i < text.length()) {
                    if (this.font.stringWidth(sb.toString()) < wrapWidth) {
                        sb.append(text.charAt(i));
                        ++i;
                        ++end;
                    } else {
                        if (end > 0) sb.deleteCharAt(--end);
                        break;
                    }
                }
                // At the end of the text, a last character that overflows the line is taken back too.
                if (i == text.length() && end > 1 && this.font.stringWidth(sb.toString()) > wrapWidth) sb.deleteCharAt(--end);
                start += end;
                lineBuffer.addElement(sb.toString());
            } else {
                lineBuffer.addElement(text.substring(start, end));
                start = end;
            }
            // One line break and then one space after the cut are skipped, so the next line does
            // not start with them.
            if (start >= 0 && start < text.length()) {
                if (text.charAt(start) == '\n') ++start;
                if (start < text.length() && text.charAt(start) == ' ') ++start;
            }
            ++lineCount;
        }
        int lineLen = lineBuffer.size();
        this.lines = new String[lineLen];
        for (int line = 0; line < this.lines.length; ++line) this.lines[line] = lineBuffer.elementAt(line).toString();
        if (this.icon != null) {
            if ((this.alignment & 0x2) != 0x0) {
                actualWidth = 0;
                start = this.startY;
                for (int line = 0; line < lineLen && start < this.minHeight; ++line) {
                    int w;
                    if ((w = this.font.stringWidth(this.lines[line])) > actualWidth) actualWidth = w;
                    start += this.font.getHeight();
                }
                if (actualWidth == 0) this.indentX = width - iconWidth >> 1;
                else this.indentX = width - (actualWidth + iconWidth + 5) >> 1;
            } else {
                this.indentX = 0;
            }
            this.textX = this.indentX + iconWidth + 5;
            // Frame values 4 and 5 shift the icon's draw point; textX was computed before this
            // shift.
            this.indentX += ResourceLoader.getFrameValue(this.icon[0], 4);
            this.iconY = ResourceLoader.getFrameValue(this.icon[0], 5);
        } else {
            this.textX = (this.indentX = 0);
            this.iconY = 0;
        }
        this.width = width;
        // The height covers the lines plus any start offset, and is never less than the icon's
        // height.
        this.height = Math.max(lineLen * this.font.getHeight() + this.startY, this.minHeight);
    }

    public final void draw(Graphics g, int x, int y) {
        g.setFont(this.font);
        int rows = this.lines.length;
        int ofs = this.startY;
        for (int i = 0; i < rows; i++) {
            // Lines whose top lies within the icon's height start at textX; later lines are
            // centred when bit 1 is set.
            boolean nearIcon = ofs < this.minHeight;
            if ((this.alignment & 0x2) == 0x2 && !nearIcon) {
                g.drawString(this.lines[i], x + (this.width >> 1), y + ofs, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(this.lines[i], x + (nearIcon ? this.textX : 0), y + ofs, Graphics.TOP | Graphics.LEFT);
            }
            ofs += this.font.getHeight();
        }
        if (this.icon == null || !this.iconVisible) {
            return;
        }
        ResourceLoader.drawFrame(x + this.indentX, y + this.iconY, this.icon[0], g);
    }
}
