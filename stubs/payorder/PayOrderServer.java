/*
 * A plain stand-in for the game's pay-order server, which is not part of this code and is not
 * rebuilt. It answers WeiXing.topay's order request on 127.0.0.1 with the seven fields of a
 * WeChat Pay request, made for the order asked for; an empty order gets an error reply.
 *
 * Run alone: java stubs/payorder/PayOrderServer.java PORT, then point the app's pay.server
 * setting at the address it prints.
 */
package payorder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class PayOrderServer {
    private static final String PARTNER_ID = "1900000109";

    private final HttpServer server;

    /** Starts the server on 127.0.0.1 at the given port, 0 for any free one. */
    public PayOrderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/payment/weixinself/payorder", this::payOrder);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void payOrder(HttpExchange exchange) throws IOException {
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String order = query.getOrDefault("order", "");
        Map<String, String> fields = new TreeMap<>();
        if (order.isEmpty()) {
            fields.put("retcode", "-1");
            fields.put("retmsg", "no order");
        } else {
            fields.put("appid", query.getOrDefault("appid", ""));
            fields.put("partnerid", PARTNER_ID);
            fields.put("prepayid", "wx" + order);
            fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            fields.put("package", "Sign=WXPay");
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                signed.append(signed.length() == 0 ? "" : "&")
                        .append(field.getKey()).append('=').append(field.getValue());
            }
            // This stub signs only the six fields joined in key order and gives the MD5 digest in
            // lowercase hex, unlike the WeChat Pay MD5 signing rule, which appends "&key=" and the
            // merchant's API key to that string before hashing and writes the digest in uppercase.
            fields.put("sign", md5(signed.toString()));
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            json.append(json.length() == 1 ? "" : ",")
                    .append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        PayOrderServer server = new PayOrderServer(Integer.parseInt(args[0]));
        System.out.println("pay.server=" + server.url());
    }
}
