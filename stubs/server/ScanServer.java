// Stand-in for the barcode lookup server and the key service: run from the project root with
//   java stubs/server/ScanServer.java [port] [data file]
// GET /key?app=..&name=..            -> the app key as plain text
// GET /barcode?appkey=..&barcode=..  -> {"status":0,"result":{..}}; a wrong key or an unknown barcode gives a non-zero status
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanServer {
    static final String APP_KEY = "ksewm-local-key";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/products.tsv");
        // First line: the column names; each further line: one product, keyed by its barcode column.
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        Map<String, Map<String, String>> products = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t", -1);
            Map<String, String> product = new HashMap<>();
            for (int i = 0; i < columns.length; i++) product.put(columns[i], i < cells.length ? cells[i] : "");
            products.put(product.get("barcode"), product);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/key", exchange -> reply(exchange, "text/plain", APP_KEY));
        server.createContext("/barcode", exchange -> {
            Map<String, String> query = query(exchange);
            Map<String, String> product = products.get(query.getOrDefault("barcode", ""));
            String body;
            if (!APP_KEY.equals(query.get("appkey"))) {
                body = "{\"status\":101,\"msg\":\"wrong appkey\"}";
            } else if (product == null) {
                body = "{\"status\":201,\"msg\":\"barcode not found\"}";
            } else {
                StringBuilder result = new StringBuilder();
                for (String column : columns) {
                    if (result.length() > 0) result.append(',');
                    result.append(json(column)).append(':').append(json(product.get(column)));
                }
                body = "{\"status\":0,\"result\":{" + result + "}}";
            }
            reply(exchange, "application/json; charset=utf-8", body);
        });
        server.start();
        System.out.println("scan server on http://127.0.0.1:" + port + "/ with " + products.size() + " products");
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
