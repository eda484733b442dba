/*
 * Runs one capture off the UI thread: it takes the snapshot, stops the camera and, on success,
 * moves the face screen to the new photo. The photo is scaled to the face canvas's screen width
 * with its aspect kept and copied into faceCanvas.data as ARGB pixels. Those pixels are turned to
 * grayscale in renderedData, and the state is set to STATE_SNAP_VIDEO. Any exception or
 * OutOfMemoryError ends the work silently, and a garbage collection is requested in every case.
 */
import javax.microedition.lcdui.Display;

final class SnapThread extends Thread {

    private final CameraCanvas canvas; // target screen
    
    SnapThread(CameraCanvas canvas){
	this.canvas=canvas;
    }
       
    public void run() {
        try {

	    // Here it will get the image taken by user.
            boolean bSnapped = canvas.getSnapData();
            canvas.StopPlayer();
            
	    // If snap was taken properly then
            if (bSnapped) {
            	
            	// The face canvas is shown first; the 200 ms sleep follows the switch, before the
            	// image is set.
            	Display.getDisplay(canvas.midlet).setCurrent(canvas.faceCanvas);
            	
                // Wait briefly after switching the display.
                Thread.sleep(200);
                                
                // Obtaining the image of user.
                canvas.faceCanvas.setFace(canvas.getDisplayImage());
                
                int imgW=canvas.faceCanvas.face.getWidth();
                int imgH=canvas.faceCanvas.face.getHeight();
                
                int changedW=canvas.faceCanvas.getScreenWidth();
                
                // Keeps the aspect ratio: a 640x480 photo on a 240-wide screen gives 480*240/640 =
                // 180.
                int changedH=(imgH*changedW)/imgW;
                
                canvas.faceCanvas.face=canvas.rescaleImage(canvas.faceCanvas.face, changedW, changedH);
                
                // Both buffers match the scaled size; getRGB fills data row by row with the image
                // width as scan length.
                canvas.faceCanvas.data=new int [canvas.faceCanvas.face.getWidth()*canvas.faceCanvas.face.getHeight()];
		canvas.faceCanvas.renderedData=new int [canvas.faceCanvas.face.getWidth()*canvas.faceCanvas.face.getHeight()];
				
                canvas.faceCanvas.face.getRGB(canvas.faceCanvas.data, 0,canvas.faceCanvas.face.getWidth(), 0, 0, canvas.faceCanvas.face.getWidth(), canvas.faceCanvas.face.getHeight());
                
		for (int i=0; i<canvas.faceCanvas.face.getHeight()*canvas.faceCanvas.face.getWidth(); i++) {
		    canvas.faceCanvas.renderedData[i]=canvas.faceCanvas.grayScale(canvas.faceCanvas.data[i]);
		}
		
                FaceAgeAppCanvas.currentState = FaceAgeAppCanvas.STATE_SNAP_VIDEO;
            }
            
        } catch (Exception e) {
        } catch (OutOfMemoryError oom) {
	    return ;
	} finally {
	    System.gc();
	}
    }
}
