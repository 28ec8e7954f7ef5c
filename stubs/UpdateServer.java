/*
 * Stand-in for the update server, on the JDK's own HTTP server. It serves the builds in
 * DIR/<model>/*.zip: POST /api/v1/build/get_incremental with the service's JSON answers the newest
 * zip for the request's model (404 when it has none), and GET on a download_url serves the file.
 * Start: java stubs/UpdateServer.java DIR PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer
{
    private static final Pattern MODEL = Pattern.compile("\"model\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
    }

    public static HttpServer start(File dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/v1/build/get_incremental", ex -> offer(dir, ex));
        server.createContext("/", ex -> {
            File file = new File(dir, ex.getRequestURI().getPath());
            send(ex, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        server.start();
        return server;
    }

    private static void offer(File dir, HttpExchange ex) throws IOException {
        Matcher m = MODEL.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        File[] zips = m.find() ? new File(dir, m.group(1)).listFiles((d, name) -> name.endsWith(".zip")) : null;
        File newest = null;
        for (File zip : zips == null ? new File[0] : zips) {
            if (newest == null || zip.lastModified() > newest.lastModified()) {
                newest = zip;
            }
        }
        if (newest == null) {
            send(ex, null);
            return;
        }
        byte[] data = Files.readAllBytes(newest.toPath());
        String md5;
        try {
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + m.group(1) + "/" + newest.getName();
        send(ex, String.format("{\"filename\":\"%s\",\"download_url\":\"%s\",\"md5sum\":\"%s\",\"date_created_unix\":%d}",
                newest.getName(), url, md5, newest.lastModified() / 1000).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers 200 with the body, or 404 where there is none. */
    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
