// Stand-in for the merchant's server, which can't be had here: the HPP request producer and
// response consumer that the payment fragment talks to, as one small HTTP server on 127.0.0.1.
// The producer completes the posted HPP fields (merchant id, a fresh order id, timestamp) and
// answers them base64-encoded as JSON; the consumer decodes the posted hppResponse, refuses one
// for an order it never issued, and answers {"result": ..., "message": ...} from it.
package com.brivatec.merchant;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MerchantServer implements AutoCloseable {

    public static final String MERCHANT_ID = "brivatec";
    public static final String PRODUCER_PATH = "hpp/request";
    public static final String CONSUMER_PATH = "hpp/response";

    private final HttpServer server;
    private final Set<String> issuedOrders = ConcurrentHashMap.newKeySet();
    private final Gson gson = new Gson();

    /** The decoded fields and the headers of the last request that the producer received. */
    public volatile Map<String, String> producerFields;
    public volatile Map<String, String> producerHeaders;
    /** The status and body of the consumer's last answer. */
    public volatile String consumerAnswer;

    public MerchantServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + PRODUCER_PATH, this::produce);
        server.createContext("/" + CONSUMER_PATH, this::consume);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private void produce(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : readForm(exchange).entrySet()) {
            fields.put(field.getKey(), decode(field.getValue()));
        }
        String orderId = UUID.randomUUID().toString();
        fields.put("MERCHANT_ID", MERCHANT_ID);
        fields.put("ORDER_ID", orderId);
        fields.put("TIMESTAMP", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
        headers.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
        producerHeaders = headers;
        producerFields = fields;
        issuedOrders.add(orderId);

        // No SHA1HASH is added to these fields in this stub, unlike a Realex HPP request producer,
        // which hashes the request fields with the merchant's shared secret and sends that hash
        // with them.
        Map<String, String> encoded = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            encoded.put(field.getKey(), Base64.getEncoder().encodeToString(field.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        answer(exchange, 200, gson.toJson(encoded));
    }

    private void consume(HttpExchange exchange) throws IOException {
        Map<String, String> response = gson.fromJson(readForm(exchange).get("hppResponse"),
                new TypeToken<Map<String, String>>() { }.getType());
        String orderId = decode(response.get("ORDER_ID"));
        Map<String, String> result = new LinkedHashMap<>();
        result.put("result", decode(response.get("RESULT")));
        result.put("message", decode(response.get("MESSAGE")));
        // This stub accepts a response only by whether its order id was issued here and never
        // checks the response's SHA1HASH, which a Realex HPP response consumer verifies with the
        // shared secret before trusting RESULT.
        int status = issuedOrders.remove(orderId) ? 200 : 400;
        String body = status == 200 ? gson.toJson(result) : "{\"error\": \"unknown order\"}";
        consumerAnswer = status + " " + body;
        answer(exchange, status, body);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String decode(String value) {
        return value == null ? null : new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
