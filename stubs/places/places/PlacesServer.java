/*
 * Stand-in for the Places autocomplete web service, which cannot be reached here. It answers
 * GET <base>/autocomplete/json?...&components=country:xx&input=... with
 * {"predictions":[{"description":...},...]}: the entries of places.txt (description|country|
 * latitude|longitude, one a line) whose description holds the input, ignoring case, in that
 * country. Run from the project's folder: java stubs/places/places/PlacesServer.java PORT
 */
package places;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesServer {

    static final String PLACES = "stubs/places/places/places.txt";

    /** The places whose description holds the input, ignoring case; any country when it is null. */
    public static List<String[]> matching(String input, String country) throws IOException {
        List<String[]> found = new ArrayList<>();
        String wanted = input.toLowerCase(Locale.ROOT);
        for (String line : Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8)) {
            String[] place = line.split("\\|");
            if (place.length == 4 && place[0].toLowerCase(Locale.ROOT).contains(wanted)
                    && (country == null || place[1].equalsIgnoreCase(country))) {
                found.add(place);
            }
        }
        return found;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The key parameter is never read here, unlike the Places service, which denies requests
        // without a valid key.
        server.createContext("/autocomplete/json", exchange -> {
            String input = "", country = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("input")) input = value;
                if (kv[0].equals("components") && value.startsWith("country:")) country = value.substring(8);
            }
            // Each prediction carries only a description and the reply has no status field, unlike
            // the Places service, which also returns a status and place ids.
            StringBuilder json = new StringBuilder("{\"predictions\":[");
            for (String[] place : matching(input, country)) {
                if (json.charAt(json.length() - 1) != '[') json.append(',');
                json.append("{\"description\":\"").append(place[0].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
            }
            byte[] body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Places autocomplete stand-in on http://127.0.0.1:" + args[0]);
    }
}
