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
			int rr=MathTwistLib.abs(r.nextInt()*99999999);

	        MultipartHttpConnection abc = new MultipartHttpConnection("http://www.content-host.example/sketcheffect/abc.aspx");
	        String format=".jpg";
		System.out.println("RR="+rr);
		abc.addImg(Image.createRGBImage(canvas.renderedData, canvas.face.getWidth(), canvas.face.getHeight(), false), Integer.toString(rr)+".jpg", "Effect");
		
		String answer = abc.send();
		System.out.println(answer);
		
		canvas.facebookUploading=false;		
		// no page to share when the upload failed
		if (answer == null)
		    return;
		
		try {
		    if (!canvas.PAID) {
		    	canvas.mid.platformRequest("http://www.content-host.example/sketcheffect/publishFacebook.php?imglink="+rr+format);
		    } else {
		    	canvas.mid.platformRequest("http://www.content-host.example/sketcheffect/publishFacebookPaid.php?imglink="+rr+format);
		    }
		} catch (ConnectionNotFoundException ex3) {
		    ex3.printStackTrace();
		}
    }
}
