/*
 * Stand-in for the update server (update.example:8080 … update5.example:8080, all one address in
 * stubs/hosts) that client/UpdateClient reads: a plain HTTP file server for the folder
 * stubs/update, URL path /update/<rest> -> stubs/update/<rest>, each file with its length
 * (Content-Length), 404 for anything else.
 */
package stubs;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    public static final String TAG = "UpdateServer";

    public static final String HOST = "update.example";
    public static final int PORT = 8080;
    public static final String PREFIX = "/update/";
    /** The served folder, relative to the working directory (the project root). */
    public static final File ROOT = new File("stubs/update");

    private static HttpServer mServer;

    public static synchronized void start() {
        if (mServer != null) {
            return;
        }
        try {
            InetAddress addr = AccountServer.loopbackAddress(HOST);
            HttpServer server = HttpServer.create(new InetSocketAddress(addr, PORT), 16);
            server.createContext(PREFIX, UpdateServer::handle);
            server.start();
            mServer = server;
            Log.d(TAG, "serving " + ROOT.getAbsolutePath() + " on " + addr + ":" + PORT);
        } catch (IOException e) {
            throw new IllegalStateException("update server: " + e, e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File f = new File(ROOT, path.substring(PREFIX.length()));
        Log.d(TAG, ex.getRequestMethod() + " " + path + " -> " + f.getPath());
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
