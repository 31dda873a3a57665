// Stand-in for the app's own API server (which can't be had here), for local runs and tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's own API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the URLs the app's network clients build (they reach it through the
 * "myugra.server" system property) from the sample data in stubs/stubserver/data.
 *
 * <p>Routes live in {@link Routes} classes, each added by one line in {@link #start(int)}. A routes
 * class registers handlers with {@link #get}, {@link #post} or {@link #route}; patterns are paths
 * whose segments may be "{name}" (one segment) or, last, "{name*}" (the rest of the path). The
 * first registered match wins. Data files may hold "{{SERVER}}" (replaced by {@link #url()}) and
 * "{{DAY}}", "{{DAY+n}}", "{{DAY-n}}" (today's date moved by n days, as yyyy-MM-dd).
 */
public final class StubServer {

    /** Relative to the project root, the working directory of tests and of the start command. */
    public static final String DATA_DIR = "stubs/stubserver/data";

    public static final int DEFAULT_PORT = 8181;

    /** Answers one matched request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** A group of routes, added to the server by one line in {@link #start(int)}. */
    public interface Routes {
        void register(StubServer server);
    }

    private static final Pattern DAY_PLACEHOLDER = Pattern.compile("\\{\\{DAY([+-]\\d+)?\\}\\}");

    private static volatile boolean sVerbose;

    private final HttpServer mHttpServer;
    private final ExecutorService mExecutor;
    private final Path mDataDir = Paths.get(DATA_DIR);
    private final List<Route> mRoutes = Collections.synchronizedList(new ArrayList<Route>());
    private final List<Routes> mRoutesObjects = new ArrayList<>();

    private StubServer(int port) throws IOException {
        mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mHttpServer.setExecutor(mExecutor);
        mHttpServer.createContext("/", this::dispatch);
    }

    /**
     * Starts a server on the given port (0 = any free port) with every routes class registered.
     */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.files("/files", server.mDataDir.resolve("files"));
            // Routes classes: one line each.
            server.add(new CatalogRoutes());
            server.add(new UserRoutes());
            server.mHttpServer.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        sVerbose = true;
        StubServer server = start(port);
        System.out.println(server.url());
        System.out.flush();
    }

    /** Whether requests are logged (the main method's server); routes may log there too. */
    static boolean isVerbose() {
        return sVerbose;
    }

    /** e.g. http://127.0.0.1:8181, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + mHttpServer.getAddress().getPort();
    }

    public void stop() {
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    public void add(Routes routes) {
        synchronized (mRoutesObjects) {
            mRoutesObjects.add(routes);
        }
        routes.register(this);
    }

    /** The registered routes object of the given class, for routes classes that share data. */
    public <T extends Routes> T routes(Class<T> type) {
        synchronized (mRoutesObjects) {
            for (Routes routes : mRoutesObjects) {
                if (type.isInstance(routes)) {
                    return type.cast(routes);
                }
            }
        }
        return null;
    }

    public void get(String pattern, Handler handler) {
        route("GET", pattern, handler);
    }

    public void post(String pattern, Handler handler) {
        route("POST", pattern, handler);
    }

    /** method null matches any method. */
    public void route(String method, String pattern, Handler handler) {
        mRoutes.add(new Route(method, pattern, handler));
    }

    /** Serves the files under dir at prefix/relative/path. */
    public void files(String prefix, Path dir) {
        final Path root = dir.toAbsolutePath().normalize();
        get(prefix + "/{path*}", request -> {
            Path file = root.resolve(request.pathParam("path")).normalize();
            return file.startsWith(root) ? Response.file(file) : Response.status(404, "Not found");
        });
    }

    public Path dataDir() {
        return mDataDir;
    }

    /** Reads a data file as text, with its placeholders replaced. */
    public String readDataText(String fileName) {
        try {
            return expand(new String(Files.readAllBytes(mDataDir.resolve(fileName)),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads and parses a JSON data file, with its placeholders replaced. */
    public Object readData(String fileName) {
        return Json.parse(readDataText(fileName));
    }

    public String expand(String text) {
        text = text.replace("{{SERVER}}", url());
        Matcher m = DAY_PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
            m.appendReplacement(sb, LocalDate.now().plusDays(days).toString());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            response = null;
            for (Route route : new ArrayList<>(mRoutes)) {
                Map<String, String> pathParams = route.match(request.method, request.path);
                if (pathParams != null) {
                    request.mPathParams = pathParams;
                    response = route.handler.handle(request);
                    break;
                }
            }
            if (response == null) {
                response = Response.status(404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.status(500, String.valueOf(e));
        }
        if (sVerbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " -> " + response.status);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }

        /** The path parameters when method and path match, or null. */
        Map<String, String> match(String requestMethod, String path) {
            if (method != null && !method.equalsIgnoreCase(requestMethod)) {
                return null;
            }
            String[] parts = split(path);
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String seg = segments[i];
                boolean isParam = seg.startsWith("{") && seg.endsWith("}");
                if (isParam && seg.endsWith("*}") && i == segments.length - 1) {
                    if (parts.length <= i) {
                        return null;
                    }
                    String[] rest = new String[parts.length - i];
                    System.arraycopy(parts, i, rest, 0, rest.length);
                    params.put(seg.substring(1, seg.length() - 2), String.join("/", rest));
                    return params;
                }
                if (i >= parts.length) {
                    return null;
                }
                if (isParam) {
                    params.put(seg.substring(1, seg.length() - 1), parts[i]);
                } else if (!seg.equals(parts[i])) {
                    return null;
                }
            }
            return parts.length == segments.length ? params : null;
        }

        private static String[] split(String path) {
            List<String> result = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
            return result.toArray(new String[0]);
        }
    }

    /** An uploaded file of a multipart/form-data body. */
    public static final class Upload {
        public final String fieldName;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Upload(String fieldName, String fileName, String contentType, byte[] data) {
            this.fieldName = fieldName;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /**
     * One request. Query string, url-encoded and multipart text fields are merged into one
     * parameter view (query first); multipart files are kept apart.
     */
    public static final class Request {
        public final String method;
        /** Decoded path, e.g. /api/v1/cards/abc. */
        public final String path;
        private final Map<String, List<String>> mHeaders;
        private final byte[] mBody;
        private final Map<String, List<String>> mParams = new LinkedHashMap<>();
        private final Map<String, List<Upload>> mFiles = new LinkedHashMap<>();
        private Map<String, String> mPathParams = Collections.emptyMap();

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            path = uri.getPath();
            mHeaders = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                mBody = in.readAllBytes();
            }
            parseUrlEncoded(uri.getRawQuery());
            String contentType = header("Content-Type");
            if (contentType != null) {
                String lower = contentType.toLowerCase(Locale.US);
                if (lower.startsWith("application/x-www-form-urlencoded")) {
                    parseUrlEncoded(new String(mBody, StandardCharsets.UTF_8));
                } else if (lower.startsWith("multipart/form-data")) {
                    parseMultipart(contentType);
                }
            }
        }

        public String pathParam(String name) {
            return mPathParams.get(name);
        }

        /** The first value of the parameter, or null. */
        public String param(String name) {
            List<String> values = mParams.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public List<String> params(String name) {
            List<String> values = mParams.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        public Map<String, List<String>> params() {
            return mParams;
        }

        /** The first file uploaded under the field name, or null. */
        public Upload file(String name) {
            List<Upload> files = mFiles.get(name);
            return files == null || files.isEmpty() ? null : files.get(0);
        }

        public Map<String, List<Upload>> files() {
            return mFiles;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : mHeaders.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public byte[] body() {
            return mBody;
        }

        private void addParam(String name, String value) {
            mParams.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }

        private void parseUrlEncoded(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                addParam(decode(name), decode(value));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                return s;
            }
        }

        private void parseMultipart(String contentType) {
            String boundary = headerParam(contentType, "boundary");
            if (boundary == null) {
                return;
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(mBody, delimiter, 0);
            while (pos >= 0) {
                int partStart = pos + delimiter.length;
                // "--" after the delimiter closes the body
                if (partStart + 1 < mBody.length && mBody[partStart] == '-' && mBody[partStart + 1] == '-') {
                    break;
                }
                partStart = skipLineEnd(partStart);
                int next = indexOf(mBody, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int partEnd = next;
                // the line break before the next delimiter belongs to it
                if (partEnd >= 2 && mBody[partEnd - 2] == '\r' && mBody[partEnd - 1] == '\n') {
                    partEnd -= 2;
                } else if (partEnd >= 1 && mBody[partEnd - 1] == '\n') {
                    partEnd -= 1;
                }
                parsePart(partStart, partEnd);
                pos = next;
            }
        }

        private void parsePart(int start, int end) {
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headersEnd = indexOf(mBody, crlf2, start);
            int dataStart;
            if (headersEnd < 0 || headersEnd > end) {
                headersEnd = indexOf(mBody, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd < 0 || headersEnd > end) {
                    return;
                }
                dataStart = headersEnd + 2;
            } else {
                dataStart = headersEnd + 4;
            }
            String headers = new String(mBody, start, headersEnd - start, StandardCharsets.UTF_8);
            String disposition = null;
            String partType = null;
            for (String line : headers.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) {
                    disposition = value;
                } else if (name.equalsIgnoreCase("Content-Type")) {
                    partType = value;
                }
            }
            if (disposition == null) {
                return;
            }
            String fieldName = headerParam(disposition, "name");
            String fileName = headerParam(disposition, "filename");
            byte[] data = new byte[Math.max(0, end - dataStart)];
            System.arraycopy(mBody, dataStart, data, 0, data.length);
            if (fileName != null) {
                mFiles.computeIfAbsent(fieldName, k -> new ArrayList<Upload>())
                        .add(new Upload(fieldName, fileName, partType, data));
            } else if (fieldName != null) {
                addParam(fieldName, new String(data, StandardCharsets.UTF_8));
            }
        }

        private int skipLineEnd(int pos) {
            if (pos < mBody.length && mBody[pos] == '\r') {
                pos++;
            }
            if (pos < mBody.length && mBody[pos] == '\n') {
                pos++;
            }
            return pos;
        }

        /** A parameter of a header value such as: form-data; name="a"; filename="b". */
        private static String headerParam(String headerValue, String name) {
            for (String part : headerValue.split(";")) {
                String p = part.trim();
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                    String value = p.substring(eq + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** 200 with the value written as JSON (maps, lists, strings, numbers, booleans). */
        public static Response json(Object value) {
            return new Response(200, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        /** 200 with the server-code envelope {"code": serverCode} (see entities/ServerCodes). */
        public static Response code(int serverCode) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", serverCode);
            return json(body);
        }

        /** A plain-text answer with an HTTP status; the app's clients read any non-2xx as no network. */
        public static Response status(int httpStatus, String text) {
            return new Response(httpStatus, "text/plain; charset=utf-8",
                    text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response bytes(String contentType, byte[] data) {
            return new Response(200, contentType, data);
        }

        public static Response file(Path file) throws IOException {
            if (!Files.isRegularFile(file)) {
                return status(404, "Not found");
            }
            return bytes(contentTypeOf(file.getFileName().toString()), Files.readAllBytes(file));
        }

        static String contentTypeOf(String name) {
            String lower = name.toLowerCase(Locale.US);
            if (lower.endsWith(".png")) {
                return "image/png";
            } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                return "image/jpeg";
            } else if (lower.endsWith(".wav")) {
                return "audio/wav";
            } else if (lower.endsWith(".mp3")) {
                return "audio/mpeg";
            } else if (lower.endsWith(".json")) {
                return "application/json; charset=utf-8";
            } else if (lower.endsWith(".html")) {
                return "text/html; charset=utf-8";
            }
            return "application/octet-stream";
        }
    }
}
