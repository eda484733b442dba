/*
 * Shows the live camera feed on this canvas and captures one still image for the face screen. The
 * constructor turns the platform's snapshot encoding list into an ordered list of candidate
 * encoding strings. initCam opens the first capture locator that works and starts direct video on
 * the canvas. getSnapData tries the candidates in order, caches the first that returns data, and
 * decodes it into an image that getDisplayImage hands over once. The OK command or the centre/fire
 * key runs this on a SnapThread, and a STOPPED event not caused by StopPlayer schedules a timed
 * restart through task.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

// Camera view, user image captured from here.
// Implements TimerInterface to restart the player after a delay,
// and captures a snapshot to display the user image on the face canvas.

public class CameraCanvas extends Canvas implements CommandListener, TimerInterface, PlayerListener {


    // configurable properties
    
    private static String[] captureProtocols = {"capture://video", "capture://image", "capture://camera", "capture://devcam0", "capture://devcam1"};

    /**
     * Appended to each encoding that names no size. The first half, the larger sizes, is tried for
     * every such encoding before the second half; with length 4 the split index is 4>>1 = 2.
     */
    private static String[] dimentions = {"&width=640&height=480", "&width=480&height=640", "&width=320&height=240", "&width=240&height=320"};
    Player player = null;
    VideoControl videoControl = null;
    private Vector snapShotKeys;
    /**
     * Snapshot encoding that last returned data; once set, getSnapData uses only this key.
     */
    String _SFinalCalculatedKey = null;
    private Canvas displayCanvas;
    public int imageWidth = -1;
    public int imageHeight = -1;
    int m_pImageBitsAsInt[] = null;
    /**
     * Set once every encoding string has failed and getSnapshot(null), the default format,
     * succeeded, so later snapshots skip the key search.
     */
    private boolean _bGoForRawData = false;
    private Command snap = new Command("OK", Command.OK, 0);
    private Image _IUIBufferedImage; 
    private Vector _vCommandStore = new Vector();
    BaseTimer timer;
    Command backButton = new Command("Exit", Command.EXIT, 1);
    
    byte tmpByteArray[] = new byte[4];
    
    /**
     * True between a STARTED event and the next StopPlayer call; playerUpdate restarts the player
     * on STOPPED only while this is set.
     */
    private boolean _bPlayerStatusOn = false;
    private boolean PlayerStart = false;
    MIDlet midlet ;
    FaceAgeAppCanvas faceCanvas;
    
    public CameraCanvas(MIDlet m, FaceAgeAppCanvas f) {
    	faceCanvas=f;
    	midlet=m;
        setFullScreenMode(false);
        timer = new BaseTimer(this, 0);
        addCommand(snap);
        _IUIBufferedImage = null;
        addCommand(backButton);
        setCommandListener(this);
        displayCanvas = this;
        player = null;
        videoControl = null;
        snapShotKeys = null;

        // Space-separated list of encoding strings. When the property is absent, snapShotKeys
        // stays empty and getSnapData falls straight back to the default format.
        String str = System.getProperty("video.snapshot.encodings");
        snapShotKeys = new Vector();

        Vector unsizedKeys = new Vector();
        // Holds pairs: a HoldWidthHeight at each even index and its full encoding string at the
        // next odd index.
        Vector sizedKeys = new Vector();

        if (str != null) {
            Enumeration eH = null;
            String token = null;
            int index = 0;

            // build a vector of size entries followed by their encoding strings

            while (str != null && (index = str.indexOf("encoding")) != -1) {
                // Each pass cuts the first space-separated token off str; the last token has no
                // space and ends the loop by setting str to null.
                int index2 = 0;
                if ((index2 = str.indexOf(' ')) != -1) {
                    token = str.substring(index, index2);
                    str = str.substring(index2 + 1);
                } else {
                    token = str;
                    str = null;
                }
                if ((index2 = token.indexOf("width")) == -1) {
                    unsizedKeys.addElement(token);
                } else {
                    String sizedKey = token;

                    index2 = token.indexOf("width");

                    // get width
                    token = token.substring(index2);
                    index2 = token.indexOf('&');
                    // The value runs from the first '=' after "width" to the next '&', or to the
                    // token end. For "encoding=jpeg&width=640&height=480" this gives widthStr
                    // "640" and heightStr "480". A non-numeric value makes parseInt throw
                    // NumberFormatException out of the constructor.
                    String widthStr = token.substring(token.indexOf('=') + 1, index2 == -1 ? token.length() : index2);

                    // get height
                    token = sizedKey.substring(sizedKey.indexOf("height"));
                    index2 = token.indexOf('&');
                    String heightStr = null;
                    if (index2 == -1) {
                        heightStr = token.substring(token.indexOf('=') + 1);
                    } else {
                        heightStr = token.substring(token.indexOf('=') + 1, index2);
                    }

                    int width = Integer.parseInt(widthStr);
                    int height = Integer.parseInt(heightStr);

                    // insert it into the vector, ordered by the smaller side
                    index = 0;
                    // Moves index past each stored pair whose smaller side is below the new one,
                    // so pairs stay in ascending order of smaller side and a tie goes before the
                    // stored entry. With 320x240 stored (min 240), a new 640x480 (min 480) lands
                    // at index 2, after it.
                    eH = sizedKeys.elements();
                    while (eH.hasMoreElements()) {
                        HoldWidthHeight hwh = (HoldWidthHeight) eH.nextElement();
                        int sizeV1 = Math.min(hwh.width, hwh.height);
                        int sizeV2 = Math.min(height, width);
                        if (sizeV2 > sizeV1) {
                            index += 2;
                            // skip the encoding string stored after the size entry
                            eH.nextElement();
                        } else {
                            break;
                        }
                    }
                    sizedKeys.insertElementAt(new HoldWidthHeight(width, height), index++);
                    sizedKeys.insertElementAt(sizedKey, index);
                }
            }
        }

        // Odd indexes are the encoding strings. Final order: sized encodings smallest first, then
        // every unsized encoding with the two larger sizes, then every unsized encoding with the
        // two smaller ones. Unsized "encoding=jpeg" and "encoding=png" give jpeg 640x480, jpeg
        // 480x640, png 640x480, png 480x640, then the same with 320x240 and 240x320.
        for (int j = 1; j < sizedKeys.size(); j += 2) {
            snapShotKeys.addElement(sizedKeys.elementAt(j));
        }
        for (int j = 0; j < unsizedKeys.size(); j++) {
            for (int i = 0; i < (dimentions.length)>>1; i++) {
                this.snapShotKeys.addElement(unsizedKeys.elementAt(j).toString() + dimentions[i]);
            }
        }
        for (int j = 0; j < unsizedKeys.size(); j++) {
            for (int i = (dimentions.length)>>1; i < (dimentions.length); i++) {
                this.snapShotKeys.addElement(unsizedKeys.elementAt(j).toString() + dimentions[i]);
            }
        }
    }

    /**
     * Size of a sized encoding entry, compared by its smaller side when sorting.
     */
    final class HoldWidthHeight {

        public int width;
        public int height;

        public HoldWidthHeight(int w, int h) {
            this.width = w;
            this.height = h;
        }
    }

    /**
     * Takes one snapshot, stores it for getDisplayImage and returns whether it succeeded. It
     * returns false without trying when initCam has not created a player.
     */
    public final boolean getSnapData() {

        boolean done = true;
        byte[] data = null;

        if (player == null) {
            return false;
        }


        // StartPlayer only launches a thread and returns, so the snapshot below runs at once
        // without waiting for the restart.
        if (player.getState() != Player.STARTED) {

            StartPlayer();
        }

        if (_bGoForRawData) {
            try {
                data = videoControl.getSnapshot(null);
                _bGoForRawData = true;
            } catch (Exception e) {
                done = false;
            }
        } else if (_SFinalCalculatedKey != null) {
            try {
                data = videoControl.getSnapshot(_SFinalCalculatedKey);
            } catch (Exception e) {
                done = false;
            }
        } else {
            // Stops at the first key that returns data and caches it for later snapshots; a key
            // that throws only moves the search on.
            for (int i = 0; (_SFinalCalculatedKey == null) && (i < snapShotKeys.size()); i++) {
                String key = (String) snapShotKeys.elementAt(i);
                try {
                    if ((data = videoControl.getSnapshot(key)) != null) {
                        _SFinalCalculatedKey = key;
                        done = true;
                    }
                } catch (Exception e) {
                    done = false;
                }
            }
            // No key worked, so the default format is tried and, if it succeeds, chosen for every
            // later snapshot.
            if (_SFinalCalculatedKey == null) {
                try {
                    data = videoControl.getSnapshot(null);
                    _bGoForRawData = true;
                    done = true;
                } catch (Exception e) {
                    done = false;
                }
            }
        }

        if (!done) {
            return done;

        }

        // Decodes the encoded bytes; getDisplayImage hands this image over and clears the field.
        _IUIBufferedImage = Image.createImage(data, 0, data.length);


        System.out.println(_IUIBufferedImage.getWidth() + "  " + _IUIBufferedImage.getHeight());
        
        return done;	

    }

    /**
     * Does nothing once a player exists. Otherwise it tries captureProtocols in order until
     * createPlayer succeeds, realizes the player and shows its video directly on this canvas, then
     * prefetches and starts it. Any exception reaching the outer catch is swallowed, leaving the
     * camera off.
     */
    final void initCam() {
        try {

            if (player != null) {
                return;
            }

            int i = 0;
            while (true) {
                try {
                    player = Manager.createPlayer(captureProtocols[i]);
                } catch (Exception e) {
                    if (++i < captureProtocols.length) {
                        continue;
                    }

                }
                try {
                    player.realize();
                    if (videoControl == null) {
                        videoControl = (VideoControl) player.getControl("VideoControl");
                    }

                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, displayCanvas);
                    try {
                        videoControl.setDisplayFullScreen(true);
                    } catch (MediaException me) {
                        // When full screen is refused, the video is centred: a 240-wide canvas
                        // with 176-wide video gives x = (240-176)>>1 = 32.
                        videoControl.setDisplayLocation((displayCanvas.getWidth() - videoControl.getDisplayWidth()) >> 1, (displayCanvas.getHeight() - videoControl.getDisplayHeight()) >> 1);
                    }
                } catch (IllegalArgumentException iae) {

                    if (player.getState() == Player.CLOSED) {
                        initCam();
                    }
                } catch (IllegalStateException ise) {
                    initCam();
                } catch (MediaException me) {
                }
                player.addPlayerListener(this);
                videoControl.setVisible(true);


                player.prefetch();
                player.start();

                break;
            }
        } catch (Exception ex) {
        }
    }

    public final void StopPlayer() {


        // Both flags are cleared before stopping so the STOPPED event this causes does not
        // schedule a restart in playerUpdate. Video is hidden and stopped only when the player is
        // STARTED.
        PlayerStart = false;
        _bPlayerStatusOn = false;
        if (player != null && videoControl != null) {
            if (player.getState() == Player.STARTED) {
                videoControl.setVisible(false);
                try {
                    player.stop();
                } catch (MediaException mE) {
                }
            }
        }

    }

    public final void StartPlayer() {

        // The restart runs on a CameraCanvasClosure thread, so callers return at once.
        PlayerStart = true;
        (new CameraCanvasClosure(this)).start();
    }

    /**
     * Hands the last snapshot over once: a second call returns null until getSnapData stores a new
     * image.
     */
    public Image getDisplayImage() {
        Image temp = _IUIBufferedImage;
        _IUIBufferedImage = null;
        return temp;
    }

    /**
     * Draws only a black background with a centred wait message; the live video is shown through
     * direct video.
     */
    protected void paint(Graphics g) {
        
        Font aFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(aFont);
        
        // Clearing background.
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        g.setColor(0xffffff);
        g.drawString("Please wait...", getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);

    }

    protected void keyPressed(int keyCode) {
        // collecting key pressed event.
        int keyState = this.getGameAction(keyCode);

        // Here the OK key will work as "Take Photo" command.
        if (keyCode == KeyEvent.KEY_SOFT_CENTER || keyState == Canvas.FIRE) {
            // The centre soft key or the FIRE game action triggers the same capture as the OK
            // command.
            commandAction(snap, this);
        }
    }

    public void commandAction(Command c, Displayable d) {

        // Capture runs on a SnapThread so this callback returns at once; Exit stops the player
        // before handing control on.
        if (c.equals(snap)) {
            // This thread deals with a set of events while taking snap.
            (new SnapThread(this)).start();
        } else if (c.equals(backButton)) {
            StopPlayer();
	    faceCanvas.tc.callPromotion(midlet, faceCanvas.tc);
        }
    }

    public void playerUpdate(javax.microedition.media.Player player, String event, Object eventData) {

        System.out.println("PLAYER UPDATE   " + event);
        if (event.equals(PlayerListener.STARTED)) {
            _bPlayerStatusOn = true;
        }

        // A STOPPED event after STARTED that StopPlayer did not cause replaces the timer with a
        // fresh BaseTimer and schedules task in 500 ms, which restarts the player.
        if (event.equals(PlayerListener.STOPPED) && _bPlayerStatusOn) {
            timer.cancel();
            timer = new BaseTimer(this, 0);
            BaseTimer.schedule(500, this, 0);
        }

    }
//Command storage

    protected void addSystemCommand(Command command) {
        // Commands added here are tracked so removeAllSystemCommands removes only them and leaves
        // OK and Exit in place.
        _vCommandStore.addElement(command);
        addCommand(command);
    }

    protected void removeAllSystemCommands() {

        while (_vCommandStore.size() > 0) {
            removeCommand((Command) _vCommandStore.elementAt(0));
            _vCommandStore.removeElementAt(0);
        }
    }

    /**
     * Callback for the 500 ms restart scheduled in playerUpdate; the id is not used.
     */
    public void task(int id) {

        System.out.println("ALEX INSIDE PLAYER TASK");
        StartPlayer();
    }

    /**
     * Replaces R, G and B with their integer mean and keeps alpha: 0xFF306090 gives (48+96+144)/3
     * = 96, so 0xFF606060.
     */
    public int grayScale(int pixel) {
        int alpha = (pixel >> 24) & 0xff;
        int red = (pixel >> 16) & 0xff;
        int green = (pixel >> 8) & 0xff;
        int blue = (pixel >> 0) & 0xff;
        int scalePixel = (red + green + blue) / 3;
        return (alpha << 24 | scalePixel << 16 | scalePixel << 8 | scalePixel);
    }

    /**
     * Nearest-neighbour scale to x by y. For each target pixel the clip is narrowed to that one
     * pixel and the whole source is drawn offset so source pixel (getX*w/x, getY*h/y) lands on it.
     * Scaling 640 wide to 240, target column 120 takes source column 120*640/240 = 320.
     */
    final Image rescaleImage(Image image, int x, int y) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image rescaleimage = Image.createImage(x, y);

        Graphics g = rescaleimage.getGraphics();
        for (int getY = 0; getY < y; ++getY) {
            for (int getX = 0; getX < x; ++getX) {
                g.setClip(getX, getY, 1, 1);
                int dx = (getX * w / x);
                int dy = (getY * h / y);
                g.drawImage(image, getX - dx, getY - dy, Graphics.TOP | Graphics.LEFT);
            }
        }
        // return an immutable copy
        return Image.createImage(rescaleimage);
    }
}
