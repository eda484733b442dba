/*
 * Stand-in for the phone's camera. MicroEmulator has no camera: its Manager.createPlayer returns
 * null. This Manager goes ahead of MicroEmulator's on the classpath (never into the MIDlet jar).
 * A "capture://" locator gives a player that is its own VideoControl; a snapshot is the bytes of
 * the picture file named by the system property camera.picture, as the file is (PNG or JPEG).
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://")) {
            throw new MediaException("Only capture:// is served here: " + locator);
        }
        return new Camera();
    }

    static final class Camera implements Player, VideoControl {

        private final Vector listeners = new Vector();
        private int state = UNREALIZED;

        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() {
            prefetch();
            if (state == PREFETCHED) {
                state = STARTED;
                report(PlayerListener.STARTED);
            }
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
                report(PlayerListener.STOPPED);
            }
        }

        /**
         * Empty here, so the state doesn't change; in JSR-135, deallocate stops a started player
         * and takes a prefetched one back to REALIZED.
         */
        public void deallocate() {
        }

        /**
         * No CLOSED event reaches listeners here, unlike JSR-135.
         */
        public void close() {
            state = CLOSED;
        }

        /**
         * Event data is always null here, while JSR-135 gives STARTED and STOPPED a Long media
         * time.
         */
        private void report(String event) {
            for (int i = 0; i < listeners.size(); i++) {
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
            }
        }

        public int getState() {
            return state;
        }

        public void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return "video/camera";
        }

        public void setLoopCount(int count) {
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplayFullScreen(boolean fullScreenMode) {
        }

        public int getDisplayWidth() {
            return 0;
        }

        public int getDisplayHeight() {
            return 0;
        }

        public void setVisible(boolean visible) {
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            String picture = System.getProperty("camera.picture");
            try {
                return Files.readAllBytes(new File(String.valueOf(picture)).toPath());
            } catch (IOException e) {
                throw new MediaException("No picture in camera.picture: " + picture);
            }
        }
    }
}
