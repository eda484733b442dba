/*
 * Stand-in for the content host www.content-host.example, which can't be reached here: an HTTP
 * server on 127.0.0.1 that takes the app's multipart POST to /sketcheffect/abc.aspx, stores the
 * "uploadedfile" part under its file name in a folder, adds "<file name> <label>" to labels.txt
 * there, and answers a short text. Facebook's pages are not rebuilt. The app reaches it through
 * the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
 * Usage: java ContentHost <port> <folder>
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ContentHost implements HttpHandler {

    private final File folder;

    private ContentHost(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sketcheffect/abc.aspx", new ContentHost(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Content host on 127.0.0.1:" + args[0] + ", storing in " + args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        String answer;
        int status = 400;
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            answer = "Expected a multipart/form-data POST";
        } else {
            answer = store(readAll(exchange.getRequestBody()), ("\r\n--" + type.substring(at + 9)).getBytes("ISO-8859-1"));
            if (answer.startsWith("Stored")) {
                status = 200;
            }
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // splits the body at each delimiter; stores the file part and its label
    private String store(byte[] body, byte[] delimiter) throws IOException {
        String fileName = null;
        byte[] file = null;
        String label = "";
        // a leading CRLF lets the first delimiter match like the others
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2; // past the delimiter's CRLF
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes("ISO-8859-1"), partStart);
            if (headersEnd < 0 || headersEnd > end) {
                break;
            }
            String headers = new String(data, partStart, headersEnd - partStart, "ISO-8859-1");
            int contentStart = headersEnd + 4;
            if (headers.indexOf("name=\"uploadedfile\"") >= 0) {
                fileName = new File(field(headers, "filename")).getName();
                file = new byte[end - contentStart];
                System.arraycopy(data, contentStart, file, 0, file.length);
            } else if (headers.indexOf("name=\"label\"") >= 0) {
                label = new String(data, contentStart, end - contentStart, "UTF-8");
            }
            start = end;
        }
        if (file == null || fileName.length() == 0) {
            return "No uploadedfile part";
        }
        FileOutputStream out = new FileOutputStream(new File(folder, fileName));
        out.write(file);
        out.close();
        FileOutputStream labels = new FileOutputStream(new File(folder, "labels.txt"), true);
        labels.write((fileName + " " + label + "\n").getBytes("UTF-8"));
        labels.close();
        return "Stored " + fileName;
    }

    private static String field(String headers, String name) {
        int at = headers.indexOf(name + "=\"");
        if (at < 0) {
            return "";
        }
        at += name.length() + 2;
        return headers.substring(at, headers.indexOf('"', at));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int k = 0;
            while (k < pattern.length && data[i + k] == pattern[k]) {
                k++;
            }
            if (k == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
