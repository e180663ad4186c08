package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the car site's servers, which can't be had here: one HTTP server on 127.0.0.1 that answers every
 * interface the app names in assets/config.json, computing each answer from its data folder and from what was
 * posted to it. The interfaces live in the *Stub classes beside it; run it with: StubServer dataDir [port].
 */
public class StubServer {
    public interface Handler {
        void handle(Request request) throws Exception;
    }

    public final File data;
    private final HttpServer http;

    private StubServer(File data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        handle("/img/", new Handler() {
            public void handle(Request r) throws Exception {
                r.send(200, "image/png", image(r.path));
            }
        });
        NewsStub.register(this);
        CommentStub.register(this);
        BbsStub.register(this);
        ProductStub.register(this);
        GalleryStub.register(this);
        MoreStub.register(this);
        http.start();
    }

    public static StubServer start(File data, int port) throws IOException {
        return new StubServer(data, port);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println(s.base());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** A path of the data or a full URL: paths are made into URLs of this server. */
    public String url(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? path : base() + path;
    }

    public void stop() {
        http.stop(0);
    }

    public String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    public JSONObject readJson(String name) throws Exception {
        return new JSONObject(readText(name));
    }

    /** Registers a handler for every path under prefix; the request's path is what follows the prefix. */
    public void handle(final String prefix, final Handler handler) {
        http.createContext(prefix, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Request r = new Request(exchange, exchange.getRequestURI().getPath().substring(prefix.length()));
                try {
                    handler.handle(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    r.send(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** A PNG whose colour is computed from its name. */
    static byte[] image(String name) throws IOException {
        BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(name.hashCode() & 0xffffff);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static class Request {
        public final HttpExchange exchange;
        /** the path after the handler's prefix */
        public final String path;
        public final Map<String, String> query;
        private byte[] body;

        Request(HttpExchange exchange, String path) {
            this.exchange = exchange;
            this.path = path;
            this.query = parse(exchange.getRequestURI().getRawQuery());
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public String param(String name, String def) {
            String v = query.get(name);
            return v == null ? def : v;
        }

        public int intParam(String name, int def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        /** the fields of a urlencoded form */
        public Map<String, String> form() throws IOException {
            return parse(new String(body(), StandardCharsets.UTF_8));
        }

        public String cookie(String name) {
            String header = exchange.getRequestHeaders().getFirst("Cookie");
            if (header != null) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        public void send(int code, String type, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        public void json(Object json) throws IOException {
            send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void html(String html) throws IOException {
            send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public void notFound() throws IOException {
            send(404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
        }

        static Map<String, String> parse(String raw) {
            Map<String, String> map = new HashMap<String, String>();
            if (raw == null || raw.isEmpty()) {
                return map;
            }
            for (String part : raw.split("&")) {
                String[] kv = part.split("=", 2);
                try {
                    map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return map;
        }
    }

    /** the items of an array of the data, as a list of objects */
    public static JSONObject[] items(JSONArray array) throws Exception {
        JSONObject[] out = new JSONObject[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.getJSONObject(i);
        }
        return out;
    }
}
