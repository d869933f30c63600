/*
 * Stand-in for a GraphDB server, which can't be had here: login, authentication, and SPARQL
 * queries and updates on in-memory RDF4J repositories made on first use.
 * Arguments: port [user password].
 */
package graphdb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.common.lang.FileFormat;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.resultio.QueryResultIO;
import org.eclipse.rdf4j.query.resultio.TupleQueryResultFormat;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

public class GraphDbStandIn {

    private final HttpServer server;
    private final String user;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

    public GraphDbStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            handle(exchange);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new GraphDbStandIn(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/rest/login")) {
            JsonNode login = new ObjectMapper().readTree(body);
            String token = "GDB " + UUID.randomUUID();
            boolean valid = login.path("username").asText().equals(user) && login.path("password").asText().equals(password);
            if (valid) {
                // Tokens stay valid until this server stops, unlike GraphDB's, which expire after
                // a set time.
                tokens.add(token);
                exchange.getResponseHeaders().add("Authorization", token);
            }
            send(exchange, valid ? 200 : 401, "text/plain", null);
            return;
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // One user with full access to every repository; GraphDB instead checks each of its users'
        // roles and repository rights.
        if (user != null && !basic.equals(auth) && !tokens.contains(String.valueOf(auth))) {
            send(exchange, 401, "text/plain", null);
            return;
        }
        String[] parts = path.split("/"); // "", "repositories", id[, "statements"]
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).split(";")[0].trim();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        if (type.equals("application/x-www-form-urlencoded")) {
            form.putAll(parse(body));
        }
        String accept = String.valueOf(exchange.getRequestHeaders().getFirst("Accept")).split("[,;]")[0].trim();
        Repository repository = repositories.computeIfAbsent(parts[2], id -> new SailRepository(new MemoryStore()));
        try (RepositoryConnection connection = repository.getConnection()) {
            if (parts.length > 3 && parts[3].equals("statements")) {
                if (form.containsKey("update") || type.equals("application/sparql-update")) {
                    connection.prepareUpdate(form.getOrDefault("update", body)).execute();
                } else {
                    connection.add(new StringReader(body), Rio.getParserFormatForMIMEType(type).orElse(RDFFormat.TURTLE));
                }
                send(exchange, 204, "text/plain", null);
                return;
            }
            Query query = connection.prepareQuery(type.equals("application/sparql-query") ? body : form.get("query"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileFormat format;
            if (query instanceof TupleQuery) {
                format = QueryResultIO.getWriterFormatForMIMEType(accept).orElse(TupleQueryResultFormat.JSON);
                QueryResultIO.writeTuple(((TupleQuery) query).evaluate(), (TupleQueryResultFormat) format, out);
            } else {
                format = Rio.getWriterFormatForMIMEType(accept).orElse(RDFFormat.TURTLE);
                QueryResultIO.writeGraph(((GraphQuery) query).evaluate(), (RDFFormat) format, out);
            }
            send(exchange, 200, format.getDefaultMIMEType(), out.toByteArray());
        }
    }

    private static Map<String, String> parse(String pairs) {
        Map<String, String> values = new HashMap<>();
        if (pairs != null) {
            for (String pair : pairs.split("&")) {
                String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }
}
