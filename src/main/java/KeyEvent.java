import javax.microedition.lcdui.Canvas;

// Soft key codes of the phone (left -6, right -7, centre -5).
final class KeyEvent {

    static final int KEY_SOFT_CENTER = -5;

    /**
     * The same codes are returned for any canvas.
     */
    static int getLeftSoftkeyCode(Canvas canvas) {
        return -6;
    }

    static int getRightSoftkeyCode(Canvas canvas) {
        return -7;
    }

    static int getMiddleSoftkeyCode(Canvas canvas) {
        return KEY_SOFT_CENTER;
    }
}
