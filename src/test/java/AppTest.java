/*
 * JUnit tests that drive the MIDlet through Phone, which starts the emulator for the class. The
 * screen test walks the splash, help and promotion screens and then ends the MIDlet, so it needs
 * the app still at its splash when it runs. The other two tests need no running app: one checks
 * line breaking with a medium system font, the other checks the integer square root against
 * floating point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The start, help and exit screens, and the rules they rest on.
public class AppTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void splashThenHelpThenPromotionEndsTheMidlet() {
        assertEquals(FaceAgeAppCanvas.STATE_SPLASH, FaceAgeAppCanvas.currentState);
        Phone.key('1');
        Phone.waitForState(FaceAgeAppCanvas.STATE_HELP);
        // the help screen paints its text and buttons
        Phone.app.paint(Image.createImage(176, 220).getGraphics());

        Phone.key('#');
        Phone.waitFor("the promotion screen", () -> Phone.current() instanceof TwistCanvas);
        assertSame(Phone.app.tc, Phone.current());

        Phone.display().keyPressed('1');
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }

    @Test
    public void helpTextIsBrokenIntoLinesNoWiderThanTheWidth() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        String text = "Help: Capture a Image. Use 5 key to finalize it. Use 5 key to save Image in Gallery->Image directory";
        // This width lets "Use 5 key to save" exactly fill one line.
        int width = font.stringWidth("Use 5 key to save");
        Vector lines = new Vector();
        StringBuffer joined = new StringBuffer();
        for (LineEnumeration e = new LineEnumeration(font, text, width); e.hasMoreElements();) {
            String line = (String) e.nextElement();
            assertTrue(line, font.stringWidth(line) <= width);
            lines.addElement(line);
            // Rejoining the lines with single spaces must give the text back, so no word is lost
            // or split.
            joined.append(joined.length() == 0 ? "" : " ").append(line);
        }
        assertEquals(text, joined.toString());
        assertTrue(lines.size() > 3);
        // a line holds as many words as fit: the next line's first word would not
        for (int i = 0; i + 1 < lines.size(); i++) {
            String next = (String) lines.elementAt(i + 1);
            String longer = lines.elementAt(i) + " " + next.split(" ")[0];
            assertTrue(longer, font.stringWidth(longer) > width);
        }

        // a word wider than the line stands alone
        LineEnumeration narrow = new LineEnumeration(font, "a Gallery->Image b", font.stringWidth("Gallery"));
        assertEquals("a", narrow.nextElement());
        assertEquals("Gallery->Image", narrow.nextElement());
        assertEquals("b", narrow.nextElement());
        assertTrue(!narrow.hasMoreElements());
    }

    @Test
    public void integerSquareRootIsTheFloorOfTheRoot() {
        // Perfect squares and their neighbours, powers of two, the largest int, and one below
        // 46340 squared, the largest square that fits in an int.
        int[] values = {0, 1, 2, 3, 4, 8, 9, 10, 48, 49, 50, 65535, 65536, 1 << 30, Integer.MAX_VALUE, 46340 * 46340 - 1};
        for (int i = 0; i < values.length; i++) {
            // Math.sqrt on a double is accurate enough for every int, so its floor serves as the
            // reference.
            assertEquals("sqrt " + values[i], (int) Math.floor(Math.sqrt(values[i])), MathTwistLib.sqrt(values[i]));
        }
        assertEquals(0, MathTwistLib.sqrt(-4));
    }

}
