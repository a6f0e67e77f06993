import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The font that MediaGameCanvas lays out and draws its menu and text with: a MIDP Font, no extra
// spacing between characters; text is placed by the anchor's horizontal bits and drawn from the top.
public class GameFont
{
    public int height;
    public int lineSpacing;
    public int charSpacing;
    public int spaceWidth;
    private Font font;

    public GameFont(final Font font) {
        this.font = font;
        // Line spacing equals the font height, so wrapped lines sit directly below each other with
        // no extra gap.
        this.height = font.getHeight();
        this.lineSpacing = font.getHeight();
        this.charSpacing = 0;
        this.spaceWidth = font.charWidth(' ');
    }
    
    public final int stringWidth(final String s) {
        return this.font.stringWidth(s);
    }
    
    public final int charWidth(final char c) {
        return this.font.charWidth(c);
    }
    
    public final void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        this.drawSubstring(graphics, s, 0, s.length(), x, y, anchor);
    }
    
    public final void drawSubstring(final Graphics graphics, final String s, final int offset, final int length, int x, final int y, final int anchor) {
        // RIGHT is tested before HCENTER, so an anchor holding both bits aligns right.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.font.substringWidth(s, offset, length);
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            // Centres on x by moving left half the width: a 30 pixel string at x 50 starts at 35.
            x -= this.font.substringWidth(s, offset, length) >> 1;
        }
        graphics.setFont(this.font);
        // x has already been shifted for the alignment, so the anchor's vertical bits are ignored
        // and y is always the top.
        graphics.drawSubstring(s, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
