/*
 * JUnit tests of photo capture and painting that share Phone's one running MIDlet. Each test
 * begins with takePhoto or toCamera, which reach the viewfinder from whatever screen an earlier
 * test left. They check the grey preview of the photo, colour and grey painting under a dragged
 * stroke, how the snapshot size list is read, the return to the camera, and the viewfinder
 * restarting after it is stopped from outside.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

// Taking a photo with the camera stand-in, and painting its colours back.
public class CameraTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void photoIsShownGreyAtScreenWidth() {
        Phone.takePhoto();
        FaceAgeAppCanvas app = Phone.app;
        assertEquals(128, app.face.getWidth());
        assertEquals(96, app.face.getHeight()); // the 320x240 sample picture
        assertEquals(128 * 96, app.renderedData.length);
        // Before any painting, every rendered pixel is the grey form of the matching photo pixel.
        for (int i = 0; i < app.data.length; i++) {
            assertEquals(app.grayScale(app.data[i]), app.renderedData[i]);
        }
        // One pixel whose colour differs from its grey form shows that the photo is not already
        // grey.
        assertNotEquals(app.data[50 * 128 + 64], app.renderedData[50 * 128 + 64]);
        assertTrue(app.canvas.player.getState() != Player.STARTED);
    }

    @Test
    public void dragPaintsColourBackThenGreyAndTapsOutsideChangeNothing() {
        Phone.takePhoto();
        FaceAgeAppCanvas app = Phone.app;
        int top = app.snapFaceLocY;
        // Three points on one row, 40 px into the photo and 20 px apart.
        int[][] stroke = {{20, top + 40}, {40, top + 40}, {60, top + 40}};
        Phone.drag(stroke);
        int w = app.face.getWidth();
        for (int i = 0; i < app.data.length; i++) {
            int x = i % w, y = i / w + top;
            int nearest = Integer.MAX_VALUE;
            for (int k = 0; k < stroke.length; k++) {
                int dx = x - stroke[k][0], dy = y - stroke[k][1];
                nearest = Math.min(nearest, dx * dx + dy * dy);
            }
            // Pixels under 2 px from a stroke point must show their original colour, and pixels
            // over 40 px away must stay grey. The band in between depends on brush size and is not
            // checked.
            if (nearest < 4) {
                assertEquals("colour back at " + x + "," + y, app.data[i], app.renderedData[i]);
            } else if (nearest > 40 * 40) {
                assertEquals("still grey at " + x + "," + y, app.grayScale(app.data[i]), app.renderedData[i]);
            }
        }

        // the right soft key paints grey
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("grey mode", () -> app.type == 1);
        // In grey mode the same stroke turns the coloured pixels grey again, so the whole image
        // equals the grey copy.
        Phone.drag(stroke);
        int[] grey = new int[app.data.length];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = app.grayScale(app.data[i]);
        }
        assertArrayEquals(grey, app.renderedData);

        // back to colour; a tap above the photo paints nothing
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("colour mode", () -> app.type == 0);
        // A single point 10 px above the photo's top changes no pixel, and the state stays at the
        // photo screen.
        Phone.drag(new int[][] {{60, top - 10}});
        assertArrayEquals(grey, app.renderedData);
        assertEquals(FaceAgeAppCanvas.STATE_SNAP_VIDEO, FaceAgeAppCanvas.currentState);
    }

    @Test
    public void snapshotSizesWithHeightFirstOrMoreParametersAreRead() {
        // Two snapshot encodings, one with an extra quality parameter and one listing height
        // before width; the property is cleared in finally, so later tests see the default.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=320&height=240&quality=80 encoding=png&height=120&width=160");
        try {
            // A separate CameraCanvas, so the app's own camera is untouched.
            CameraCanvas camera = new CameraCanvas(Phone.midlet, Phone.app);
            camera.initCam();
            assertTrue(camera.getSnapData());
            assertEquals("encoding=png&height=120&width=160", camera._SFinalCalculatedKey); // the smaller size first
        } finally {
            System.clearProperty("video.snapshot.encodings");
        }
    }

    @Test
    public void leftSoftKeyGoesBackToTheRunningCamera() {
        Phone.takePhoto();
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitForState(FaceAgeAppCanvas.STATE_VIDEO);
        Phone.waitFor("the running viewfinder", () -> Phone.current() == Phone.app.canvas
                && Phone.app.canvas.player.getState() == Player.STARTED);
    }

    @Test
    public void viewfinderStoppedByThePhoneStartsAgainAfter500ms() throws Exception {
        Phone.toCamera();
        Player player = Phone.app.canvas.player;
        // The time is taken before stop(), so the restart must come at least 450 ms after the
        // stop.
        long stopped = System.currentTimeMillis();
        // Stopping from outside leaves the player PREFETCHED, the state the app has to recover
        // from.
        player.stop();
        assertEquals(Player.PREFETCHED, player.getState());
        Phone.waitFor("the viewfinder again", () -> player.getState() == Player.STARTED);
        assertTrue(System.currentTimeMillis() - stopped >= 450);
    }
}
