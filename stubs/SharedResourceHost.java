/*
 * Stand-in for a shared-resource host, which can't be had here: answers on port 2734 with its
 * name, its capabilities (a raw printer and scanners, from stubs/shared-host.properties), spools
 * raw print jobs to a file and answers scans with a placeholder image. The printer and scanners
 * are plain stand-ins. Bind it to one address only, never 0.0.0.0.
 * Run from the project root: java stubs/SharedResourceHost.java [address] [spool file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedResourceHost {
    static final Path STUBS = Path.of("stubs");

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        start(address, Path.of(args.length > 1 ? args[1] : "spool.bin"));
        System.out.println("Shared-resource host on http://" + address + ":2734");
    }

    public static HttpServer start(String address, Path spool) throws IOException {
        Properties settings = new Properties();
        try (FileReader in = new FileReader(STUBS.resolve("shared-host.properties").toFile(), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        String[] scanners = settings.getProperty("scanners", "").isEmpty() ? new String[0] : settings.getProperty("scanners").split(",");

        HttpServer server = HttpServer.create(new InetSocketAddress(address, 2734), 0);
        server.createContext("/", exchange -> reply(exchange, settings.getProperty("server")));
        server.createContext("/capabilities", exchange -> {
            StringBuilder json = new StringBuilder("{\"server\":").append(quote(settings.getProperty("server")))
                    .append(",\"rawPrint\":").append(Boolean.parseBoolean(settings.getProperty("rawPrint")))
                    .append(",\"rawPrintName\":").append(quote(settings.getProperty("rawPrintName", "")))
                    .append(",\"rawPrintConfig\":").append(quote(settings.getProperty("rawPrintConfig", "")))
                    .append(",\"scanners\":[");
            for (int i = 0; i < scanners.length; i++) {
                String[] s = scanners[i].split("\\|");
                json.append(i > 0 ? "," : "").append("{\"name\":").append(quote(s[0])).append(",\"id\":").append(quote(s[1]))
                        .append(",\"hasFeeder\":").append(Boolean.parseBoolean(s[2]))
                        .append(",\"hasFlatbed\":").append(Boolean.parseBoolean(s[3])).append('}');
            }
            reply(exchange, json.append("]}").toString());
        });
        server.createContext("/printraw", exchange -> {
            byte[] job = Base64.getDecoder().decode(body(exchange).trim());
            Files.write(spool, job, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, "ok");
        });
        server.createContext("/scanimage", exchange -> {
            // {"scanner": id, "source": which}: any scanner of this host answers with the placeholder scan
            Matcher id = Pattern.compile("\"scanner\"\\s*:\\s*\"([^\"]*)\"").matcher(body(exchange));
            String wanted = id.find() ? id.group(1) : null;
            boolean known = false;
            for (String s : scanners) {
                known |= s.split("\\|")[1].equals(wanted);
            }
            reply(exchange, known ? Base64.getEncoder().encodeToString(Files.readAllBytes(STUBS.resolve("scan.png"))) : "fail");
        });
        server.start();
        return server;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
