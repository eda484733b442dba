/*
 * Once callPromotion makes it current, shows a black full-screen page with one centred white line
 * of text. The first key press or pointer press calls notifyDestroyed on the MIDlet given at
 * construction, ending the application.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The promotion screen shown on exit: a plain screen; a key or a tap ends the MIDlet.
class TwistCanvas extends Canvas {

    private final MIDlet midlet;

    TwistCanvas(MIDlet midlet) {
        this.midlet = midlet;
        // Full screen, so paint covers the whole display.
        setFullScreenMode(true);
    }

    static void callPromotion(MIDlet midlet, TwistCanvas promotion) {
        Display.getDisplay(midlet).setCurrent(promotion);
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("Press any key to exit", getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        midlet.notifyDestroyed();
    }

    protected void pointerPressed(int x, int y) {
        midlet.notifyDestroyed();
    }
}
