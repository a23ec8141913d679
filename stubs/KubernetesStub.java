/*
 * Stand-in for the Kubernetes API server (not part of the module): answers, over HTTPS, the two
 * reads the Kubernetes system key generator makes, a pod and a replica set, from a small JSON file,
 * and refuses requests without the bearer token. kubernetes-stub.sh makes its files and starts it.
 *
 *   java stubs/KubernetesStub.java <port> <keystore.p12> <keystore password> <token file> <objects.json>
 *
 * The objects file is a JSON array with one object a line, each starting with its kind and metadata.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KubernetesStub {

    private static final Pattern KIND = Pattern.compile("\"kind\"\\s*:\\s*\"(\\w+)\"");
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern NAMESPACE = Pattern.compile("\"namespace\"\\s*:\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        String token = Files.readString(Path.of(args[3])).trim();
        Map<String, String> objects = readObjects(Path.of(args[4]));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, status(401, "Unauthorized"));
                return;
            }
            String object = objects.get(exchange.getRequestURI().getPath());
            if (object == null || !"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 404, status(404, "NotFound"));
            } else {
                send(exchange, 200, object);
            }
        });
        server.start();
        System.out.println("Kubernetes API stand-in on https://127.0.0.1:" + port + ", " + objects.keySet());
    }

    /**
     * The objects by the path they are read at: pods under /api/v1, replica sets under /apis/apps/v1.
     */
    private static Map<String, String> readObjects(Path file) throws IOException {
        Map<String, String> objects = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.startsWith("{")) {
                continue;
            }
            String object = line.endsWith(",") ? line.substring(0, line.length() - 1) : line;
            String kind = first(KIND, object);
            String path = "Pod".equals(kind) ? "/api/v1/namespaces/%s/pods/%s" : "/apis/apps/v1/namespaces/%s/replicasets/%s";
            objects.put(String.format(path, first(NAMESPACE, object), first(NAME, object)), object);
        }
        return objects;
    }

    private static String first(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String status(int code, String reason) {
        return "{\"kind\": \"Status\", \"apiVersion\": \"v1\", \"status\": \"Failure\", \"reason\": \"" + reason + "\", \"code\": " + code + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
