/*
 * Stand-in for the company server that the app talks to: smartconfig, lastmodify, the update check
 * with its packages and the web package rebuild, the OAuth token and SSO, media upload, read receipts,
 * OTP seed upload, the login and tab pages, and downloads of the files received (/files/). It serves
 * the files of this folder (config.json, web/, w3src/, packages/) and keeps what it receives in a work
 * folder.
 *
 *   java -cp target/classes companyserver.CompanyServer <port> [folder]
 *
 * [folder] is the work folder (default target/companyserver-work): uploads go to folder/files, read
 * receipts to folder/inforead.log, OTP seeds to folder/sn-seeds.properties, packages live in
 * folder/packages (copied from this folder's packages/ when it is missing). A config.json, web/ or
 * w3src/ inside the folder is used instead of this folder's own.
 */
package companyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompanyServer {
    /** Where the data files are found when the work folder has none: run from the project root. */
    public static final File DATA_DIR = new File("stubs/companyserver");
    private static final Pattern APP_PACKAGE = Pattern.compile("app-(\\d+)\\.apk");
    private static final Pattern W3_PACKAGE = Pattern.compile("w3-(\\d+(?:\\.\\d+)?)\\.zip");
    private static final String PACKAGES_URL = "/mobile/apk/packages/";

    /** One file received by /MediaUploadServlet. */
    public static final class Upload {
        public final String type, mediaId, fileName;
        public final File file;

        Upload(String type, String mediaId, String fileName, File file) {
            this.type = type;
            this.mediaId = mediaId;
            this.fileName = fileName;
            this.file = file;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File work;
    private final File packages;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<String[]> infoReads = new CopyOnWriteArrayList<>();
    private final List<String[]> downloads = new CopyOnWriteArrayList<>();
    private final Map<String, String> snSeeds = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/classes companyserver.CompanyServer <port> [folder]");
            System.exit(2);
        }
        File folder = new File(args.length > 1 ? args[1] : "target/companyserver-work");
        CompanyServer server = start(Integer.parseInt(args[0]), folder);
        System.out.println("company server stand-in: http://localhost:" + server.port() + "  work folder "
                + folder.getAbsolutePath());
    }

    /** Starts on the port (0: a free one), on all interfaces, with the given work folder. */
    public static CompanyServer start(int port, File folder) throws IOException {
        return new CompanyServer(port, folder);
    }

    private CompanyServer(int port, File folder) throws IOException {
        this.work = folder;
        if (!data("config.json").isFile()) {
            throw new IOException("no config.json in " + folder + " or " + DATA_DIR.getAbsolutePath()
                    + " (run from the project root)");
        }
        packages = new File(folder, "packages");
        if (!packages.isDirectory()) {
            packages.mkdirs();
            File[] defaults = new File(DATA_DIR, "packages").listFiles();
            for (File file : defaults == null ? new File[0] : defaults) {
                Files.copy(file.toPath(), new File(packages, file.getName()).toPath());
            }
        }
        if (newestPackage(W3_PACKAGE) == null) {
            buildWar();
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public List<Upload> uploads() {
        return Collections.unmodifiableList(uploads);
    }

    /** Each record is {account, recordId}. */
    public List<String[]> infoReads() {
        return Collections.unmodifiableList(infoReads);
    }

    /** Each record is {path, Cookie header} of a request for a file under /files/. */
    public List<String[]> downloads() {
        return Collections.unmodifiableList(downloads);
    }

    /** The latest seed received for each sn. */
    public Map<String, String> snSeeds() {
        return Collections.unmodifiableMap(snSeeds);
    }

    private File data(String name) {
        File own = new File(work, name);
        return own.exists() ? own : new File(DATA_DIR, name);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, Object> config = config();
            Map<?, ?> args = (Map<?, ?>) config.get("args");
            if (path.equals("/mobile/apk/smartconfig")) {
                smartconfig(ex, config);
            } else if (path.equals("/mobile/apk/lastmodify")) {
                send(ex, 200, "text/plain", String.valueOf(Math.max(newest(data("web")), newest(data("w3src")))));
            } else if (path.equals(args.get("checkUpdate_url"))) {
                checkUpdate(ex);
            } else if (path.equals("/mobile/apk/buildwar")) {
                String version = buildWar();
                json(ex, 200, map("result", "success", "version", version,
                        "url", PACKAGES_URL + "w3-" + version + ".zip"));
            } else if (path.equals("/bpm/rest/oauth/direct")) {
                token(ex, params(ex, body), args);
            } else if (path.equals("/bpm/rest/oauth/check_token")) {
                Map<String, String> p = params(ex, body);
                json(ex, 200, validToken(p.get("client_id"), p.get("token"))
                        ? map("code", 0) : map("code", 40002, "message", "invalid token"));
            } else if (path.equals("/bpm/rest/moauth/sso")) {
                sso(ex, params(ex, body));
            } else if (path.equals("/MediaUploadServlet")) {
                upload(ex, body);
            } else if (path.equals("/bpm/inforead")) {
                infoRead(ex, params(ex, body));
            } else if (path.equals("/drarorix/updateSnInfo")) {
                updateSnInfo(ex, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith(PACKAGES_URL)) {
                file(ex, packages, path.substring(PACKAGES_URL.length()));
            } else if (path.startsWith("/files/")) {
                // ?filename=<name> names the download in a Content-Disposition header
                downloads.add(new String[]{path, ex.getRequestHeaders().getFirst("Cookie")});
                String filename = params(ex, body).get("filename");
                if (filename != null) {
                    ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + filename);
                }
                file(ex, new File(work, "files"), path.substring("/files/".length()));
            } else {
                file(ex, data("web"), path);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> config() throws IOException {
        String text = new String(Files.readAllBytes(data("config.json").toPath()), StandardCharsets.UTF_8);
        return (Map<String, Object>) Json.parse(text);
    }

    /**
     * The config file's args, with host, port and ssl set to the address the request came to, and
     * nested values (login, tabs) turned into JSON text, as the app stores each key as a string.
     */
    private void smartconfig(HttpExchange ex, Map<String, Object> config) throws IOException {
        Map<String, Object> args = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) config.get("args")).entrySet()) {
            Object value = entry.getValue();
            args.put((String) entry.getKey(), value instanceof String ? value : Json.write(value));
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + port();
        }
        int colon = host.lastIndexOf(':');
        String name = colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
        // The app reads host 127.0.0.1 as "no server configured"; localhost is the same machine.
        args.put("host", "127.0.0.1".equals(name) ? "localhost" : name);
        args.put("port", colon > host.lastIndexOf(']') ? host.substring(colon + 1) : "80");
        args.put("ssl", "http");
        config.put("args", args);
        json(ex, 200, config);
    }

    private void checkUpdate(HttpExchange ex) throws IOException {
        File app = newestPackage(APP_PACKAGE);
        File w3 = newestPackage(W3_PACKAGE);
        String appVersion = app == null ? "0" : version(APP_PACKAGE, app);
        String w3Version = w3 == null ? "0" : version(W3_PACKAGE, w3);
        Map<String, Object> android = map(
                "app", map("newVersion", appVersion, "version", appVersion,
                        "url", app == null ? "" : PACKAGES_URL + app.getName(),
                        "message", app == null ? "" : "New app version " + appVersion),
                "w3apk", map("version", w3Version, "url", w3 == null ? "" : PACKAGES_URL + w3.getName(),
                        "message", w3 == null ? "" : "New web package " + w3Version));
        json(ex, 200, Collections.singletonList(map("android", android)));
    }

    private File newestPackage(Pattern pattern) {
        File best = null;
        File[] files = packages.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (pattern.matcher(file.getName()).matches() && (best == null
                    || Double.parseDouble(version(pattern, file)) > Double.parseDouble(version(pattern, best)))) {
                best = file;
            }
        }
        return best;
    }

    private static String version(Pattern pattern, File file) {
        Matcher matcher = pattern.matcher(file.getName());
        matcher.matches();
        return matcher.group(1);
    }

    /**
     * Zips w3src/ into packages/w3-<version>.zip. The version goes up by one when the source changed
     * after the newest package; otherwise that package is rebuilt under its own version.
     */
    private synchronized String buildWar() throws IOException {
        File source = data("w3src");
        File last = newestPackage(W3_PACKAGE);
        String version = "1.0";
        if (last != null) {
            version = version(W3_PACKAGE, last);
            if (newest(source) > last.lastModified()) {
                version = ((long) Math.floor(Double.parseDouble(version)) + 1) + ".0";
            }
        }
        File temp = new File(packages, "w3-" + version + ".zip.part");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
            zipFolder(zip, source, "");
        }
        Files.move(temp.toPath(), new File(packages, "w3-" + version + ".zip").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return version;
    }

    private static void zipFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files == null ? new File[0] : files);
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                zipFolder(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** Newest modification time of a file or of anything under a folder. */
    private static long newest(File file) {
        long time = file.lastModified();
        File[] files = file.listFiles();
        for (File child : files == null ? new File[0] : files) {
            time = Math.max(time, newest(child));
        }
        return time;
    }

    private void token(HttpExchange ex, Map<String, String> p, Map<?, ?> args) throws IOException {
        String clientId = p.get("client_id");
        if (!"client_credentials".equals(p.get("grant_type"))) {
            json(ex, 200, map("code", 40003, "message", "unsupported grant_type"));
        } else if (clientId == null || !clientId.equals(args.get("server_appId"))
                || !String.valueOf(p.get("client_secret")).equals(args.get("server_appsecret"))) {
            json(ex, 200, map("code", 40001, "message", "invalid client"));
        } else {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            tokens.put(token.toString(), clientId);
            json(ex, 200, map("code", 0, "data", map("appId", clientId, "accessToken", token.toString())));
        }
    }

    private boolean validToken(String clientId, String token) {
        return token != null && clientId != null && clientId.equals(tokens.get(token));
    }

    private void sso(HttpExchange ex, Map<String, String> p) throws IOException {
        String target = p.get("redirect_url");
        if (!validToken(p.get("appId"), p.get("token")) || target == null || target.isEmpty()) {
            send(ex, 401, "text/html; charset=utf-8",
                    "<html><body><h3>Sign-on refused</h3><p>The app token is missing or not valid.</p></body></html>");
            return;
        }
        ex.getResponseHeaders().set("Location", target);
        ex.sendResponseHeaders(302, -1);
    }

    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        // Any multipart body whose parts name their fields (okhttp's default type is multipart/mixed).
        if (contentType == null || !contentType.startsWith("multipart/")) {
            json(ex, 400, map("result", "failed", "message", "multipart expected"));
            return;
        }
        String appId = ex.getRequestHeaders().getFirst("AppId");
        String token = ex.getRequestHeaders().getFirst("AppToken");
        if (token != null && !validToken(appId, token)) {
            json(ex, 401, map("result", "failed", "message", "invalid token"));
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Part filePart = null;
        for (Part part : multipart(contentType, body)) {
            if (part.fileName != null) {
                filePart = part;
            } else {
                fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
        }
        if (filePart == null) {
            json(ex, 400, map("result", "failed", "message", "no file part"));
            return;
        }
        String name = fields.get("filename");
        name = utf8Name(name == null || name.isEmpty() ? filePart.fileName : name);
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
                .replaceAll("[^\\p{L}\\p{N}._-]", "_");
        String attachId = Long.toHexString(System.currentTimeMillis()) + Integer.toHexString(random.nextInt(0x10000));
        File folder = new File(work, "files");
        folder.mkdirs();
        File file = new File(folder, attachId + "_" + name);
        Files.write(file.toPath(), filePart.data);
        uploads.add(new Upload(fields.get("type"), fields.get("mediaid"), name, file));
        json(ex, 200, map("result", "success", "mediaid", fields.get("mediaid"), "attachid", attachId,
                "imageticket", attachId, "filename", name, "url", "/files/" + file.getName()));
    }

    /** The app sends the name's UTF-8 bytes as ISO-8859-1 chars; this undoes that when it applies. */
    private static String utf8Name(String name) {
        for (char c : name.toCharArray()) {
            if (c > 0xff) {
                return name;
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(name.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (CharacterCodingException e) {
            return name;
        }
    }

    private void infoRead(HttpExchange ex, Map<String, String> p) throws IOException {
        String account = p.get("account");
        String recordId = p.get("recordId");
        if (account == null || recordId == null) {
            json(ex, 400, map("code", 1, "message", "account and recordId are required"));
            return;
        }
        infoReads.add(new String[]{account, recordId});
        work.mkdirs();
        Files.write(new File(work, "inforead.log").toPath(),
                (System.currentTimeMillis() + "\t" + account + "\t" + recordId + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        json(ex, 200, map("code", 0, "result", "success", "account", account, "recordId", recordId));
    }

    /** The body is a JSON object, {"sn":"{\"<sn>\":\"<seed>\",...}","token":...,"host":...}, as the app sends it. */
    private void updateSnInfo(HttpExchange ex, String body) throws IOException {
        Map<?, ?> fields = (Map<?, ?>) Json.parse(body);
        Object sn = fields.get("sn");
        if (sn instanceof String) {
            sn = Json.parse((String) sn);
        }
        String token = String.valueOf(fields.get("token"));
        if (!tokens.containsKey(token)) {
            json(ex, 401, map("code", 40002, "message", "invalid token"));
            return;
        }
        if (!(sn instanceof Map)) {
            json(ex, 400, map("code", 1, "message", "sn must map each sn to its seed"));
            return;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) sn).entrySet()) {
            snSeeds.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        Properties properties = new Properties();
        properties.putAll(snSeeds);
        work.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(work, "sn-seeds.properties"))) {
            properties.store(out, "OTP seeds per sn, received by /drarorix/updateSnInfo");
        }
        json(ex, 200, map("code", 0, "result", "success", "count", ((Map<?, ?>) sn).size()));
    }

    private void file(HttpExchange ex, File root, String path) throws IOException {
        File file = new File(root, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".js") ? "application/javascript; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static final class Part {
        String name, fileName;
        byte[] data;
    }

    private static List<Part> multipart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        List<Part> parts = new ArrayList<>();
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF before it; start as if one were there.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        Matcher m = Pattern.compile(";\\s*" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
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

    /** Query parameters, plus form fields of a urlencoded body. */
    private static Map<String, String> params(HttpExchange ex, byte[] body) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        query(ex.getRequestURI().getRawQuery(), params);
        if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            query(new String(body, StandardCharsets.UTF_8).trim(), params);
        }
        return params;
    }

    private static void query(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void json(HttpExchange ex, int status, Object answer) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(answer));
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
