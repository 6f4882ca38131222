/*
 * Stand-in for the SkyScanner price API (partners.api.skyscanner.net), which can't be reached
 * here. It answers the four requests that SkyScanner.java builds (countries, currencies,
 * autosuggest, browsegrid) from its own small tables; prices are computed from the places'
 * positions, the date and the currency's rate, not stored.
 *
 * Start: java stubs/skyscanner/SkyScannerStub.java 8089   (serves on 127.0.0.1:8089)
 * Point the app at it with -Dskyscanner.host=http://127.0.0.1:8089
 */
package skyscanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SkyScannerStub {

    /** code, name */
    private static final String[][] COUNTRIES = {
            {"NL", "Netherlands"}, {"GB", "United Kingdom"}, {"FR", "France"}, {"ES", "Spain"},
            {"IT", "Italy"}, {"DE", "Germany"}, {"PT", "Portugal"}, {"BE", "Belgium"},
            {"IE", "Ireland"}, {"LU", "Luxembourg"}, {"US", "United States"},
            {"IS", "Iceland"}, // no airport in the table: no flight to or from it
    };

    /** code, name, country, city (or ""), latitude, longitude */
    private static final String[][] AIRPORTS = {
            {"AMS", "Amsterdam Schiphol", "NL", "", "52.31", "4.76"},
            {"RTM", "Rotterdam The Hague", "NL", "", "51.96", "4.44"},
            {"LHR", "London Heathrow", "GB", "LOND", "51.47", "-0.45"},
            {"LGW", "London Gatwick", "GB", "LOND", "51.15", "-0.18"},
            {"CDG", "Paris Charles de Gaulle", "FR", "PARI", "49.01", "2.55"},
            {"ORY", "Paris Orly", "FR", "PARI", "48.73", "2.37"},
            {"MAD", "Madrid Barajas", "ES", "", "40.47", "-3.56"},
            {"BCN", "Barcelona El Prat", "ES", "", "41.30", "2.08"},
            {"FCO", "Rome Fiumicino", "IT", "", "41.80", "12.25"},
            {"BER", "Berlin Brandenburg", "DE", "", "52.37", "13.50"},
            {"MUC", "Munich", "DE", "", "48.35", "11.79"},
            {"LIS", "Lisbon", "PT", "", "38.77", "-9.13"},
            {"BRU", "Brussels", "BE", "", "50.90", "4.48"},
            {"DUB", "Dublin", "IE", "", "53.42", "-6.27"},
            {"LUX", "Luxembourg Findel", "LU", "LUXE", "49.63", "6.21"},
            {"JFK", "New York John F. Kennedy", "US", "NYCA", "40.64", "-73.78"},
    };

    /** code, name, country */
    private static final String[][] CITIES = {
            {"LOND", "London", "GB"}, {"PARI", "Paris", "FR"}, {"LUXE", "Luxembourg", "LU"},
            {"NYCA", "New York", "US"},
    };

    /** code, symbol, symbol on left, units for one US dollar */
    private static final String[][] CURRENCIES = {
            {"USD", "$", "true", "1.0"}, {"EUR", "€", "true", "0.92"}, {"GBP", "£", "true", "0.79"},
            {"CHF", "CHF", "false", "0.88"}, {"JPY", "¥", "true", "150.0"},
    };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port);
        System.out.println("SkyScanner stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apiservices/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body;
                try {
                    body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
                } catch (RuntimeException e) {
                    body = null;
                }
                byte[] bytes = (body != null ? body : "{\"ValidationErrors\":[]}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(body != null ? 200 : 400, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        return server;
    }

    /** The JSON answer to a request, or null for a bad one. */
    static String answer(String path, String query) {
        String[] parts = path.split("/");
        // parts[0] is "", parts[1] "apiservices", parts[2] the service
        switch (parts[2]) {
            case "reference":
                if (parts[4].equals("countries")) {
                    List<String> items = new ArrayList<>();
                    for (String[] c : COUNTRIES) {
                        items.add("{\"Code\":\"" + c[0] + "\",\"Name\":\"" + c[1] + "\"}");
                    }
                    return "{\"Countries\":[" + String.join(",", items) + "]}";
                }
                if (parts[4].equals("currencies")) {
                    List<String> items = new ArrayList<>();
                    for (String[] c : CURRENCIES) {
                        items.add(currencyJson(c));
                    }
                    return "{\"Currencies\":[" + String.join(",", items) + "]}";
                }
                return null;
            case "autosuggest":
                return suggest(parameter(query, "query"));
            case "browsegrid":
                // browsegrid/v1.0/{country}/{currency}/{locale}/{origin}/{destination}/{yyyy-MM}
                return browseGrid(parts[5], parts[7], parts[8], YearMonth.parse(parts[9]));
            default:
                return null;
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String suggest(String text) {
        String prefix = text.toLowerCase(Locale.ROOT);
        List<String> places = new ArrayList<>();
        for (String[] a : AIRPORTS) {
            if (matches(prefix, a[0], a[1])) {
                places.add(placeJson(a[0], a[1], a[2], a[3]));
            }
        }
        for (String[] c : CITIES) {
            if (matches(prefix, c[0], c[1])) {
                places.add(placeJson(c[0], c[1], c[2], c[0]));
            }
        }
        for (String[] c : COUNTRIES) {
            if (matches(prefix, c[0], c[1])) {
                places.add(placeJson(c[0], c[1], c[0], ""));
            }
        }
        return "{\"Places\":[" + String.join(",", places) + "]}";
    }

    private static boolean matches(String prefix, String code, String name) {
        return code.toLowerCase(Locale.ROOT).startsWith(prefix) || name.toLowerCase(Locale.ROOT).startsWith(prefix);
    }

    private static String placeJson(String id, String name, String country, String city) {
        return "{\"PlaceId\":\"" + id + "-sky\",\"PlaceName\":\"" + name + "\",\"CountryId\":\"" + country
                + "-sky\",\"CountryName\":\"" + row(COUNTRIES, country)[1] + "\",\"CityId\":\""
                + (city.isEmpty() ? "" : city + "-sky") + "\",\"RegionId\":\"\"}";
    }

    private static String currencyJson(String[] c) {
        return "{\"Code\":\"" + c[0] + "\",\"Symbol\":\"" + c[1] + "\",\"ThousandsSeparator\":\",\","
                + "\"DecimalSeparator\":\".\",\"SymbolOnLeft\":" + c[2] + ",\"SpaceBetweenAmountAndSymbol\":"
                + !Boolean.parseBoolean(c[2]) + ",\"RoundingCoefficient\":0,\"DecimalDigits\":2}";
    }

    private static String[] row(String[][] table, String code) {
        for (String[] r : table) {
            if (r[0].equals(code)) {
                return r;
            }
        }
        return null;
    }

    /** The airports that a place id stands for: an airport, a city or a country; null if unknown. */
    private static List<String[]> airports(String id) {
        String code = id.replace("-sky", "").toUpperCase(Locale.ROOT);
        if (row(AIRPORTS, code) == null && row(CITIES, code) == null && row(COUNTRIES, code) == null) {
            return null;
        }
        List<String[]> found = new ArrayList<>();
        for (String[] a : AIRPORTS) {
            if (a[0].equals(code) || a[2].equals(code) || a[3].equals(code)) {
                found.add(a);
            }
        }
        return found;
    }

    private static String browseGrid(String currencyCode, String origin, String destination, YearMonth month) {
        String[] currency = row(CURRENCIES, currencyCode);
        List<String[]> from = airports(origin);
        List<String[]> to = airports(destination);
        if (currency == null || from == null || to == null) {
            return null;
        }
        List<String> dates = new ArrayList<>();
        List<String> prices = new ArrayList<>();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            LocalDate date = month.atDay(day);
            dates.add("{\"DateString\":\"" + date + "\"}");
            Integer cheapest = null;
            for (String[] a : from) {
                for (String[] b : to) {
                    Integer price = price(a, b, date, Double.parseDouble(currency[3]));
                    if (price != null && (cheapest == null || price < cheapest)) {
                        cheapest = price;
                    }
                }
            }
            prices.add(cheapest == null ? "null" : "{\"MinPrice\":" + cheapest + "}");
        }
        return "{\"Dates\":[[" + String.join(",", dates) + "],[" + String.join(",", prices)
                + "]],\"Currencies\":[" + currencyJson(currency) + "]}";
    }

    /** The cheapest fare between two airports on a day, or null where there is no flight. */
    private static Integer price(String[] from, String[] to, LocalDate date, double rate) {
        long daysAhead = ChronoUnit.DAYS.between(LocalDate.now(), date);
        if (from == to || daysAhead < 0) {
            return null;
        }
        double lat1 = Math.toRadians(Double.parseDouble(from[4]));
        double lat2 = Math.toRadians(Double.parseDouble(to[4]));
        double dLon = Math.toRadians(Double.parseDouble(to[5]) - Double.parseDouble(from[5]));
        double km = 6371 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        double usd = 35 + km * 0.08;
        // Late bookings and weekend days cost more; the rest varies with the day of the year.
        if (daysAhead < 14) {
            usd *= 1.6;
        }
        if (date.getDayOfWeek() == DayOfWeek.FRIDAY || date.getDayOfWeek() == DayOfWeek.SUNDAY) {
            usd *= 1.3;
        }
        usd *= 1 + (date.getDayOfYear() * 7 % 13) / 20.0;
        return (int) Math.round(usd * rate);
    }
}
