package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the game's usage statistics server (stats.example), which cannot be had here. It
 * accepts GET /proximity/os?m=RECORD, decodes each record the way GameStat.encode made it
 * (Base64, AES/ECB without padding under GameStat's key, '{' padding, KOI8-R text, JSON), keeps
 * it and prints it. The app reaches it through the JVM's http.proxyHost and http.proxyPort.
 */
public class StatsServer {
    private static final String KEY = "YOUR_16BYTE_KEY!";

    private final HttpServer http;
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    private StatsServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/proximity/os", exchange -> {
            int code = 200;
            try {
                String query = exchange.getRequestURI().getRawQuery();
                String record = decode(URLDecoder.decode(query.substring(query.indexOf("m=") + 2), "UTF-8"));
                records.add(record);
                System.out.println("stats: " + record);
            } catch (Exception e) {
                code = 400;
            }
            exchange.sendResponseHeaders(code, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes());
            }
        });
        http.start();
    }

    public static StatsServer start(int port) throws IOException {
        return new StatsServer(port);
    }

    static String decode(String message) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes("KOI8-R"), "AES"));
        String json = new String(cipher.doFinal(Base64.getDecoder().decode(message)), "KOI8-R");
        int end = json.length();
        while (end > 0 && json.charAt(end - 1) == '{')
            end--;
        return json.substring(0, end);
    }

    /** The JSON of every record received, oldest first. */
    public List<String> records() {
        synchronized (records) {
            return new ArrayList<String>(records);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
