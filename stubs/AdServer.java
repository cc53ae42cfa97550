/*
 * Stand-in for the ad server (not the real one): a plain local HTTP server for trying the app here.
 * Run with `java stubs/AdServer.java PORT` (JDK only). It prints every request and answers
 *   GET /ad?appId=..&siteId=..&positionname=..&...  a small HTML ad made from the parameters, or a page
 *                                                    holding the empty pixel when appId or siteId is missing;
 *   any other GET (count and click tracking)         200 OK;
 *   POST multipart/form-data (camera upload)         stores the file in target/uploads, answers name and size.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdServer {
    /** The same text as ADvantage.ADSERVER_EMPTY_PIXEL. */
    static final String EMPTY_PIXEL = "adserver_empty_pixel.gif";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("ad server stand-in on http://localhost:" + port + "/ad");
    }

    static void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        String answer;
        if (ex.getRequestMethod().equals("POST")) {
            answer = upload(ex);
        } else if (ex.getRequestURI().getPath().equals("/ad")) {
            answer = ad(params(query));
        } else {
            answer = "OK";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.startsWith("<html>") ? "text/html; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Map<String, String> params(String query) {
        Map<String, String> p = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    static String ad(Map<String, String> p) {
        if (p.getOrDefault("appId", "").isEmpty() || p.getOrDefault("siteId", "").isEmpty()) {
            return "<html><body><img src=\"/" + EMPTY_PIXEL + "\" width=\"1\" height=\"1\"></body></html>";
        }
        StringBuilder html = new StringBuilder("<html><body style=\"background:#FFD700\"><a href=\"/click\"><b>Ad</b>");
        for (Map.Entry<String, String> e : p.entrySet()) {
            html.append(' ').append(escape(e.getKey())).append('=').append(escape(e.getValue()));
        }
        return html.append("</a></body></html>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One file part of a multipart/form-data body. */
    static String upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] data = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return "no multipart body";
        byte[] end = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n");
        if (name < 0 || start < 0) return "no file part";
        String fileName = Path.of(text.substring(name + 10, text.indexOf('"', name + 10))).getFileName().toString();
        int stop = indexOf(data, end, start + 4);
        byte[] file = Arrays.copyOfRange(data, start + 4, stop < 0 ? data.length : stop);
        Path dir = Files.createDirectories(Path.of("target", "uploads"));
        Files.write(dir.resolve(fileName), file);
        System.out.println("stored " + dir.resolve(fileName) + " (" + file.length + " bytes)");
        return fileName + " " + file.length;
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) return i;
        }
        return -1;
    }
}
