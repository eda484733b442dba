import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text in the small system font, in the current colour; style is a Font.STYLE_* value.
class AFont {

    /**
     * Leaves g set to this font afterwards; the colour is whatever g already has.
     */
    void drawString(Graphics g, String text, int x, int y, int anchor, int style) {
        g.setFont(font(style));
        g.drawString(text, x, y, anchor);
    }

    static int stringWidth(String text, int style) {
        return font(style).stringWidth(text);
    }

    private static Font font(int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
    }
}
