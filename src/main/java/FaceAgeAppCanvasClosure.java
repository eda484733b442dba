/*
 * Background thread that uploads the canvas's grayscale render as a JPEG and then opens a sharing
 * page for it through the platform. A random number passed through MathTwistLib.abs names the
 * upload. The same name plus ".jpg" goes to the page, which is chosen by canvas.PAID. The canvas's
 * upload flag is cleared once send returns, whether or not it succeeded.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

final class FaceAgeAppCanvasClosure extends Thread {

    private final FaceAgeAppCanvas canvas; // target screen
    
    FaceAgeAppCanvasClosure(FaceAgeAppCanvas canvas){
	this.canvas=canvas;
    }
       
    public void run() {
	
	Random r = new Random(System.currentTimeMillis());
			int imageId=MathTwistLib.abs(r.nextInt()*99999999);

	        MultipartHttpConnection upload = new MultipartHttpConnection("http://www.content-host.example/sketcheffect/abc.aspx");
	        String format=".jpg";
		System.out.println("RR="+imageId);
		// renderedData must hold face width times face height pixels; false tells createRGBImage
		// to ignore alpha.
		upload.addImg(Image.createRGBImage(canvas.renderedData, canvas.face.getWidth(), canvas.face.getHeight(), false), Integer.toString(imageId)+".jpg", "Effect");
		
		String answer = upload.send();
		System.out.println(answer);
		
		canvas.facebookUploading=false;		
		// no page to share when the upload failed
		if (answer == null)
		    return;
		
		try {
		    if (!canvas.PAID) {
		    	canvas.mid.platformRequest("http://www.content-host.example/sketcheffect/publishFacebook.php?imglink="+imageId+format);
		    } else {
		    	canvas.mid.platformRequest("http://www.content-host.example/sketcheffect/publishFacebookPaid.php?imglink="+imageId+format);
		    }
		} catch (ConnectionNotFoundException e) {
		    e.printStackTrace();
		}
    }
}
