/*
 * Stand-in for the phone's camera: the JSR-135 VideoControl interface, with the members that
 * CameraCanvas calls. MicroEmulator has none; the app compiles against this one, which stays
 * out of the MIDlet jar. Manager in this folder gives a capture player that implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Declares fewer members than the JSR-135 VideoControl.
 */
public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
