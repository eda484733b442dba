/*
 * Runs a touch- and key-driven photo effect app on a full-screen MIDP canvas, moving through
 * splash, help, camera, loading, interactive brush, save and share screens. Paint, key and pointer
 * handlers all switch on the shared static currentState. pointerPressed hit-tests the layout and
 * sets click flags, pointerReleased acts on them, and paint draws the flagged buttons highlighted.
 * On the brush screen, moveXY copies pixels from the original array data, or grey versions of
 * them, into renderedData around the touch point, while run() grows the brush and repaints every
 * 80 ms. Saving encodes renderedData as PNG into a FileConnection, and sharing starts a
 * FaceAgeAppCanvasClosure thread guarded by facebookUploading.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * run() loops until appEnd becomes true, so it is meant to execute on its own thread; the UI
 * handlers and that loop share plain fields without synchronisation.
 */
public class FaceAgeAppCanvas extends Canvas implements Runnable {

	// build flags
	boolean PAID = false;
	/**
	 * When true, the constructor creates no CameraCanvas and starts in STATE_SNAP_VIDEO, and run()
	 * loads the bundled /w1.jpg into data while in the loading state; canvas stays null in that
	 * build.
	 */
	boolean NON_CAMERA = false;
	boolean AIRCEL_BUILT = false;

	boolean DEBUG = false;
	AFont font;
	/**
	 * run() sets scaleIssue to true whenever scale is below this limit.
	 */
	int SCALE_LIMIT = 400;

	MIDlet mid;
	Image face;
	Image renderedFace;
	/**
	 * Index into loadArray (0..5); the loading and upload spinners increment it once per paint and
	 * wrap it to 0 after 5.
	 */
	int loadingValue = 0;

	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * Layout uses this fixed 128×160 size rather than the canvas size reported by the device.
	 */
	int screenWidth = 128;
	int screenHeight = 160;
	/**
	 * eyesRatio is set once to screenWidth*500/2 = 32000, and lipsRatio to 32000*1150/1000 =
	 * 36800; dividing ratio*scale by MULTIPLY² gives pixels, e.g. scale 400 gives eye 12 and lips
	 * 14.
	 */
	int eyesRatio;
	int lipsRatio;
	int scale, eye, lips;

	public void setFace(Image img) {
		face = img;
	}

	/**
	 * Acceleration for repeated direction keys: each press moves 10+SKIDDING pixels and then
	 * increments it, and keyPressed resets it to 0 whenever the key differs from pKey.
	 */
	int SKIDDING = 0;
	int x, y;
	/**
	 * Original pixels in ARGB, row-major with row length face.getWidth(); moveXY only reads from
	 * it, so repeated strokes never compound.
	 */
	int[] data;
	/**
	 * The buffer that is displayed and saved; moveXY writes into it and it must hold face width ×
	 * height entries.
	 */
	int[] renderedData;
	/**
	 * Fixed-point factor: ratios such as LIPSRATIO are in thousandths, and eye and lips divide by
	 * MULTIPLY twice.
	 */
	int MULTIPLY = 1000;

	// /////////////////STATES//////////////////////
	static final int STATE_SPLASH = 0;
	static final int STATE_HELP = 1;
	/**
	 * While in this state the CameraCanvas is the current Display, so this canvas's handlers do
	 * nothing.
	 */
	static final int STATE_VIDEO = 3;
	static final int STATE_SNAP_VIDEO = 4;
	static final int STATE_GENDER = 5;
	static final int STATE_FINAL_RENDERED_IMAGE = 6;
	static final int STATE_SAVE_STATE = 7;
	static final int STATE_AFTER_SAVED = 8;
	/**
	 * Loading screen; run() prepares the image only while in this state and face is non-null.
	 */
	static final int STATE_SNAP_LOADING = -1;
	static final int STATE_AFTER_FACEBOOK = 9;

	/**
	 * Static, so every instance and any other class share one state without needing a reference.
	 */
	static int currentState = STATE_SPLASH;
	String processString;

	// ////////////////////////////////////////////////
	boolean AGE_PHOTO = false;
	boolean appEnd = false;
	/**
	 * Per-mille factors for the face box in checkBoundry and finalVariable; for example
	 * HORIZONTALSIDES 250 adds a quarter of eye on each side.
	 */
	int LIPSRATIO = 1150;
	int HORIZONTALSIDES = 250;
	int TOPSIDE = 1100;
	int CHICKS = 800;
	int EYEWIDTH = 600;
	int EYEHEIGHT = 400;
	int LIPSWIDTH = 700;
	int LIPSHEIGHT = 400;
	Image splashImage, Background, Bottombar, title, OutlineImages, SineImages,
			top_Images, top_Bar;
	Image help_image;

	// / CONTROL
	Image next, nextOn, back, backOn, ZoomInOn, ZoomOutOn, ZoomIn, ZoomOut,
			ok, okOn, exit, exitOn,camera, cameraOn,save, saveOn, M_iconOff, M_iconOn, F_iconOff,
			F_iconOn,loading, loading1, arrow, arrow2, finalRenderedFace, facebook, facebookOn;

	Image[] loadArray;

	boolean arrowFlip = false;
	boolean loadingFlip = false;
	Image oldface;
	int oldface_startX = 0, oldface_startY = 0, oldface_endX = 0,
			oldface_endY = 0;
	int F_oldface_startX = 22, F_oldface_startY = 77, F_oldface_endX = 102,
			F_oldface_endY = 77;
	int M_oldface_startX = 26, M_oldface_startY = 81, M_oldface_endX = 98,
			M_oldface_endY = 81;
	int startNextX, startBackX, startNextY, startBackY, zoomInX, zoomInY,
			zoomOutX, zoomOutY, exitX,exitY, okPreviewX, okPreviewY,
			saveX, saveY,cX,cY, maleIconX, maleIconY, femaleIconX, femaleIconY, facebookX,
			facebookY;
	/**
	 * Chosen on the gender screen by whichever icon was pressed when the pointer is released.
	 */
	boolean male = true;
	boolean femaleIconClick = false;
	boolean maleIconClick = false;
	boolean nextClick = false;
	boolean backClick = false;
	boolean zoomInClick = true;
	boolean zoomOutClick = false;
	boolean okPreviewClick = false;
	boolean exitClick=false;
	boolean saveClick=false;
	boolean cClick=false;
	/**
	 * Shown on the after-saved screen; saveImage replaces finalRoot with the location it really
	 * used, or with "Handset Not Supported" and fileName "Null" when writing fails.
	 */
	String fileName = "";
	String finalRoot = "";
	boolean cameraVisible = false;
	boolean facebookClick = false;
	String processingString = "Processing...";
	

	
	/**
	 * Camera screen; every path back to capture makes it current and calls StartPlayer. It is
	 * created only when NON_CAMERA is false.
	 */
	CameraCanvas canvas;
	/**
	 * callPromotion on tc is the exit path, used by the exit button, the '#' key and any exception
	 * inside run().
	 */
	TwistCanvas tc;

	public FaceAgeAppCanvas(MIDlet m) { // contuctor
		font = new AFont();
		if (!NON_CAMERA) {
			canvas = new CameraCanvas(m, this);
		}
		mid = m;
		tc = new TwistCanvas(mid);

		processString = "";
		setFullScreenMode(true);
		// Scale 500 serves only to derive eyesRatio = 128*500/2 = 32000 and lipsRatio = 36800; it
		// is then overwritten with 400, the starting zoom.
		scale = 500;
		eyesRatio = (screenWidth * scale) / 2;
		lipsRatio = (eyesRatio * LIPSRATIO) / MULTIPLY;

		x = 50;
		y = 50;
		scale = 400;

		if (NON_CAMERA) {
			currentState = STATE_SNAP_VIDEO;
		}
		// All images load in one try block, so a missing resource leaves it and every later image
		// null and skips the button layout below, whose coordinates then stay 0.
		try {
			splashImage = Image.createImage("/SplashScreen.png");
			Background = Image.createImage("/Background.png");
			Bottombar = Image.createImage("/Bottombar.png");

			title = Image.createImage("/title.png");
			OutlineImages = Image.createImage("/OutlineImages.png");
			System.out.println("DEVLOG -1");

			next = Image.createImage("/NextOff.png");
			back = Image.createImage("/BackOff.png");
			
			nextOn = Image.createImage("/NextOn.png");
			backOn = Image.createImage("/BackOn.png");
			ok = Image.createImage("/OkOff.png");
			okOn = Image.createImage("/OkOn.png");
			exit = Image.createImage("/TopExitOff.png");
			exitOn = Image.createImage("/TopExitOn.png");
			camera = Image.createImage("/CamraButtonOff.png");
			cameraOn = Image.createImage("/CamraButtonOn.png");

			System.out.println("DEVLOG1");
			save = Image.createImage("/SaveOff.png");
			saveOn = Image.createImage("/SaveOn.png");
			
			facebook = Image.createImage("/fbIcon.png");
			facebookOn = Image.createImage("/fbIcon.png");

			
			arrow = Image.createImage("/arrow.png");

			System.out.println("DEVLOG2");

			ZoomInOn = Image.createImage("/ZoomInOn.png");
			ZoomOutOn = Image.createImage("/ZoomOutOn.png");
			
			ZoomIn = Image.createImage("/ZoomInOff.png");
			ZoomOut = Image.createImage("/ZoomOutOff.png");
			// Six spinner frames, cycled through by loadingValue.
			loadArray = new Image[6];
			loadArray[0] = Image.createImage("/load0.png");
			loadArray[1] = Image.createImage("/load1.png");
			loadArray[2] = Image.createImage("/load2.png");
			loadArray[3] = Image.createImage("/load3.png");
			loadArray[4] = Image.createImage("/load4.png");
			loadArray[5] = Image.createImage("/load5.png");

			System.out.println("DEVLOG3");
			
			// Render
			int margin = (screenWidth - Bottombar.getWidth()) / 2;			
			startNextX = screenWidth - margin - 2 - next.getWidth();
			startNextY = screenHeight - margin-2- next.getHeight();
			System.out.println("startNextX  "+startNextX+"  startNextY "+startNextY);			
			startBackX = margin + 2 ;
			startBackY = screenHeight - margin-2- next.getHeight();
			
			
			
			
			// Save is centred and Facebook right-aligned, both on the row one zoom-button height
			// above the bar inset.
			saveX = (screenWidth - save.getWidth())/2;
			saveY = screenHeight - margin - ZoomInOn.getHeight()-2 ;
			
			facebookY = screenHeight - margin - ZoomInOn.getHeight()-2;
			facebookX = screenWidth - facebook.getWidth()-margin-2;
			
			// The camera button takes the back button's slot; paint draws it only in
			// STATE_AFTER_SAVED, where back is not drawn.
			cX = margin + 2 ;
			cY = screenHeight - margin-2- next.getHeight();
			
			// Exit sits flush in the top-right corner on every screen except splash and camera.
			exitX = screenWidth - exit.getWidth();
			exitY = 0;

			
		} catch (Exception e) {

			if (DEBUG)
				e.printStackTrace();

			System.out.println("FUNNY2");

		}
	}

	int imageStartX = 0;
	int imageStartY = 100;

	/**
	 * Order matters: later images cover earlier ones. The bottom bar is centred and inset from the
	 * bottom by its margin, the outline strip sits on the bottom-left edge and the title is drawn
	 * last at top-left.
	 */
	public void drawBackGround(Graphics g) {
		
		g.drawImage(Background, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		int i = (screenWidth - Bottombar.getWidth()) / 2;
		g.drawImage(Bottombar, i, screenHeight - i,
				Graphics.BOTTOM | Graphics.LEFT);		
		
		g.drawImage(OutlineImages, 0, screenHeight, Graphics.BOTTOM
				| Graphics.LEFT);
		g.drawImage(title, 0, 0, Graphics.LEFT | Graphics.TOP);		
	}

	/**
	 * Each button drawer shows its On image while pointerPressed has set its click flag and
	 * pointerReleased has not yet cleared it, and its Off image otherwise.
	 */
	public void drawCameraButton(Graphics g) {
		if (cClick)
			g.drawImage(cameraOn, cX, cY, Graphics.LEFT
					| Graphics.TOP);
		else
			g.drawImage(camera, cX, cY, Graphics.LEFT
					| Graphics.TOP);
	}
	
	public void drawSaveButton(Graphics g) {
		if (saveClick)
			g.drawImage(saveOn, saveX, saveY, Graphics.LEFT
					| Graphics.TOP);
		else
			g.drawImage(save, saveX, saveY, Graphics.LEFT
					| Graphics.TOP);
	}
	public void drawFacebookButton(Graphics g) {
		if (facebookClick)
			g.drawImage(facebookOn, facebookX, facebookY, Graphics.LEFT
					| Graphics.TOP);
		else
			g.drawImage(facebook, facebookX, facebookY, Graphics.LEFT
					| Graphics.TOP);
	}
	
	/**
	 * The '#' label under the icon marks the key that keyPressed routes to the same promotion
	 * call.
	 */
	public void drawExitButton(Graphics g){
		
		if(exitClick)
			g.drawImage(exitOn, exitX, exitY, Graphics.LEFT
					| Graphics.TOP);
		else
			g.drawImage(exit, exitX, exitY, Graphics.LEFT
					| Graphics.TOP);
		
		g.setColor(255, 255, 255);
		font.drawString(g, "#", exitX+10, exitY+exit.getHeight(), 0, 1);
	}
	public void drawBackButton(Graphics g) {
		if (backClick)
			g.drawImage(backOn, startBackX, startBackY, Graphics.LEFT
					| Graphics.TOP);
		else
			g.drawImage(back, startBackX, startBackY, Graphics.LEFT
					| Graphics.TOP);
	}

	public void drawNextButton(Graphics g) {
		if (nextClick)
			g.drawImage(nextOn, startNextX, startNextY, Graphics.LEFT
					| Graphics.TOP);
		else
			g.drawImage(next, startNextX, startNextY, Graphics.LEFT
					| Graphics.TOP);
	}

	/**
	 * Position is recomputed on every paint and stored for pointerPressed to hit-test. The OK
	 * image is centred vertically within the zoom-button row, (rowHeight - okHeight)/2, and
	 * horizontally in the span right of a zoom-out-sized slot.
	 */
	public void drawOkButtonPreview(Graphics g) {

		int i = (screenWidth - Bottombar.getWidth()) / 2;
		
		okPreviewY = screenHeight - i - ZoomInOn.getHeight() - 2;
		okPreviewY = okPreviewY + (ZoomInOn.getHeight() - ok.getHeight()) / 2;
		okPreviewX = ZoomOutOn.getWidth()
				+ 10
				+ (screenWidth - ZoomOutOn.getWidth() - i
						- (ZoomOutOn.getWidth() + 15) - ok.getWidth()) / 2;
		if (!okPreviewClick) {

			g.drawImage(ok, okPreviewX, okPreviewY, Graphics.LEFT
					| Graphics.TOP);
		} else {
			g.drawImage(okOn, okPreviewX, okPreviewY, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	/**
	 * Stores maleIconX/Y for hit-testing at paint time: horizontally centred, top edge at
	 * mid-screen.
	 */
	public void maleIconButton(Graphics g) {
		int i = (screenWidth - M_iconOff.getWidth()) / 2;

		maleIconY = screenHeight / 2;
		maleIconX = i;
		if (maleIconClick) {
			g.drawImage(M_iconOn, maleIconX, maleIconY, Graphics.LEFT
					| Graphics.TOP);
			if (loadingFlip)
				g.drawImage(loading1, 0, screenHeight - loading.getHeight(),
						Graphics.LEFT | Graphics.TOP);
			else
				g.drawImage(loading, 0, screenHeight - loading.getHeight(),
						Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(M_iconOff, maleIconX, maleIconY, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	/**
	 * The female icon sits two icon heights below the male one and uses the male icon's width for
	 * centring and hit-testing.
	 */
	public void femaleIconButton(Graphics g) {

		int i = (screenWidth - M_iconOff.getWidth()) / 2;

		femaleIconY = screenHeight / 2 + M_iconOff.getHeight() * 2;
		femaleIconX = i;

		// Flipped once per paint. maleIconButton, drawn first, reads the previous value and picks
		// frames the opposite way round, so both icons show the same loading frame in a given
		// paint.
		if (loadingFlip)
			loadingFlip = false;
		else
			loadingFlip = true;
		if (femaleIconClick) {
			g.drawImage(F_iconOn, femaleIconX, femaleIconY, Graphics.LEFT
					| Graphics.TOP);
			if (loadingFlip)
				g.drawImage(loading, 0, screenHeight - loading.getHeight(),
						Graphics.LEFT | Graphics.TOP);
			else
				g.drawImage(loading1, 0, screenHeight - loading.getHeight(),
						Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(F_iconOff, femaleIconX, femaleIconY, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	/**
	 * Indicates the brush mode rather than zoom: ZoomInOn while type is 0 (colour reveal) and
	 * ZoomOut while type is 1 (grey); any other type draws nothing. The slot is right-aligned in
	 * the zoom row.
	 */
	public void zoomInButton(Graphics g) {
		int i = (screenWidth - Bottombar.getWidth()) / 2;
		zoomInY = screenHeight - i - ZoomInOn.getHeight() - 2;
		zoomInX = screenWidth - ZoomOutOn.getWidth() - i - 2;
		if(type==0)
		g.drawImage(ZoomInOn, zoomInX, zoomInY, Graphics.LEFT | Graphics.TOP);
		if(type==1)
		g.drawImage(ZoomOut, zoomInX, zoomInY, Graphics.LEFT | Graphics.TOP);

	}
	
	/**
	 * Sits at x 15, just above the bottom bar; the stored zoomOutX/Y feed the hit-test in
	 * pointerPressed.
	 */
	public void zoomOutButton(Graphics g) {
		
		int i = (screenWidth - Bottombar.getWidth()) / 2;

		zoomOutY = screenHeight - i - ZoomOutOn.getHeight()
				- Bottombar.getHeight() - 5;
		zoomOutX = 15;
		if (zoomOutClick)
			g.drawImage(ZoomOutOn, zoomOutX, zoomOutY, Graphics.LEFT
					| Graphics.TOP);
		else
			g.drawImage(ZoomOut, zoomOutX, zoomOutY, Graphics.LEFT
					| Graphics.TOP);
	}

	int snapFaceLocX = 0;
	/**
	 * Field initialisers run in textual order, so screenHeight is already 160 and this is 32.
	 */
	int snapFaceLocY = screenHeight / 5;
	// 0 restores the original colours, 1 paints grayscale
	int type = 0;

	/**
	 * After the state's own drawing, the exit button is drawn on top for every state except splash
	 * and camera.
	 */
	public void paint(Graphics g) {
		switch (currentState) {

		case STATE_SPLASH:
			g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			break;
		case STATE_HELP:
			// Drops the splash image so it can be garbage-collected once help shows.
			splashImage = null;
			drawBackGround(g);
			drawNextButton(g);
			String STR_HELP = "Help: Capture a Image. Use 5 key to finalize it. Use 5 key to save Image in Gallery->Image directory";
			// Text layout is scaled from a 240×320 design: at 128×160 it gives strX 8, strY 35 and
			// a wrap width of 112. Lines are wrapped with system-font metrics but drawn with AFont
			// at a 12 px step.
			int strX = (screenWidth * 15) / 240;
			int strY = (screenHeight * 70) / 320;
			int strW = screenWidth - (screenWidth * 30) / 240;
			Font myFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			LineEnumeration e = new LineEnumeration(myFont, STR_HELP, strW);
			while (e.hasMoreElements()) {
				font.drawString(g, (e.nextElement()).toString(), strX, strY,
						Graphics.LEFT | Graphics.TOP, 1);
				strY += 12;
			}
			break;
		case STATE_SNAP_LOADING:
			
			drawBackGround(g);
			g.setColor(255, 255, 255);
			// Incremented before indexing, so frames show in the order 1,2,3,4,5,0.
			loadingValue++;
			if (loadingValue>5) {
				loadingValue = 0;
			}
			g.drawImage(loadArray[loadingValue], (screenWidth-loadArray[loadingValue].getWidth())/2, screenHeight/2+15, 0);
			font.drawString(g, percentProcess+"%", (screenWidth-AFont.stringWidth(percentProcess+"%",1))/2,
					screenHeight/2+30, 0, 1);
			break;
		case STATE_SNAP_VIDEO:

			g.setColor(255, 0, 0);
			drawBackGround(g);
			// Wrapped in try so a null face or a null or short renderedData only skips the photo;
			// the overlay still draws.
			try {
				g
						.drawRGB(renderedData, 0, face.getWidth(), snapFaceLocX,
								snapFaceLocY, face.getWidth(),
								face.getHeight(), false);
			} catch (Exception ee) {
			}
			g.drawImage(arrow, x, y, 0);
			zoomInButton(g);
			drawOkButtonPreview(g);
			drawBackButton(g);

			// Recomputes the face box from the current x, y and the eye and lips values last set
			// by checkBoundry or finalVariable.
			startX = x - (eye * HORIZONTALSIDES) / MULTIPLY + 3;
			endX = x + eye + (eye * EYEWIDTH) / MULTIPLY + eye
					* HORIZONTALSIDES / MULTIPLY - 3;
			startY = y - (eye * TOPSIDE) / MULTIPLY;
			endY = y + lips + (eye * CHICKS) / MULTIPLY;

			break;
		case STATE_GENDER:
			drawBackGround(g);
			maleIconButton(g);
			femaleIconButton(g);
			break;
		case STATE_FINAL_RENDERED_IMAGE:
			drawBackGround(g);
			if (finalRenderedFace != null)
				g.drawImage(finalRenderedFace,
						(screenWidth - finalRenderedFace.getWidth()) / 2,
						snapFaceLocY, 0);
			drawNextButton(g);
			drawBackButton(g);
			break;
		case STATE_SAVE_STATE:
			drawBackGround(g);
			try {
				g.drawRGB(renderedData, 0, face.getWidth(), snapFaceLocX,
						snapFaceLocY, face.getWidth(), face.getHeight(),
						false);
			} catch (Exception ee) {
			}
			drawSaveButton(g);
			drawFacebookButton(g);
			drawBackButton(g);
			// Spinner shown only while an upload started by startFacebookUpload is running.
			if(facebookUploading){
				loadingValue++;

				if (loadingValue>5) {
					loadingValue = 0;
				}

				g.drawImage(loadArray[loadingValue], (screenWidth-loadArray[loadingValue].getWidth())/2, startNextY-20, 0);
			}
			break;
			
		case STATE_AFTER_SAVED:
			drawBackGround(g);
			g.setColor(255, 255, 255);
			
			// The after-saved layout stacks upward from the save row: the icon two heights up, the
			// location text four heights up and the file name 25 px below that.
			g.drawImage(saveOn, saveX,  saveY-save.getHeight()*2, Graphics.LEFT | Graphics.TOP);
			font.drawString(g, "Loc: "+finalRoot, 5, saveY-save.getHeight()-save.getHeight()*3, 0, 1);
			
			font.drawString(g, "File: "+fileName, 5, saveY-save.getHeight()-save.getHeight()*3+25, 0, 1);
			
			drawCameraButton(g);
			drawFacebookButton(g);
			
			if(facebookUploading){
				loadingValue++;

				if (loadingValue>5) {
					loadingValue = 0;
				}

				g.drawImage(loadArray[loadingValue], (screenWidth-loadArray[loadingValue].getWidth())/2, startNextY-20, 0);
			}
			
			
			break;
		}
		
		if(currentState!=STATE_SPLASH && currentState!=STATE_VIDEO)
			drawExitButton(g);
		
	}

	boolean scaleIssue = false;

	public void keyReleased(int key) {
	}

	/**
	 * Forwards to keyPressed so a held direction key keeps moving the brush, with SKIDDING growing
	 * each repeat.
	 */
	public void keyRepeated(int key) {
		keyPressed(key);

	}

	/**
	 * Completes taps begun in pointerPressed: flags set there are acted on and cleared here. The
	 * exit check runs before the state switch and drops the camera canvas first.
	 */
	public void pointerReleased(int px, int py) {
		pointerPressed=false;
		
		if(exitClick){
			canvas = null;
			tc.callPromotion(mid, tc);
			
			
		}
		
		
		switch (currentState) {
		case STATE_SPLASH:
			break;
		case STATE_HELP:

			// A press on Next in help already switches to the camera; this handles a drag that
			// reached Next via pointerDragged.
			if (nextClick) {
				nextClick = false;
				Display.getDisplay(mid).setCurrent(canvas);
				canvas.StartPlayer();
				currentState = STATE_VIDEO;

			}

			break;
		case STATE_VIDEO:
			break;
		case STATE_SNAP_VIDEO:

			nextClick = false;
			// Zoom grows by 10 only if the enlarged face box still fits inside the image;
			// otherwise checkBoundry's rejection rolls it back.
			if (zoomOutClick) {
				scale = scale + 10;
				if (!checkBoundry()) {
					scale = scale - 10;
				}
				zoomOutClick = false;
			}
			// Freezes the face box through finalVariable before moving to the save screen.
			if (okPreviewClick) {
				finalVariable();
				currentState = STATE_SAVE_STATE;

				okPreviewClick = false;
			}

			// Re-tests the release point rather than backClick, so sliding off the back button
			// before releasing cancels it.
			if (startBackX < px && startBackX + back.getWidth() > px
					&& startBackY < py && startBackY + back.getHeight() > py) {
				Display.getDisplay(mid).setCurrent(canvas);
				canvas.StartPlayer();
				currentState = STATE_VIDEO;
				backClick = false;

			}

			break;
		// Any release here leaves the gender screen, even when no icon was hit.
		case STATE_GENDER:
			if (maleIconClick)
				male = true;
			if (femaleIconClick)
				male = false;
			maleIconClick = false;
			femaleIconClick = false;
			currentState = STATE_SAVE_STATE;
			break;
		case STATE_FINAL_RENDERED_IMAGE:
			if (backClick) {
				// Going back shifts y down by snapFaceLocY (32) before returning to the brush
				// screen.
				y = y + snapFaceLocY;
				male = false;
				maleIconClick = false;
				femaleIconClick = false;
				backClick = false;
				currentState = STATE_SNAP_VIDEO;
			}
			if (nextClick) {
				nextClick = false;
				currentState = STATE_SAVE_STATE;
			}

			break;
		case STATE_SAVE_STATE:
			// Ignored while an upload is already running, so a second tap cannot start a second
			// thread.
			if(facebookClick && !facebookUploading){
				startFacebookUpload();
				facebookClick = false;
			}
			
			if(backClick){
				backClick = false;	
				currentState = STATE_SNAP_VIDEO;
			}
			// The photos directory property replaces the first root; when it is absent, saveImage
			// falls back to the first file-system root. The name is "XRAYEffect_" plus
			// |nextInt()|/10000, e.g. -123456789 gives 12345. If listing roots or saving throws,
			// the screen still advances.
			if (saveClick) {
				
				try {
					Enumeration roots = FileSystemRegistry.listRoots();
					String str = roots.nextElement().toString();
					str = System.getProperty("fileconn.dir.photos");
					Random rnd = new Random();
					
					finalRoot = str;
					fileName = "XRAYEffect_"+Math.abs(rnd.nextInt())/10000;
					
					saveImage(str, fileName);
				} catch (Exception e) {
					
					if(DEBUG)
						e.printStackTrace();
				}

				currentState = STATE_AFTER_SAVED;
				saveClick = false;
			}
			
			break;
		case STATE_AFTER_SAVED:
			
			// Resets the brush position and zoom before handing control back to the camera.
			if(cClick){
				x = 50;
				y = 100;
				scale = 200;
				Display.getDisplay(mid).setCurrent(canvas);
				canvas.StartPlayer();
				currentState = STATE_VIDEO;
				cClick = false;
			}
			if(facebookClick && !facebookUploading){
				startFacebookUpload();
				facebookClick = false;
			}
			
			break;
		}
	}

	/**
	 * Records the latest point for run(), which keeps applying the brush there while the pointer
	 * stays down.
	 */
	public void pointerDragged(int px, int py) {
		pNewX =px; pNewY=py;
		
		switch (currentState) {
		case STATE_SPLASH:
			break;
		case STATE_HELP:

			if (px > startNextX && px < (startNextX + next.getWidth())
					&& py > startNextY && py < (startNextY + next.getHeight())) {
				nextClick = true;

			}

			break;
		case STATE_VIDEO:
			break;
		case STATE_SNAP_VIDEO:
			moveXY(px, py);
			if (zoomOutClick) {
				scale = scale + 10;
				if (!checkBoundry()) {
					scale = scale - 10;
				}
				
			}

			break;
		case STATE_GENDER:
			break;
		case STATE_FINAL_RENDERED_IMAGE:
			break;
		}

	}
	
	/**
	 * Read by run(): while true on the brush screen, the brush radius grows and moveXY repeats at
	 * pNewX/pNewY.
	 */
	boolean pointerPressed = false;
	int pNewX, pNewY;

	/**
	 * The exit hit-test runs before the state switch, so it works in every state.
	 */
	public void pointerPressed(int px, int py) {

		
		pointerPressed = true;
		pNewX =px; pNewY=py;
		if (exitX < px && exitX + exit.getWidth() > px
				&& exitY < py && exitY + exit.getHeight() > py) {
			exitClick = true;
		}
		switch (currentState) {
		case STATE_SPLASH:
			// Any tap on the splash screen goes to help.
			currentState = STATE_HELP;
			splashImage = null;
			System.gc();
			break;
		case STATE_HELP:

			if (px > startNextX && px < (startNextX + next.getWidth())
					&& py > startNextY && py < (startNextY + next.getHeight())) {
				nextClick = true;
				Display.getDisplay(mid).setCurrent(canvas);
				canvas.StartPlayer();
				currentState = STATE_VIDEO;
			}

			break;
		case STATE_VIDEO:

			break;
		case STATE_SNAP_VIDEO:
			// The tap paints at its point first, so hitting a button that lies over the image also
			// touches the image.
			moveXY(px, py);
			// Tapping this slot toggles type between 0 (colour) and 1 (grey).
			if (zoomInX < px && zoomInX + ZoomInOn.getWidth() > px
					&& zoomInY < py && zoomInY + ZoomInOn.getHeight() > py) {
				type++;
				if(type>1)
					type = 0;
			}

			if (zoomOutX < px && zoomOutX + ZoomOutOn.getWidth() > px
					&& zoomOutY < py && zoomOutY + ZoomOutOn.getHeight() > py) {
				zoomOutClick = true;
			}
			if (okPreviewX < px && okPreviewX + ok.getWidth() > px
					&& okPreviewY < py && okPreviewY + ok.getHeight() > py) {
				okPreviewClick = true;
			}
			if (startBackX < px && startBackX + back.getWidth() > px
					&& startBackY < py && startBackY + back.getHeight() > py) {
				backClick = true;

			}
			break;
		case STATE_GENDER:
			
			if (maleIconX < px && maleIconX + M_iconOff.getWidth() > px
					&& maleIconY < py && maleIconY + M_iconOff.getHeight() > py) {
				maleIconClick = true;
			}
			if (femaleIconX < px && femaleIconX + M_iconOff.getWidth() > px
					&& femaleIconY < py && femaleIconY + M_iconOff.getHeight() > py) {
				femaleIconClick = true;
			}
			break;
		case STATE_FINAL_RENDERED_IMAGE:
			if (startBackX < px && startBackX + back.getWidth() > px
					&& startBackY < py && startBackY + back.getHeight() > py) {
				backClick = true;
			}
			if (px > startNextX && px < (startNextX + next.getWidth())
					&& py > startNextY && py < (startNextY + next.getHeight())) {
				nextClick = true;
			}
			break;
		case STATE_SAVE_STATE:
	    	
			if (startBackX < px && startBackX + back.getWidth() > px
					&& startBackY < py && startBackY + back.getHeight() > py) {
				backClick = true;
			}
			if (saveX < px && saveX + save.getWidth() > px
					&& saveY < py && saveY + save.getHeight() > py) {
				saveClick = true;
			}
			
			if(facebookX< px && facebookX+facebook.getWidth()>px
					&& facebookY< py && facebookY+facebook.getHeight()>py)
				facebookClick = true;
			
		
			break;
			
		case STATE_AFTER_SAVED:
			
			if (cX < px && cX + camera.getWidth() > px
					&& cY < py && cY + camera.getHeight() > py) {
				cClick = true;
			}
			
			if(facebookX< px && facebookX+facebook.getWidth()>px
					&& facebookY< py && facebookY+facebook.getHeight()>py)
				facebookClick = true;
			
			
			break;

		}
	}

	/**
	 * Brush radius scaled by screen area from 7 px at 240×320; a 240×320 canvas gives 7 and
	 * 120×160 gives 1 by integer division. run() restores this value whenever the pointer is up.
	 */
	int RADIUS_SIZE = (7*getWidth()*getHeight())/(240*320);

	// reveals (or grays) the pixels within RADIUS_SIZE of the touched point
	public void moveXY(int px, int py) {
		
		// Converts the screen point to image coordinates and acts only when the point is strictly
		// inside the image; the cursor moves there. It scans the square of side 2×RADIUS_SIZE and
		// keeps the pixels whose MathTwistLib.sqrt distance is below the radius. Because of i>0
		// and j>0, row 0 and column 0 are never changed; with radius 7 at image point (20,30) the
		// scan covers i 13..26 and j 23..36.
		int newY = py - snapFaceLocY;
		int newX = px - snapFaceLocX;
		
		if(px > snapFaceLocX && px < snapFaceLocX+face.getWidth() && py > snapFaceLocY && py < snapFaceLocY+face.getHeight())
		{
		x=px;
		y=py;
			for (int j = newY - RADIUS_SIZE; j < newY + RADIUS_SIZE; j++) {
				for (int i = newX-RADIUS_SIZE; i < newX+RADIUS_SIZE; i++) {
					if (i > 0 && i < face.getWidth() && j > 0
							&& j < face.getHeight()) {
						int d = MathTwistLib.sqrt((i - newX) * (i - newX)
								+ (j - newY) * (j - newY));
						if (d < RADIUS_SIZE) {
							try {
								if(type==0){
									if(renderedData!=null)
										renderedData[j * face.getWidth() + i] = data[j
																				 * face.getWidth() + i];
								}else{
									if(renderedData!=null)
										renderedData[j * face.getWidth() + i] = grayScale(data[j
																	   * face.getWidth() + i]);									
								}							
							} catch (Exception ee) {
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Always true, so direction keys are never blocked here and moveXY alone limits movement to
	 * the image.
	 */
	public boolean checkXY(int px, int py) {
		return true;

	}

	/**
	 * Side effect: recomputes the eye and lips fields from scale. The box must lie strictly inside
	 * the image: with x=y=50 and scale 400, eye 12 and lips 14 give x 50..69 and y 37..73.
	 */
	public boolean checkBoundry() {

		eye = (eyesRatio * scale) / (MULTIPLY * MULTIPLY);
		lips = (lipsRatio * scale) / (MULTIPLY * MULTIPLY);

		int startX1 = x - (eye * HORIZONTALSIDES) / MULTIPLY + 3;
		int endX1 = x + eye + (eye * EYEWIDTH) / MULTIPLY + eye
				* HORIZONTALSIDES / MULTIPLY - 3;
		int startY1 = y - (eye * TOPSIDE) / MULTIPLY;
		int endY1 = y + lips + (eye * CHICKS) / MULTIPLY;

		if (startX1 > snapFaceLocX
				&& endX1 < snapFaceLocX + face.getWidth()
				&& startY1 > snapFaceLocY
				&& endY1 < snapFaceLocY + face.getHeight())
			return true;
		else
			return false;

	}

	/**
	 * Same box formula as checkBoundry, but stored into startX..endY instead of being tested.
	 */
	public void finalVariable() {
		eye = (eyesRatio * scale) / (MULTIPLY * MULTIPLY);
		lips = (lipsRatio * scale) / (MULTIPLY * MULTIPLY);
		startX = x - (eye * HORIZONTALSIDES) / MULTIPLY + 3;
		endX = x + eye + (eye * EYEWIDTH) / MULTIPLY + eye * HORIZONTALSIDES
				/ MULTIPLY - 3;
		startY = y - (eye * TOPSIDE) / MULTIPLY;
		endY = y + lips + (eye * CHICKS) / MULTIPLY;
	}

	/**
	 * Last direction key handled; comparing against it decides whether SKIDDING keeps
	 * accumulating.
	 */
	int pKey = 0;

	public void keyPressed(int key) {

		int gameKey = getGameAction(key);
		// '#' starts the promotion from any state, and the state switch below still runs
		// afterwards.
		if (key == '#') {
			tc.callPromotion(mid, tc);
		}
		switch (currentState) {
		case STATE_SPLASH:
			currentState = STATE_HELP;
			splashImage = null;
			System.gc();
			break;
		case STATE_HELP:
			if (key == KeyEvent.getRightSoftkeyCode(this)) {
				Display.getDisplay(mid).setCurrent(canvas);
				canvas.StartPlayer();
				currentState = STATE_VIDEO;
			}

			break;
		case STATE_VIDEO:
			
			break;
		case STATE_SNAP_VIDEO: 
			
			if (key == KeyEvent.getLeftSoftkeyCode(this)) {
				x = 50;
				y = 100;
				scale = 200;
				canvas.StartPlayer();
				Display.getDisplay(mid).setCurrent(canvas);
				currentState = STATE_VIDEO;
			}

			if (key == KeyEvent.getRightSoftkeyCode(this)) {
				type++;
				if(type>1)
					type = 0;
			}

			// Key 7 enlarges the zoom by 10, rolled back if the face box no longer fits.
			if (key == Canvas.KEY_NUM7) {
				scale = scale + 10;
				if (!checkBoundry()) {
					scale = scale - 10;
				}
				
			}

			if (pKey != key)
				SKIDDING = 0;

			// Walks the cursor up one pixel at a time so the brush paints a continuous stroke;
			// from y=100 with SKIDDING 0 it paints rows 100 down to 91 and leaves y at 91, and the
			// next press covers 11 rows.
			if (key == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
				if (checkXY(x, y - (1 + SKIDDING))) {
					int preY = y;
					for (int i = preY; i > preY - (10 + SKIDDING); i--) {
						moveXY(x, i);
					}
					SKIDDING++;
					pKey = Canvas.KEY_NUM2;
				}

			}

			if (key == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {

				if (checkXY(x, y + (1 + SKIDDING))) {
					int preY = y;
					for (int i = preY; i < preY + (10 + SKIDDING); i++) {
						moveXY(x, i);
					}
					SKIDDING++;
					pKey = Canvas.KEY_NUM8;
					// Paints once more at the final position of the downward stroke.
					moveXY(x, y);
				}
			}

			if (key == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {

				if (checkXY(x - (1 + SKIDDING), y)) {
					int preX = x;
					for (int i = preX; i > preX - (10 + SKIDDING); i--) {
						moveXY(i, y);
					}

					SKIDDING++;
					pKey = Canvas.KEY_NUM4;
				}

			}

			if (key == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {

				if (checkXY(x + (1 + SKIDDING), y)) {
					int preX = x;
					for (int i = preX; i < preX + (10 + SKIDDING); i++) {
						moveXY(i, y);
					}
					SKIDDING++;
					pKey = Canvas.KEY_NUM6;
				}
			}

			// Freezes the face box and moves to the save screen, like the OK button.
			if (gameKey == Canvas.FIRE
					|| key == KeyEvent.getMiddleSoftkeyCode(this)) {
				finalVariable();
				currentState = STATE_SAVE_STATE;
			}
			break;
		case STATE_GENDER:
			break;
		case STATE_FINAL_RENDERED_IMAGE:
			if (key == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
				currentState = STATE_SAVE_STATE;
			}

			if (key == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
				y = y + snapFaceLocY;
				currentState = STATE_SNAP_VIDEO;
			}
			break;
		case STATE_SAVE_STATE:
			if (key == KeyEvent.getLeftSoftkeyCode(this)) {
				currentState = STATE_SNAP_VIDEO;
			}
			// facebookClick is set only for the duration of the call, so the button shows
			// highlighted only if a repaint falls in between.
			if (key == KeyEvent.getRightSoftkeyCode(this)) {
				facebookClick = true;
				if(!facebookUploading){
					startFacebookUpload();
					
				}
				facebookClick = false;

			}
			if (gameKey == Canvas.FIRE
					|| key == KeyEvent.getMiddleSoftkeyCode(this)) {
				try {
					Enumeration roots = FileSystemRegistry.listRoots();
					String str = roots.nextElement().toString();
					str = System.getProperty("fileconn.dir.photos");
					Random rnd = new Random();
					// Unlike the touch path, the name uses the full |nextInt()| and finalRoot is
					// left for saveImage to set.
					fileName = "COLOR_EFFECT_"+ Math.abs(rnd.nextInt());
					saveImage(str, fileName);
				} catch (Exception e) {
					if(DEBUG)
						e.printStackTrace();
				}
				currentState = STATE_AFTER_SAVED;
			}
			break;
			
		case STATE_AFTER_SAVED:
			if (key == KeyEvent.getLeftSoftkeyCode(this)) {
				x = 50;
				y = 100;
				scale = 200;
				canvas.StartPlayer();
				Display.getDisplay(mid).setCurrent(canvas);
				currentState = STATE_VIDEO;
			}
			if (key == KeyEvent.getRightSoftkeyCode(this)) {
				facebookClick = true;
				if(!facebookUploading){
					startFacebookUpload();

				}
				facebookClick = false;
			}
			break;

		}

	}

	/**
	 * The face box last computed by paint or finalVariable.
	 */
	int startX = 0, endX = 0, startY = 0, endY = 0;
	boolean SNAP_TAKEN = false;
	int previosState;

	/**
	 * Each tick sleeps 80 ms and then repaints. On the brush screen, while the pointer is held,
	 * RADIUS_SIZE grows by 1 every second tick and the brush is applied again at the last point,
	 * so about a second of holding adds roughly 6 px. Releasing restores the base radius.
	 */
	public void run() {
		int n = 0;
		while (!appEnd) {
       
			if (STATE_SNAP_VIDEO == currentState) {
				if (pointerPressed) {
					if (n % 2 == 0)
						RADIUS_SIZE++;
					moveXY(pNewX, pNewY);
				}

				else {
					RADIUS_SIZE = (7*getWidth()*getHeight())/(240*320);
				}
				n++;
			}
			if (scale >= SCALE_LIMIT) {
				scaleIssue = false;
			} else {
				scaleIssue = true;
			}
			try {
				// Toggled once per tick, giving a two-phase blink.
				if (arrowFlip)
					arrowFlip = false;
				else
					arrowFlip = true;

				// In camera builds this only resets the brush to colour mode; non-camera builds
				// replace face with /w1.jpg and refill data from it. The state itself is not
				// changed here.
				if (STATE_SNAP_LOADING == currentState && face != null) {
					int finalImageHeight = 0;
					int finalImageWidth = 0;
					if (!NON_CAMERA) {
						type = 0;
					} else {
						face = Image.createImage("/w1.jpg");
						finalImageWidth = face.getWidth();
						finalImageHeight = face.getHeight();
						data = new int[finalImageWidth * finalImageHeight];
						face.getRGB(data, 0, finalImageWidth, 0, 0,
								finalImageWidth, finalImageHeight);
						
					}
			
					cameraVisible = false;

					okPreviewClick = false;
				}

				Thread.sleep(80);
				repaint();
			} catch (Exception e) {
				tc.callPromotion(mid, tc);
				processString = e.toString();
				System.out.println("DEVLOG_____________________1"
						+ processString);
				if(DEBUG)
					e.printStackTrace();
				
			}
		}
	}

	/**
	 * Nearest-neighbour resize of an x×y pixel array to x2×y2, where the parameters shadow the
	 * cursor fields; shrinking width 4 to 2 takes source columns 0 and 2.
	 */
	private int[] reescalaArray(int[] ini, int x, int y, int x2, int y2) {
		int out[] = new int[x2 * y2];
		for (int yy = 0; yy < y2; yy++) {
			int dy = yy * y / y2;
			for (int xx = 0; xx < x2; xx++) {
				int dx = xx * x / x2;
				out[(x2 * yy) + xx] = ini[(x * dy) + dx];
			}
		}
		return out;
	}

	/**
	 * Same resize, but each sampled pixel passes through pixelXRAY.
	 */
	private int[] reescalaArrayXRAY(int[] ini, int x, int y, int x2, int y2) {
		int out[] = new int[x2 * y2];
		for (int yy = 0; yy < y2; yy++) {
			int dy = yy * y / y2;
			for (int xx = 0; xx < x2; xx++) {
				int dx = xx * x / x2;
				out[(x2 * yy) + xx] = pixelXRAY(ini[(x * dy) + dx]);
			}
		}
		return out;
	}

	/**
	 * PERCENT is distance as a percentage of MAX_d, so MAX_d must be non-zero. Luminance uses
	 * BT.709 weights in ten-thousandths and is inverted; blue is boosted to 150% (capped at 255)
	 * and red and green cut to 80%, so white gives black. The output alpha is always opaque.
	 */
	public int pixelXRAY_DIST(int pixel, int distance, int MAX_d,
			int renderedPixel) {
		int increaseB = 150;
		int reduceRG = 80;

		int PERCENT = (distance * 100) / (MAX_d);

		int pickColor = pixel;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;

		int grayColor = (2126 * red + 7152 * green + 722 * blue) / 10000;
		grayColor = 255 - grayColor;
		int xrayB = (grayColor * increaseB) / 100 > 255 ? 255 : (grayColor * increaseB) / 100;

		int xrayR = (grayColor * reduceRG) / 100;
		int xrayG = (grayColor * reduceRG) / 100;

		pickColor = renderedPixel;
		int red1 = pickColor >> 16 & 0xff;
		int green1 = pickColor >> 8 & 0xff;
		int blue1 = pickColor >> 0 & 0xff;

		int grayPixel = (red1 + green1 + blue1) / 3;
		int xrayPixel = (xrayR + xrayB + xrayG) / 3;

		// blend the x-ray colour back towards the original with distance
		if (MathTwistLib.abs(grayPixel - xrayPixel) > 3) {
			// Blending applies only past half the distance and only when the rendered pixel's
			// average differs from the x-ray average by more than 3; at PERCENT 75 it keeps 25% of
			// the x-ray colour and 75% of the original.
			if (PERCENT > 50) {
				xrayB = ((xrayB * (100 - PERCENT)) / 100 + (blue * PERCENT) / 100);
				xrayR = ((xrayR * (100 - PERCENT)) / 100 + (red * PERCENT) / 100);
				xrayG = ((xrayG * (100 - PERCENT)) / 100 + (green * PERCENT) / 100);
			}

		}

		pixel = (0xff << 24) | (xrayR << 16) | (xrayG << 8) | xrayB;
		return pixel;

	}

	/**
	 * Same inverted-luminance tint without blending: black (0,0,0) becomes (204,204,255) and white
	 * becomes black, always opaque.
	 */
	public int pixelXRAY(int pixel) {
		int pickColor = pixel;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;

		int grayColor = (2126 * red + 7152 * green + 722 * blue) / 10000;
		red = grayColor;
		green = grayColor;
		blue = grayColor;
		red = 255 - red;
		green = 255 - green;
		blue = 255 - blue;
		
		int increaseB = 150;
		int increaseRG = 80;
		if ((blue * increaseB) / 100 > 255)
			blue = 255;
		else
			blue = (blue * increaseB) / 100;

		red = (red * increaseRG) / 100;
		green = (green * increaseRG) / 100;

		pixel = (0xff << 24) | (red << 16) | (green << 8) | blue;

		return pixel;
	}

	/**
	 * Encodes renderedData at face size to PNG and writes it to location+name+"_1.png". create()
	 * needs a new file, so any I/O failure lands in the catch, which reports "Handset Not
	 * Supported". The result is false on every path; failure shows instead through finalRoot and
	 * fileName.
	 */
	private boolean saveImage(String location, String name) {
		FileConnection m_hFile = null;
		OutputStream os = null;
		try {
			System.out.println("FINAL IMAGE="+face.getHeight()+"   "+face.getWidth());
			 byte[] png = PNG.toPNG(face.getWidth(),
			 face.getHeight(), renderedData);
				System.out.println(location + name + ".png");
			// The photos property can be absent, so this falls back to a file URL built from the
			// first root name.
			if (location == null || location.equals("") || location.equals("null")) {
				Enumeration drives = FileSystemRegistry.listRoots();
				String root = (String) drives.nextElement();
				location = "file:///" + root;

			}
			finalRoot = location;
			m_hFile = (FileConnection) Connector.open(location
					+ name + "_1.png", Connector.READ_WRITE);

			m_hFile.create();
			os = m_hFile.openOutputStream();
			os.write(png);
			os.close();
			m_hFile.close();
		} catch (Exception e) {			
			finalRoot = "Handset Not Supported";
			fileName  = "Null";
			if(DEBUG)
				e.printStackTrace();
		} finally {
			// Closing again here covers the failure paths; exceptions from a second close are
			// swallowed.
			try {
				if (os != null)
					os.close();
				if (m_hFile != null)
					m_hFile.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Channel-wise mean, forced opaque: (200,100,0) with (100,100,100) gives (150,100,50).
	 */
	public int replacePixelAvg(int pixel, int otherPixel) {
		int pickColor = pixel;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;

		pickColor = otherPixel;
		int otherRed = pickColor >> 16 & 0xff;
		int otherGreen = pickColor >> 8 & 0xff;
		int otherBlue = pickColor >> 0 & 0xff;

		red = (red + otherRed) / 2;
		green = (green + otherGreen) / 2;
		blue = (blue + otherBlue) / 2;

		pixel = (0xff << 24) | (red << 16) | (green << 8) | blue;

		return pixel;
	}

	/**
	 * Averages only when the summed channel differences are under 80; (100,100,100) with
	 * (120,110,100) differs by 30 and gives (110,105,100). Otherwise the first pixel comes back
	 * unchanged but forced opaque.
	 */
	public int replaceSamePixelAvg(int pixel, int otherPixel) {
		int pickColor = pixel;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;

		pickColor = otherPixel;
		int otherRed = pickColor >> 16 & 0xff;
		int otherGreen = pickColor >> 8 & 0xff;
		int otherBlue = pickColor >> 0 & 0xff;

		if (Math.abs(red - otherRed) + Math.abs(green - otherGreen)
				+ Math.abs(blue - otherBlue) < 80) {
			red = (red + otherRed) / 2;
			green = (green + otherGreen) / 2;
			blue = (blue + otherBlue) / 2;

			pixel = (0xff << 24) | (red << 16) | (green << 8) | blue;
			return pixel;
		} else {
			pixel = (0xff << 24) | (red << 16) | (green << 8) | blue;
			return pixel;
		}

	}

	/**
	 * Tests alpha only: true when the pixel's alpha is below 50, whatever its colour.
	 */
	public boolean ifWhitePixel(int pixel) {
		int pickColor = pixel;
		int a = pickColor >> 24 & 0xff;
		if (a < 50) {
			return true;
		} else
			return false;

	}

	/**
	 * Shifts red by a quarter of the brightness gap to otherPixel, then rebuilds green and blue
	 * from the ratios to red. For example (100,50,25) against a pixel with average 200: red 135,
	 * green 67, blue 33. A pixel with green 0 comes back unchanged, and the original alpha is
	 * kept.
	 */
	public int replacePixelTexture(int pixel, int otherPixel) {

		int pickColor = pixel;
		int a = pickColor >> 24 & 0xff;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;
		int avg = (red + green + blue) / 3;

		pickColor = otherPixel;
		int otherRed = pickColor >> 16 & 0xff;
		int otherGreen = pickColor >> 8 & 0xff;
		int otherBlue = pickColor >> 0 & 0xff;
		int otherAvg = (otherRed + otherGreen + otherBlue) / 3;

		// colour ratios are retained while the brightness shifts
		if (green > 0) {
			int redRatio = (red * MULTIPLY) / green;
			int blueRatio = (blue * MULTIPLY) / green;
			if (redRatio > 0 && blueRatio > 0) {
				if (otherAvg - avg > 100) {
					red = red + (otherAvg - avg) / 4;
					green = (red * MULTIPLY) / redRatio;
					blue = (blueRatio * green) / MULTIPLY;

				} else {
					// When otherPixel is darker, the difference is negative, so red rises here as
					// well; only gaps between 0 and 100 lower it.
					red = red - (otherAvg - avg) / 4;

					green = (red * MULTIPLY) / redRatio;
					blue = (blueRatio * green) / MULTIPLY;

				}
			}

			// Clamping keeps each channel in 0..255 so the shifts cannot spill into neighbouring
			// bytes.
			red = red > 255 ? 255 : red;
			red = red < 0 ? 0 : red;
			green = green > 255 ? 255 : green;
			green = green < 0 ? 0 : green;
			blue = blue > 255 ? 255 : blue;
			blue = blue < 0 ? 0 : blue;
		}
		pixel = (a << 24) | (red << 16) | (green << 8) | blue;
		return pixel;

	}

	/**
	 * Plain channel mean in 0..255; alpha is ignored.
	 */
	public int pixelAvg(int pixel) {
		int pickColor = pixel;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;
		int avg = (red + green + blue) / 3;

		return avg;
	}

	/**
	 * The sum is divided by 5, so the result is darker as well as grey: white gives 153, so the
	 * 255 cap is never reached. Alpha is kept.
	 */
	public int grayScale(int pixel) {
		int pickColor = pixel;
		int a = pickColor >> 24 & 0xff;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;
		int avg = (red + blue + green)/5;

		if (avg > 255) {
			avg = 255;
		}
		pixel = (a << 24) | (avg << 16) | (avg << 8) | avg;
		return pixel;
	}

	/**
	 * Lowers red by 30 and rescales green and blue to keep the hue ratios: (130,100,50) becomes
	 * (100,76,38). A red below 30 turns negative, and the clamp then zeroes all three channels.
	 */
	public int darkPixel(int pixel) {
		int pickColor = pixel;
		int a = pickColor >> 24 & 0xff;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;

		if (green > 0) {
			int redRatio = (red * MULTIPLY) / green;
			int blueRatio = (blue * MULTIPLY) / green;
			if (redRatio > 0) {
				red = red - 30;
				green = (red * MULTIPLY) / redRatio;
				blue = (blueRatio * green) / MULTIPLY;
			}

			red = red > 255 ? 255 : red;
			red = red < 0 ? 0 : red;
			green = green > 255 ? 255 : green;
			green = green < 0 ? 0 : green;
			blue = blue > 255 ? 255 : blue;
			blue = blue < 0 ? 0 : blue;
		}
		pixel = (a << 24) | (red << 16) | (green << 8) | blue;
		return pixel;

	}

	/**
	 * Adds 20 to each channel, clamped at 255, e.g. 250 becomes 255; alpha is kept.
	 */
	public int lightPixel(int pixel) {
		int pickColor = pixel;
		int a = pickColor >> 24 & 0xff;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;

		red = red + 20;
		green = green + 20;
		blue = blue + 20;
		red = red > 255 ? 255 : red;
		red = red < 0 ? 0 : red;
		green = green > 255 ? 255 : green;
		green = green < 0 ? 0 : green;
		blue = blue > 255 ? 255 : blue;
		blue = blue < 0 ? 0 : blue;

		pixel = (a << 24) | (red << 16) | (green << 8) | blue;
		return pixel;

	}

	/**
	 * Per channel, c' = (c + 2·o·(255−c)/255)·c/255: red 128 with other red 255 gives 191, and a
	 * zero channel stays zero. Alpha is kept.
	 */
	public int replacePixelTextureAlpha(int pixel, int otherPixel) {
		int pickColor = pixel;
		int a = pickColor >> 24 & 0xff;
		int red = pickColor >> 16 & 0xff;
		int green = pickColor >> 8 & 0xff;
		int blue = pickColor >> 0 & 0xff;

		pickColor = otherPixel;
		int otherRed = pickColor >> 16 & 0xff;
		int otherGreen = pickColor >> 8 & 0xff;
		int otherBlue = pickColor >> 0 & 0xff;

		red = (red + 2 * otherRed * (255 - red) / 255) * red / 255;
		green = (green + 2 * otherGreen * (255 - green) / 255) * green / 255;
		blue = (blue + 2 * otherBlue * (255 - blue) / 255) * blue / 255;

		pixel = (a << 24) | (red << 16) | (green << 8) | blue;
		return pixel;

	}
	boolean insideProcess = false;
	/**
	 * Shown as the percentage on the loading screen.
	 */
	int percentProcess = 0;
	/**
	 * While true, paint shows the spinner on the save screens and further upload requests are
	 * ignored.
	 */
	boolean facebookUploading = false;
	
	/**
	 * The flag is set before the thread starts, so a repeat tap during start-up is already
	 * blocked; the closure receives this canvas.
	 */
	public void startFacebookUpload(){
		facebookUploading = true;
		new FaceAgeAppCanvasClosure(this).start();
	}

}
