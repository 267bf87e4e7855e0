/*
 * Stands in for the business-card OCR service that ContactActivity posts a card picture to
 * (settings "ocrurl"). It checks the request's sign (upper-case MD5 of the parameters before it
 * plus "&app_key=" and the key), reads the card's text with the tesseract command and answers each
 * "Label: value" line as an item named as ContactActivity knows them; a bad sign or an unreadable
 * picture gets a nonzero "ret". Run: java stubs.OcrServer port appKey
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

public class OcrServer {
    static final Map<String, String> ITEMS = Map.of("name", "姓名", "mobile", "手机", "phone", "电话", "email", "邮箱",
            "company", "公司", "web", "网址", "title", "职位", "address", "地址");

    public static HttpServer start(int port, String appKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fcgi-bin/ocr/ocr_bcocr", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            int at = body.lastIndexOf("&sign=");
            String answer;
            if (at < 0 || !md5(body.substring(0, at) + "&app_key=" + appKey).equals(body.substring(at + 6))) {
                answer = "{\"ret\":16389,\"msg\":\"sign invalid\"}";
            } else {
                answer = recognize(param(body.substring(0, at), "image"));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String recognize(String image) throws IOException {
        File picture = File.createTempFile("card", ".png");
        try {
            Files.write(picture.toPath(), Base64.getMimeDecoder().decode(image));
            Process tesseract = new ProcessBuilder("tesseract", picture.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder items = new StringBuilder();
            for (String line : text.split("\n")) {
                int colon = line.indexOf(':');
                String item = colon < 0 ? null : ITEMS.get(line.substring(0, colon).trim().toLowerCase());
                if (item == null) continue;
                items.append(items.length() > 0 ? "," : "").append("{\"item\":").append(UpdateServer.quote(item))
                        .append(",\"itemstring\":").append(UpdateServer.quote(line.substring(colon + 1).trim())).append("}");
            }
            if (tesseract.waitFor() != 0 || items.length() == 0) return "{\"ret\":16396,\"msg\":\"no card text\"}";
            return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"item_list\":[" + items + "]}}";
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            picture.delete();
        }
    }

    static String param(String form, String name) {
        for (String pair : form.split("&"))
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }
}
