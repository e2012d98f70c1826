/*
 * Stand-in for the app's settings server (it can't be had): a small HTTP server on this machine. It
 * serves the settings document site/settings.json, with "{base}" replaced by its own address, each
 * folder under site/ as <folder>.zip (the menu packages, entries under "<folder>/", "{base}" replaced in
 * their .json files), /app.apk for
 * the update path, and the other files of site/ as they are.
 *   java -cp target/classes settingsserver.SettingsServer [port] [site folder]
 */
package settingsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SettingsServer {

    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final File site;
    private String settingsOverride;

    public SettingsServer(int port, File site) throws IOException {
        this.site = site;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public SettingsServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves this settings document instead of site/settings.json ("{base}" is replaced too); null goes back. */
    public void setSettings(String json) {
        settingsOverride = json;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        File file = new File(site, path.substring(1));
        if (path.equals("/settings.json")) {
            String json = settingsOverride != null ? settingsOverride
                    : new String(Files.readAllBytes(new File(site, "settings.json").toPath()), StandardCharsets.UTF_8);
            body = json.replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else if (path.endsWith(".zip") && new File(site, path.substring(1, path.length() - 4)).isDirectory()) {
            body = zip(new File(site, path.substring(1, path.length() - 4)));
            type = "application/zip";
        } else if (path.equals("/app.apk")) {
            // The update path gets a fixed short text body sent with the Android package content
            // type, so a client downloading it receives bytes that are not an installable package,
            // whatever folder is given as the site.
            body = "APK stand-in".getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.android.package-archive";
        } else if (file.isFile() && file.getCanonicalPath().startsWith(site.getCanonicalPath())) {
            body = Files.readAllBytes(file.toPath());
            type = path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, folder, folder.getName() + "/", base());
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File folder, String prefix, String base) throws IOException {
        zip.putNextEntry(new ZipEntry(prefix));
        zip.closeEntry();
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(zip, f, prefix + f.getName() + "/", base);
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                byte[] bytes = Files.readAllBytes(f.toPath());
                zip.write(f.getName().endsWith(".json") ? new String(bytes, StandardCharsets.UTF_8).replace("{base}", base)
                        .getBytes(StandardCharsets.UTF_8) : bytes);
                zip.closeEntry();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File site = new File(args.length > 1 ? args[1] : "stubs/settingsserver/site");
        SettingsServer s = new SettingsServer(port, site).start();
        System.out.println("settings stand-in on " + s.base() + "/settings.json");
    }
}
