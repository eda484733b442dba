/*
 * JUnit tests that take a photo, paint a stroke and press the centre soft key twice, moving
 * through the save screen to the saved screen. They then inspect the result: either the PNG
 * written into MicroEmulator's file system, or the message shown when the photos directory points
 * at a root that does not exist.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

// Saving the painted photo as PNG through JSR-75.
public class SaveTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    private static void paintAndSave() {
        Phone.takePhoto();
        int top = Phone.app.snapFaceLocY;
        Phone.drag(new int[][] {{30, top + 30}, {50, top + 30}, {70, top + 50}});
        Phone.key(Phone.CENTRE_SOFT);
        assertEquals(FaceAgeAppCanvas.STATE_SAVE_STATE, FaceAgeAppCanvas.currentState);
        Phone.key(Phone.CENTRE_SOFT);
        assertEquals(FaceAgeAppCanvas.STATE_AFTER_SAVED, FaceAgeAppCanvas.currentState);
    }

    @Test
    public void savesThePaintedPhotoAsPngInTheFirstRoot() throws Exception {
        paintAndSave();
        FaceAgeAppCanvas app = Phone.app;
        assertEquals("file:///c/", app.finalRoot);
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + app.fileName + "_1.png");
        BufferedImage png = ImageIO.read(file);
        int w = app.face.getWidth(), h = app.face.getHeight();
        assertEquals(w, png.getWidth());
        assertEquals(h, png.getHeight());
        // ImageIO returns ARGB ints, so the file must match the painted pixels exactly, alpha
        // included.
        assertArrayEquals(app.renderedData, png.getRGB(0, 0, w, h, null, 0, w));
    }

    @Test
    public void failedWriteShowsHandsetNotSupported() {
        // A photos root that does not exist makes the write fail.
        System.setProperty("fileconn.dir.photos", "file:///nosuchroot/");
        try {
            paintAndSave();
        } finally {
            System.clearProperty("fileconn.dir.photos");
        }
        assertEquals("Handset Not Supported", Phone.app.finalRoot);
        assertEquals("Null", Phone.app.fileName);
    }
}
