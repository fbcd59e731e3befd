// Stand-in for the OpenWeatherMap current-weather web service (GET weather?lat=..&lon=..), which
// can't be reached here. A loopback HTTP server that answers with the current weather of the place
// in its small data table nearest to the coordinates, in the JSON shape of that service
// (weather[].description, main.temp/humidity, wind.speed/deg, rain.3h, name). Temperatures are
// metric. Start it with WeatherService.start() and point the app's setting "weather_base_url"
// (SharedPreference file "de.dortabex.") at getBaseUrl().
package standin.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class WeatherService {

    /** name, lat, lon, description, temperature °C, humidity %, wind m/s, wind degrees, rain mm in 3 h (-1: dry) */
    private static final Object[][] PLACES = {
            {"Berlin", 52.52, 13.405, "light rain", 11.5, 81.0, 4.1, 240.0, 1.5},
            {"Hamburg", 53.551, 9.994, "overcast clouds", 9.8, 88.0, 7.2, 290.0, -1.0},
            {"Munich", 48.137, 11.575, "clear sky", 17.2, 55.0, 1.2, 90.0, -1.0},
            {"Cologne", 50.938, 6.96, "moderate rain", 12.9, 90.0, 5.6, 200.0, 4.5},
            {"Vienna", 48.208, 16.373, "scattered clouds", 15.0, 62.0, 3.0, 135.0, -1.0},
            {"Zurich", 47.377, 8.541, "snow", -1.5, 93.0, 2.4, 10.0, 0.6},
    };

    private final HttpServer server;

    private WeatherService(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on a free loopback port. */
    public static WeatherService start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/weather", WeatherService::answer);
        server.start();
        return new WeatherService(server);
    }

    /** The base URL that the app's relative "weather?..." requests go to. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Double lat = null;
        Double lon = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            try {
                if (keyValue[0].equals("lat")) {
                    lat = Double.parseDouble(keyValue[1]);
                } else if (keyValue[0].equals("lon")) {
                    lon = Double.parseDouble(keyValue[1]);
                }
            } catch (RuntimeException e) {
                // an unreadable coordinate counts as missing
            }
        }
        if (lat == null || lon == null) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        send(exchange, 200, json(nearest(lat, lon)));
    }

    private static Object[] nearest(double lat, double lon) {
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double distance = distance(lat, lon, (Double) place[1], (Double) place[2]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    /** Great-circle distance in radians. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String json(Object[] place) {
        String json = String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                        + "\"weather\":[{\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%s,\"humidity\":%s},"
                        + "\"wind\":{\"speed\":%s,\"deg\":%s},",
                place[2], place[1], place[3], place[4], place[5], place[6], place[7]);
        if ((Double) place[8] >= 0) {
            json += String.format(Locale.US, "\"rain\":{\"3h\":%s},", place[8]);
        }
        return json + "\"name\":\"" + place[0] + "\",\"cod\":200}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
