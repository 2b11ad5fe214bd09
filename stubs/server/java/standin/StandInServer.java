// Stand-in for the servers the app talks to that can't be had here: the app's own backend
// (data/ApiRequest, data/ApiDataExchange; see Backend), VK's API, sign-in and site (reached through
// the VK SDK stand-in; see VkWorld) and the image hosts behind avatar, photo and ad URLs.
// One JDK HttpServer on 127.0.0.1 at a free port, its state in memory, seeded from stubs/server/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes: /api/... the backend, /vk/... VK (oauth/login, method/{name}, site/act), /img/{name}.png
 * placeholder images. Requests are served one at a time against the shared state.
 */
public class StandInServer {

    /** Seed data, relative to the project root (the working directory of tests and runs). */
    private static final File DATA = new File("stubs/server/data");

    public final Backend backend;
    public final VkWorld vk;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mUrl;
    private final Map<String, byte[]> mImages = new HashMap<>();
    private volatile boolean mFailing;

    private StandInServer() throws IOException, JSONException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        backend = new Backend(read("backend.json"), read("settings.json"));
        vk = new VkWorld(read("vk_world.json"));

        mServer.createContext("/api/", ex -> {
            if (mFailing) {
                send(ex, 500, "{\"fail\":true,\"err\":\"stand-in failure\"}");
                return;
            }
            // ApiRequest joins base and path as plain strings, so "//" can occur (the GCM path).
            String path = ex.getRequestURI().getPath().substring("/api/".length()).replaceAll("/+", "/").replaceFirst("^/", "");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer;
            try {
                synchronized (this) {
                    answer = backend.handle(ex.getRequestMethod(), path, body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "{\"fail\":true,\"err\":" + JSONObject.quote(String.valueOf(e)) + "}");
                return;
            }
            send(ex, answer == null ? 404 : 200, answer == null ? "{\"fail\":true,\"err\":\"not found\"}" : answer.toString());
        });
        mServer.createContext("/vk/", ex -> {
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath().substring("/vk/".length());
            JSONObject answer;
            try {
                synchronized (this) {
                    answer = vk.handle(path, params);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "{\"error\":{\"error_code\":10,\"error_msg\":\"Internal server error\"}}");
                return;
            }
            // Here an unknown account is answered with HTTP 401. VK's API itself reports errors
            // such as code 5 in the JSON body of an HTTP 200 reply.
            send(ex, answer == null ? 401 : 200, answer == null
                    ? "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed: unknown account\"}}" : answer.toString());
        });
        // Every name gets a 200 with a made-up one-colour PNG. A real image host serves the stored
        // picture and fails for a name it doesn't have.
        mServer.createContext("/img/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/img/".length()).replaceFirst("\\.png$", "");
            byte[] png;
            synchronized (mImages) {
                png = mImages.computeIfAbsent(name, StandInServer::png);
            }
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(png);
            }
        });
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
    }

    /** Binds 127.0.0.1 at a free port, loads the seed and starts serving. */
    public static StandInServer start() {
        try {
            StandInServer server = new StandInServer();
            server.mServer.start();
            return server;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    /** The base URL, e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String url() {
        return mUrl;
    }

    /** Sets api.url, vk.api.url and (unless already set) vk.account for the app and the VK SDK stand-in. */
    public void pointAppHere() {
        System.setProperty("api.url", mUrl + "/api/");
        System.setProperty("vk.api.url", mUrl + "/vk");
        if (System.getProperty("vk.account") == null) {
            System.setProperty("vk.account", vk.defaultAccount);
        }
    }

    /** While true every backend request is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** A seed file with every "{base}" replaced by this server's URL. */
    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8).replace("{base}", mUrl);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A 100x100 PNG of one colour taken from the name's hash. */
    private static byte[] png(String name) {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
