/*
 * Stand-in for the cloud instance metadata services (not part of the module): serves one instance
 * id the way the AWS, Azure and GCP system key generators ask for it, on this machine.
 *
 *   java stubs/MetadataStub.java <port> <instance id>
 *
 * then start the module with -Dwflow.metadata.host=localhost:<port>.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String instanceId = args[1];
        Set<String> tokens = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // AWS IMDSv2: a session token, then the identity document for that token
        server.createContext("/latest/api/token", exchange -> {
            // Unlike AWS, which accepts a TTL only between 1 and 21600 seconds and expires the
            // token after it, this stub checks only that the TTL header is present and keeps every
            // token.
            if (!"PUT".equals(exchange.getRequestMethod())
                    || !exchange.getRequestHeaders().containsKey("X-aws-ec2-metadata-token-ttl-seconds")) {
                send(exchange, 400, "Bad Request");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 200, token);
        });
        server.createContext("/latest/dynamic/instance-identity/document", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token");
            if (token == null || !tokens.contains(token)) {
                send(exchange, 401, "Unauthorized");
                return;
            }
            // The real identity document carries many more fields; this one holds only the
            // instance id and a fixed region.
            send(exchange, 200, "{\"instanceId\": \"" + instanceId + "\", \"region\": \"local\"}");
        });
        // Azure
        server.createContext("/metadata/instance/compute/vmId", exchange ->
                sendIfHeader(exchange, "Metadata", "true", instanceId));
        // GCP
        server.createContext("/computeMetadata/v1/instance/id", exchange ->
                sendIfHeader(exchange, "Metadata-Flavor", "Google", instanceId));
        server.start();
        System.out.println("Instance metadata stand-in on 127.0.0.1:" + port + ", instance id " + instanceId);
    }

    private static void sendIfHeader(HttpExchange exchange, String header, String value, String body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        if (value.equals(headers.getFirst(header))) {
            send(exchange, 200, body);
        } else {
            send(exchange, 400, "Missing header " + header);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
