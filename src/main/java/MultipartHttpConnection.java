/*
 * Uploads one image as a multipart/form-data POST and returns the server's reply as text. addImg
 * records the image, its file name and a label. send writes a file part whose JPEG bytes come from
 * JpegEncoder, then a text part carrying the label and the closing delimiter, and reads back the
 * response. send returns null on any IOException. getRequest performs a bare GET and returns
 * nothing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

class MultipartHttpConnection {
    //instance variables
    private String url;
    private String username;
    private String password;
    private byte[] rawImage;
    private String fileName;
    private String labelText;
 	Image finalImage;

    //constructors
    MultipartHttpConnection(String _url) {
	//Setting the URL
	this.url=_url;
    }

    MultipartHttpConnection(String _url, Gauge mainBar, String _username, String _password) {
	//Setting the URL
	this.url=_url;
	this.username = _username;
	this.password = _password;
    }

    //Methods
    public void addImg(byte[] img, String fName, String lText) {
	this.rawImage = img;
	this.fileName = fName;
	this.labelText = lText;
    }
    
    
    
     /**
      * send reads only finalImage, so this overload must be called before send.
      */
     public void addImg(Image img, String fName, String lText) {
	this.finalImage = img;
	this.fileName = fName;
	this.labelText = lText;
    }

    
    
    

    public String send() {
	HttpConnection c = null;
	OutputStream os = null;
	InputStream is = null;
	StringBuffer retString =new StringBuffer();
	int ch;
	
	try {
	    Random r = new Random(System.currentTimeMillis());
	 
	    // Random boundary token. The header declares it after 27 dashes and each body delimiter
	    // line writes 29, the two extra dashes being the multipart delimiter prefix.
	    int boundary=MathTwistLib.abs(r.nextInt()*99999999);
	    String content = "";
	    content	 = content+"-----------------------------" + boundary + "\r\n";
	    content	 = content+ "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + this.fileName + "\"" + "\r\n";
	    content = content +"Content-Type: image/jpeg" + "\r\n";
	    content	 = content+"\r\n";
	    
	    String contentLabelHeader = "\r\n"+"-----------------------------" + boundary + "\r\n";
	    contentLabelHeader	 = contentLabelHeader+ "Content-Disposition: form-data; name=\"label\"" + "\r\n" + "\r\n";
	    // The label part follows the image bytes, so its header starts with a CRLF that ends the
	    // binary data.
	    contentLabelHeader = contentLabelHeader + this.labelText;
	    
	    // The closing delimiter ends with "--" to mark the last part.
	    String contentLabelTail = "\r\n"+"-----------------------------" + boundary + "--" + "\r\n";
	    
	    

	    c = (HttpConnection) Connector.open(url);

	    if (this.username != null && !this.username.equals("")) {
	    }

	    // Write the request method and headers
	    c.setRequestProperty("Content-Type","multipart/form-data; boundary=---------------------------" + boundary);
	    c.setRequestMethod(HttpConnection.POST);

	    // Getting the output stream may flush the headers
	    os = c.openOutputStream();
	    os.write(content.getBytes());
	    // Starting to write the Multipart Data
	    //Now writing the images
	 
System.out.println("ALEX");
  	    System.out.println("W= "+this.finalImage.getWidth()+" H=  "+this.finalImage.getHeight());
		 
		 // JpegEncoder is handed the image, quality 95 and the open request stream; the label part
		 // is written to the same stream right after it returns.
		 new JpegEncoder(finalImage, 95, os);
	    
	     os.write(contentLabelHeader.getBytes());
	     os.write(contentLabelTail.getBytes());
	    os.flush();
	    os.close();
	    
	    is = c.openInputStream();
	    int i = 0;
	    // Reads at most 0x4000 (16384) bytes, each cast straight to a char, so multi-byte text is
	    // not decoded.
	    int maxSize = 0x4000;
	    // Read the response as a string, up to maxSize characters
	    while(((ch = is.read()) != -1) & (i++ < maxSize)) {
		retString.append((char) ch);
	    }
	    c.close();
	    System.out.println(retString.toString());
	    return retString.toString();
	}
	catch (IOException ioe) {
	System.out.println(ioe.toString());
	return null;
	}
	finally {
	    // Also runs after the normal path's own close calls; close failures are ignored.
	    try {
		if (is != null)
		    is.close();
		if (os != null)
		    os.close();
		if (c != null)
		    c.close();
	    } catch (IOException e) {
	    }
	}
    }
    
    /**
     * Sends a GET, opens the body only on HTTP 200, and closes everything before returning; the
     * body is not read.
     */
    void getRequest(String url) throws IOException {
	HttpConnection con = null;
	InputStream is = null;
	OutputStream os = null;
	try {
	    con = (HttpConnection)Connector.open(url);
	    con.setRequestMethod(HttpConnection.GET);
	    os = con.openOutputStream();
	    
	    int responseCode = con.getResponseCode();
	    
	    if (responseCode == HttpConnection.HTTP_OK)
		is = con.openInputStream();
	} 
	catch (ClassCastException e) {
	} 
	finally {
	    if (is != null)
		is.close();
	    if (os != null)
		os.close();
	    if (con != null)
		con.close();
	}
    }
}
