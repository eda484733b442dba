// Starts the viewfinder off the UI thread.
final class CameraCanvasClosure extends Thread {

    private final CameraCanvas canvas; // camera screen

    CameraCanvasClosure(CameraCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // With no player yet, initCam does all the work; an existing player is made visible before
        // start(), and any exception from either step is ignored.
        if (canvas.player == null) {
            canvas.initCam();
            return;
        }
        try {
            canvas.videoControl.setVisible(true);
            canvas.player.start();
        } catch (Exception e) {
        }
    }
}
