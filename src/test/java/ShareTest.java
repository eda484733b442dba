/*
 * Drives the emulated phone app through taking a photo, painting on it and sharing it, with the
 * app's HTTP traffic sent through the JVM's proxy properties to a local ContentHost server that
 * stores each upload and a labels line under target/test-uploads. Emulator messages are collected
 * in MESSAGES, and the page request is read as the first message a share adds. One test compares
 * the stored JPEG with the app's renderedData; the other points the proxy at a closed port and
 * checks that the failed share requests no page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

// Sharing the painted photo as JPEG to the content-host stand-in.
public class ShareTest {

    static final File UPLOADS = new File("target/test-uploads");
    static final List<String> MESSAGES = new Vector<>();
    static HttpServer host;

    @BeforeClass
    public static void startPhoneAndHost() throws Exception {
        host = ContentHost.start(0, UPLOADS);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
        // Registered before Phone.start so that no message from the app is missed.
        Message.addListener((level, title, text, error) -> MESSAGES.add(text));
        Phone.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop(0);
    }

    private static void paintAndShare() {
        Phone.takePhoto();
        // Drag points are {x, y} pairs, with y measured from app.snapFaceLocY.
        int top = Phone.app.snapFaceLocY;
        Phone.drag(new int[][] {{30, top + 30}, {60, top + 40}});
        Phone.key(Phone.CENTRE_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        // The second test relies on this flag clearing after a failed upload too.
        Phone.waitFor("the upload to end", () -> !Phone.app.facebookUploading);
    }

    // shares a painted photo and returns the name of the upload that the page is asked for
    private static String shareAndOpenPage() {
        // The size is taken before sharing, so index before holds the first message the share
        // adds.
        int before = MESSAGES.size();
        paintAndShare();
        Phone.waitFor("the page request", () -> MESSAGES.size() > before);
        // The $ anchors the name at the end of the message, so imglink=123.jpg gives the file name
        // 123.jpg.
        Matcher m = Pattern.compile("http://www\\.content-host\\.example/sketcheffect/publishFacebook\\.php\\?imglink=(\\d+)\\.jpg$")
                .matcher(MESSAGES.get(before));
        assertTrue(MESSAGES.get(before), m.find());
        return m.group(1) + ".jpg";
    }

    @Test
    public void sharesThePaintedPhotoAndOpensTheFacebookPage() throws Exception {
        String name = shareAndOpenPage();
        assertTrue(new String(Files.readAllBytes(new File(UPLOADS, "labels.txt").toPath())).contains(name + " Effect\n"));

        BufferedImage jpeg = ImageIO.read(new File(UPLOADS, name));
        FaceAgeAppCanvas app = Phone.app;
        int w = app.face.getWidth(), h = app.face.getHeight();
        assertEquals(w, jpeg.getWidth());
        assertEquals(h, jpeg.getHeight());
        // Both are packed ints read row by row, so index i is the same pixel in each, and
        // renderedData must hold at least w*h entries.
        int[] pixels = jpeg.getRGB(0, 0, w, h, null, 0, w);
        long error = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Shifts 0, 8 and 16 take blue, green and red, while alpha is skipped.
            for (int shift = 0; shift < 24; shift += 8) {
                error += Math.abs((pixels[i] >> shift & 0xff) - (app.renderedData[i] >> shift & 0xff));
            }
        }
        // JPEG is lossy, so the mean difference per channel only has to stay under one level; a
        // 100x100 image allows a total under 30000.
        assertTrue("mean error " + error / (3.0 * pixels.length), error < 3L * pixels.length);
    }

    @Test
    public void uploadWithNoHostListeningOpensNoFacebookPage() throws Exception {
        // Binding port 0 and closing the socket gives a port that most likely has no listener.
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        String hostPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", port);
        int before = MESSAGES.size();
        try {
            paintAndShare();
        } finally {
            // Restored in finally so that a failed share can't leave later tests pointed at the
            // closed port.
            System.setProperty("http.proxyPort", hostPort);
        }
        // the one page asked for is the next upload's, which is stored
        assertTrue(new File(UPLOADS, shareAndOpenPage()).exists());
        // Counted from before the failed share, so a page request from that share would make this
        // before + 2.
        assertEquals(before + 1, MESSAGES.size());
    }
}
