/*
 * Splits text at spaces into lines greedily. The constructor skips leading spaces. Each
 * nextElement call takes one word, then adds the following word while the substring from the line
 * start still measures no wider than width. Runs of spaces inside a line are kept, spaces at a
 * break are dropped, and empty or all-space text gives no lines.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;

// The words of a text, broken into lines no wider than width (a longer word stands alone).
class LineEnumeration implements Enumeration {

    private final Font font;
    private final String text;
    private final int width;
    /**
     * Start of the next line; it is always a non-space character or the end of the text.
     */
    private int position;

    LineEnumeration(Font font, String text, int width) {
        this.font = font;
        this.text = text;
        this.width = width;
        position = skipSpaces(0);
    }

    public boolean hasMoreElements() {
        return position < text.length();
    }

    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        int end = wordEnd(position);
        int next = skipSpaces(end);
        while (next < text.length()
                && font.stringWidth(text.substring(position, wordEnd(next))) <= width) {
            end = wordEnd(next);
            next = skipSpaces(end);
        }
        String line = text.substring(position, end);
        position = next;
        return line;
    }

    private int skipSpaces(int i) {
        while (i < text.length() && text.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    private int wordEnd(int i) {
        while (i < text.length() && text.charAt(i) != ' ') {
            i++;
        }
        return i;
    }
}
