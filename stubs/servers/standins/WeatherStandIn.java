/*
 * Stand-in for the weather forecast service, which cannot be reached here. An HTTP server on
 * 127.0.0.1 that answers GET /forecastrss: without an OAuth Authorization header naming
 * HMAC-SHA1 it answers 401; otherwise a JSON forecast with what the app reads (the city, the
 * current condition's text and temperature in Fahrenheit, the wind in mph and its direction) for
 * the place asked for, by `location` text or by `lat`/`lon`. The weather is computed from the
 * place, so each place has its own.
 *
 *   java stubs/servers/standins/WeatherStandIn.java PORT
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves each request on one handler that checks the method and path, then the Authorization
 * header, then builds the forecast from the query. The header check only looks for the "OAuth "
 * prefix and the text HMAC-SHA1, so any signature, key, nonce or timestamp passes, unlike a real
 * OAuth 1.0a service, which verifies the signature and answers 401 when it does not match.
 */
public class WeatherStandIn {
    static final String[] CONDITIONS = {"Sunny", "Partly Cloudy", "Cloudy", "Showers", "Windy", "Clear"};
    private final HttpServer server;

    private WeatherStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the service; port 0 takes a free port. */
    public static WeatherStandIn start(int port) throws IOException {
        return new WeatherStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The current weather at a place, in Fahrenheit and mph. */
    static String forecast(String city) {
        int seed = Math.abs(city.toLowerCase(Locale.US).hashCode());
        return String.format(Locale.US, "{\"location\":{\"city\":\"%s\"},"
                        + "\"current_observation\":{\"wind\":{\"speed\":%d,\"direction\":%d},"
                        + "\"condition\":{\"text\":\"%s\",\"temperature\":%d}}}",
                city.replace("\"", "'"), seed / 7 % 25, seed % 360, CONDITIONS[seed % CONDITIONS.length], 35 + seed % 60);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        String body;
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/forecastrss")) {
            status = 404;
            body = "{\"error\":\"not found\"}";
        } else if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("HMAC-SHA1")) {
            status = 401;
            body = "{\"error\":\"OAuth HMAC-SHA1 authorization required\"}";
        } else {
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            double lat = Double.parseDouble(params.getOrDefault("lat", "0"));
            double lon = Double.parseDouble(params.getOrDefault("lon", "0"));
            status = 200;
            body = forecast(params.getOrDefault("location", String.format(Locale.US, "%.4f,%.4f", lat, lon)));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        WeatherStandIn weather = start(Integer.parseInt(args[0]));
        System.out.println("Weather stand-in on 127.0.0.1:" + weather.port() + "/forecastrss");
    }
}
