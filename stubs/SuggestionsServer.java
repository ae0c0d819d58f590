// Stand-in for the location search server, which can't be had here. JDK only; run from the
// project's root: java stubs/SuggestionsServer.java [port] (8089 by default).
// GET /suggest?q=TEXT answers a JSON array of the places in stubs/places.tsv (geoname id, name,
// country, feature code) whose name starts with TEXT, ignoring case.

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

public class SuggestionsServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        List<String[]> places = Files.readAllLines(Path.of("stubs", "places.tsv"), StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isBlank()).map(line -> line.split("\t")).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/suggest", exchange -> {
            String text = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("q=")) text = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
            String prefix = text.toLowerCase(Locale.ROOT);
            StringBuilder json = new StringBuilder("[");
            for (String[] place : places) {
                if (!place[1].toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
                if (json.length() > 1) json.append(',');
                json.append("{\"geoname_id\":").append(quote(place[0]))
                        .append(",\"name\":").append(quote(place[1]))
                        .append(",\"value\":").append(quote(place[1] + ", " + place[2]))
                        .append(",\"feature_code\":").append(quote(place[3])).append('}');
            }
            byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("SuggestionsServer on http://localhost:" + port + "/suggest");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
