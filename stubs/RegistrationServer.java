/*
 * Stand-in for the registration server that Helper posts to, which can't be had here. An HTTPS
 * server on 127.0.0.1:8443 serving POST /device with a form body: it refuses a request without an
 * Api-Key header (401), records the latest registration of each device_uid, prints each one it
 * records and answers 200 with a short text made from that record.
 * Start: java stubs/RegistrationServer.java [keystore], the keystore made by the build (mvn test).
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RegistrationServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
    public volatile Headers lastHeaders;
    private final HttpsServer server;

    public RegistrationServer(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/device", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "POST only";
        } else if (exchange.getRequestHeaders().getFirst("Api-Key") == null) {
            status = 401;
            answer = "Api-Key missing";
        } else {
            Map<String, String> form = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                if (!pair.isEmpty()) {
                    form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
                }
            }
            String uid = form.getOrDefault("device_uid", "");
            lastHeaders = exchange.getRequestHeaders();
            registrations.put(uid, form);
            System.out.println("Registration recorded: " + form);
            answer = "Registered device " + uid + " of " + form.get("app_package") + " (" + registrations.size() + " devices)";
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        new RegistrationServer(args.length > 0 ? args[0] : "target/registration.p12");
        System.out.println("Registration stand-in listening on https://127.0.0.1:8443/device");
    }
}
