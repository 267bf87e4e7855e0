/*
 * Stands in for the maker's update server (settings "updateurl"): every request gets the newest
 * version given at start, as the JSON that VersionChecker reads, with a download address on this
 * server. Run: java stubs.UpdateServer port versionCode versionName [notes]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    public static HttpServer start(int port, int versionCode, String versionName, String notes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String download = "http://127.0.0.1:" + server.getAddress().getPort() + "/winpim-" + versionName + ".apk";
            byte[] body = ("{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName)
                    + ",\"notes\":" + quote(notes) + ",\"url\":" + quote(download) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : "");
    }
}
