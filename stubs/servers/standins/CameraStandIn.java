/*
 * Stand-in for the Wi-Fi target camera, a device that is not rebuilt here. An HTTP server on
 * 127.0.0.1 that answers GET on the camera's three snapshot paths with image/jpeg, serving the
 * JPEG files of a folder one after another (each request the next frame, like a camera that keeps
 * shooting), and 404 elsewhere.
 *
 *   java stubs/servers/standins/CameraStandIn.java PORT FOLDER
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class CameraStandIn {
    static final List<String> SNAPSHOT_PATHS = Arrays.asList("/cgi-bin/snapshot.cgi", "/snapshot.cgi", "/cgi-bin/CGIProxy.fcgi");
    private final HttpServer server;
    private final File folder;
    private int next = 0;

    private CameraStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts serving the folder's JPEG files; port 0 takes a free port. */
    public static CameraStandIn start(int port, File folder) throws IOException {
        return new CameraStandIn(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized File nextFrame() {
        File[] frames = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
        if (frames == null || frames.length == 0) return null;
        Arrays.sort(frames);
        return frames[next++ % frames.length];
    }

    private void answer(HttpExchange exchange) throws IOException {
        File frame = "GET".equals(exchange.getRequestMethod())
                && SNAPSHOT_PATHS.contains(exchange.getRequestURI().getPath()) ? nextFrame() : null;
        if (frame == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] jpeg = Files.readAllBytes(frame.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, jpeg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jpeg);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        CameraStandIn camera = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Camera stand-in on 127.0.0.1:" + camera.port() + " serving " + args[1]);
    }
}
