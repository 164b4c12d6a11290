/*
 * Stand-in for the app's web server, for this machine only (not the real server): it answers the
 * message check that TestDefiJob and TestDefi make, and serves the files that the page's sound and
 * podcast downloads ask for.
 *
 *   java stubs/WebServer.java PORT MESSAGES FOLDER
 *
 * GET /fr/TOOL_checkNotif.asp?idUser=ID#ID... (URL-encoded) answers the message of the first id that
 * has one in MESSAGES, a file of "id=message" lines, else "-1". Any other path serves that file from
 * FOLDER, or 404. It listens on 127.0.0.1; PORT 0 takes a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebServer
{
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Path messages, folder;
    /** The ids of the last message check, as received. */
    public volatile String lastIdUser;

    public WebServer(int port, Path messages, Path folder) throws IOException {
        this.messages = messages;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    /** The address the app's "Wiloki_server" setting takes. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (path.equals("/fr/TOOL_checkNotif.asp")) {
            String ids = "";
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&"))
                if (pair.startsWith("idUser=")) ids = URLDecoder.decode(pair.substring(7), "UTF-8");
            lastIdUser = ids;
            body = message(ids).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = folder.resolve(path.substring(1));
            if (Files.isRegularFile(file)) body = Files.readAllBytes(file);
            else {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String message(String ids) throws IOException {
        for (String id : ids.split("#"))
            for (String line : Files.readAllLines(messages, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).trim().equals(id)) return line.substring(eq + 1);
            }
        return "-1";
    }

    public static void main(String[] args) throws IOException {
        WebServer s = new WebServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Listening on " + s.address());
    }
}
