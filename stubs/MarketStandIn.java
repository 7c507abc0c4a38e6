/*
 * Stand-in for the market's web services, which can't be had here: the feedback form, the update
 * check, sign-in and the category list, served over HTTPS on 127.0.0.1:443 with the self-signed
 * certificate in stubs/market.p12. stubs/hosts points the library's hosts at it.
 * Run from the project root: java stubs/MarketStandIn.java [feedback log file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MarketStandIn {
    static final Path STUBS = Path.of("stubs");
    static final String PAGES = "https://market.ape-apps.com/";

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "feedback.log"));
        System.out.println("Market stand-in on https://127.0.0.1:443");
    }

    public static HttpsServer start(Path feedbackLog) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STUBS.resolve("market.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app_resources/feedback.php", exchange -> {
            // one line a submission: the fields in their order, tab-separated
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, String> field : form(exchange).entrySet()) {
                line.append(line.length() > 0 ? "\t" : "").append(field.getKey()).append('=').append(field.getValue());
            }
            Files.writeString(feedbackLog, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, "ok");
        });
        server.createContext("/app_resources/new_check_for_updates.php", exchange -> {
            Map<String, String> query = form(exchange);
            String[] app = catalogue().stream().filter(a -> a[0].equals(query.get("a"))).findFirst().orElse(null);
            if (app == null) {
                reply(exchange, "fail");
            } else {
                reply(exchange, compareVersions(query.getOrDefault("v", "0"), app[2]) >= 0 ? "current" : page(app));
            }
        });
        server.createContext("/app_resources/account_login.php", exchange -> {
            // any non-empty account name and password signs in
            Map<String, String> fields = form(exchange);
            String user = fields.getOrDefault("u", "").trim();
            boolean accepted = !user.isEmpty() && !fields.getOrDefault("pw", "").isEmpty();
            reply(exchange, accepted ? user + "\t" + PAGES + "stub/avatar.png" : "fail");
        });
        server.createContext("/stub/avatar.png", exchange -> {
            byte[] image = Files.readAllBytes(STUBS.resolve("avatar.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.createContext("/app_resources/category_apps.php", exchange -> {
            String category = form(exchange).getOrDefault("c", "");
            List<String[]> apps = new ArrayList<>(catalogue());
            if (category.isEmpty()) {
                apps.sort(Comparator.comparing((String[] a) -> a[4]).reversed());
            } else {
                apps.removeIf(a -> !a[3].equalsIgnoreCase(category));
            }
            StringBuilder json = new StringBuilder("[");
            for (String[] app : apps) {
                json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(app[1]))
                        .append(",\"url\":").append(quote(page(app))).append('}');
            }
            reply(exchange, json.append(']').toString());
        });
        server.start();
        return server;
    }

    // catalogue.tsv: id, name, version, category, date (yyyy-mm-dd)
    static List<String[]> catalogue() throws IOException {
        List<String[]> apps = new ArrayList<>();
        for (String line : Files.readAllLines(STUBS.resolve("catalogue.tsv"))) {
            if (!line.isBlank()) {
                apps.add(line.split("\t"));
            }
        }
        return apps;
    }

    static String page(String[] app) {
        return PAGES + app[1].toLowerCase().replace(" ", "-") + ".html";
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    // the query string's fields, then those of a form body
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (!part.isEmpty()) {
                String[] pair = part.split("=", 2);
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, String line) throws IOException {
        byte[] body = (line + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
