import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the app's canvas and runs its loop.
public class FaceAgeApp extends MIDlet {

    private FaceAgeAppCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the null check keeps one canvas and one loop thread.
        if (canvas == null) {
            canvas = new FaceAgeAppCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
