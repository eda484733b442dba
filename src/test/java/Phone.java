import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator with no window (one per test JVM) and works its keys and screen.
final class Phone {

    /**
     * These match the codes KeyEvent returns.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CENTRE_SOFT = -5;

    static FaceAgeApp midlet;
    static FaceAgeAppCanvas app;

    static void start() {
        // Loads the JSR-75 file system, whose files SaveTest reads back from the user's home
        // directory.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "FaceAgeApp"});
        waitFor("the MIDlet's canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof FaceAgeApp
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof FaceAgeAppCanvas);
        midlet = (FaceAgeApp) MIDletBridge.getCurrentMIDlet();
        app = (FaceAgeAppCanvas) current();
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
    }

    // waits until the events sent so far have been handled
    static void settle() {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially is queued behind the events already sent; after 15 s the wait returns
        // anyway without failing.
        Display.getDisplay(midlet).callSerially(handled::countDown);
        try {
            handled.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // presses at the first point, drags through the others and lets go at the last
    static void drag(int[][] points) {
        DisplayAccess display = display();
        display.pointerPressed(points[0][0], points[0][1]);
        for (int i = 1; i < points.length; i++) {
            display.pointerDragged(points[i][0], points[i][1]);
            settle(); // MicroEmulator merges drags still queued
        }
        int[] last = points[points.length - 1];
        display.pointerReleased(last[0], last[1]);
        settle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 s, then fails naming what was awaited.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> FaceAgeAppCanvas.currentState == state);
    }

    // from the splash, photo, save or saved screen to the running viewfinder
    static void toCamera() {
        // From the photo or saved screen one left soft key is enough; the save screen needs two.
        switch (FaceAgeAppCanvas.currentState) {
        case FaceAgeAppCanvas.STATE_SPLASH:
            // '5' on the splash screen shows help, and the right soft key there opens the camera.
            key('5');
            waitForState(FaceAgeAppCanvas.STATE_HELP);
            key(RIGHT_SOFT);
            break;
        case FaceAgeAppCanvas.STATE_SAVE_STATE:
            key(LEFT_SOFT);
            waitForState(FaceAgeAppCanvas.STATE_SNAP_VIDEO);
            key(LEFT_SOFT);
            break;
        default:
            key(LEFT_SOFT);
        }
        // player is null until the camera is set up, so it is checked before its state.
        waitFor("the viewfinder", () -> current() == app.canvas && app.canvas.player != null
                && app.canvas.player.getState() == Player.STARTED);
    }

    // takes a photo with the centre soft key and waits for it on the app's canvas
    static void takePhoto() {
        toCamera();
        // Cleared so the wait below sees this photo and not an earlier one.
        app.renderedData = null;
        key(CENTRE_SOFT);
        waitFor("the photo", () -> current() == app && FaceAgeAppCanvas.currentState == FaceAgeAppCanvas.STATE_SNAP_VIDEO
                && app.renderedData != null);
    }
}
