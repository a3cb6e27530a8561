// Stand-in for the web image host at http://imagehost.example/: a loopback server that takes the
// multipart image posts of api/v1/image/create and keeps each picture with its name.
package example.imagehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImageHost {

    public static class Image {
        public final String name;
        public final byte[] data;

        Image(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private final HttpServer mServer;
    private final List<Image> mImages = Collections.synchronizedList(new ArrayList<Image>());

    /**
     * Starts on a free loopback port and points this JVM's HTTP proxy at it, so the app's requests
     * to the host's URL arrive here.
     */
    public static ImageHost start() throws IOException {
        ImageHost host = new ImageHost();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.mServer.getAddress().getPort()));
        return host;
    }

    private ImageHost() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/v1/image/create", this::create);
        mServer.start();
    }

    public List<Image> images() {
        return new ArrayList<Image>(mImages);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void create(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        String name = null;
        byte[] image = null;
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if ("POST".equals(exchange.getRequestMethod()) && boundaryAt >= 0) {
            byte[] delimiter = ("--" + contentType.substring(boundaryAt + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int next = indexOf(body, delimiter, start + delimiter.length);
                if (next < 0) {
                    break;
                }
                String part = new String(body, start + delimiter.length, next - start - delimiter.length, StandardCharsets.ISO_8859_1);
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd >= 0) {
                    String headers = part.substring(0, headersEnd);
                    // The part's content runs up to the CRLF before the next delimiter
                    byte[] content = Arrays.copyOfRange(body, start + delimiter.length + headersEnd + 4, next - 2);
                    if (headers.contains("name=\"image\"")) {
                        image = content;
                    } else if (headers.contains("name=\"name\"")) {
                        name = new String(content, StandardCharsets.UTF_8);
                    }
                }
                start = next;
            }
        }
        int code = 400;
        if (image != null && image.length > 0) {
            mImages.add(new Image(name, image));
            code = 200;
        }
        byte[] answer = (code == 200 ? "{\"success\":true}" : "{\"success\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
