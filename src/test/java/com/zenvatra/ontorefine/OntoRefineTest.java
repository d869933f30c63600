package com.zenvatra.ontorefine;

import static org.assertj.core.api.Assertions.assertThat;

import com.zenvatra.ontorefine.config.OntoRefineConfigurations;
import com.zenvatra.ontorefine.config.OntoRefineUserDir;
import com.zenvatra.refine.enhanced.commands.CommandEnhancement;

import graphdb.GraphDbStandIn;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;

@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OntoRefineTest {

    static final String CORE = "/command/core/";
    static final String PROXIED_REPOSITORY = "/graphdb-proxy/repositories/repository_placeholder";

    @TempDir
    static Path data;
    static int port;
    static int graphDbPort;
    static GraphDbStandIn graphDb;
    static TestRestTemplate http;
    /**
     * Started in start() and stopped only by the last test.
     */
    static OntoRefine ontoRefine = new OntoRefine();

    @BeforeAll
    static void start() throws IOException {
        port = freePort();
        graphDbPort = freePort();
        graphDb = new GraphDbStandIn(graphDbPort, "admin", "secret");
        ontoRefine.start(new String[] {"--server.port=" + port, "--ontorefine.dist=stubs/refine-dist",
            "--ontorefine.data=" + data, "--ontorefine.cors.origins=http://example.org"});
        http = new TestRestTemplate(new RestTemplateBuilder().rootUri("http://localhost:" + port));
    }

    /**
     * Port 0 makes the OS pick a free port, and the socket closes on return so a server can bind
     * that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * POSTs to Refine commands need a csrf_token; this fetches a fresh one from get-csrf-token,
     * which EnhancedCsrfTokenCommand serves here.
     */
    static String token() {
        return (String) http.getForObject(CORE + "get-csrf-token", Map.class).get("token");
    }

    static String createProject() throws IOException {
        // A header line plus three rows; Bob's empty city is the cell the SPARQL test expects to
        // give no triple.
        Path csv = Files.writeString(data.resolve("people.csv"), "name,city\nAnn,Sofia\nBob,\nCid,Varna\n");
        var form = new LinkedMultiValueMap<String, Object>();
        form.add("project-file", new FileSystemResource(csv));
        form.add("format", "text/line-based/*sv");
        form.add("options", "{\"separator\":\",\",\"headerLines\":1}");
        ResponseEntity<String> created = http.postForEntity(
            CORE + "create-project-from-upload?csrf_token=" + token(), form, String.class);
        // Success is a 302 redirect whose query is project=<id>, e.g. project=1234 gives the ID
        // 1234.
        assertThat(created.getStatusCodeValue()).isEqualTo(302);
        return created.getHeaders().getLocation().getQuery().replace("project=", "");
    }

    @Test
    void startLogsWhereRefineRuns(CapturedOutput output) {
        assertThat(output).contains("Refine data directory: " + data, "Refine is running at http://localhost:" + port);
    }

    @Test
    void dataFolderIsTheOsFolderUnlessGiven() {
        // Both an absent ontorefine.data and this placeholder value must come out as the OS folder
        // from OntoRefineUserDir.
        MockEnvironment placeholder = new MockEnvironment().withProperty("ontorefine.data", "$os-specific-directory$");
        for (MockEnvironment environment : List.of(new MockEnvironment(), placeholder)) {
            // No application is passed, so this path of postProcessEnvironment must work with
            // null.
            new OntoRefineConfigurations().postProcessEnvironment(environment, null);
            assertThat(environment.getProperty("ontorefine.data")).isEqualTo(OntoRefineUserDir.getOsBasedPath());
        }
    }

    @Test
    void refineCreatesListsReadsAndDeletesProjects() throws IOException {
        String id = createProject();
        assertThat(http.getForObject(CORE + "get-all-project-metadata", String.class)).contains(id);
        // The total is 3 because the header line becomes column names, not a row.
        assertThat(http.getForObject(CORE + "get-rows?project=" + id, Map.class)).containsEntry("total", 3);
        // delete-project takes the project ID and the CSRF token as form fields.
        var form = new LinkedMultiValueMap<>(Map.of("project", List.of(id), "csrf_token", List.of(token())));
        assertThat(http.postForObject(CORE + "delete-project", form, String.class)).contains("ok");
        assertThat(http.getForObject(CORE + "get-all-project-metadata", String.class)).doesNotContain(id);
    }

    @Test
    void refineRefusesUnknownCommandsAndPostsWithoutToken() {
        assertThat(http.getForEntity(CORE + "unknown", String.class).getStatusCodeValue()).isEqualTo(404);
        // A POST with no token is refused, with a message that names csrf_token.
        assertThat(http.postForObject(CORE + "create-project-from-upload", null, String.class)).contains("csrf_token");
    }

    static HttpEntity<String> entity(String body, String header, String value) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(header, value);
        return new HttpEntity<>(body, headers);
    }

    @Test
    void refineAnswersCrossOriginRequestsFromAllowedOriginsAlone() {
        for (String origin : List.of("http://example.org", "http://example.com")) {
            ResponseEntity<String> answer = http.exchange(CORE + "get-csrf-token", HttpMethod.GET,
                entity(null, "Origin", origin), String.class);
            assertThat(answer.getStatusCodeValue()).isEqualTo(origin.endsWith("org") ? 200 : 403);
        }
    }

    @Test
    void enhancementStandsInForTheCommandItNames() {
        // Only the enhanced command adds "enhanced", so this shows it took the place of Refine's
        // own command.
        assertThat(http.getForObject(CORE + "get-csrf-token", Map.class)).containsEntry("enhanced", true);
    }

    /**
     * A Spring component; the test above checks that it reaches the servlet and replaces
     * core/get-csrf-token.
     */
    @Component
    static class EnhancedCsrfTokenCommand extends CommandEnhancement {
        @Override
        public String getCommandPath() {
            return "core/get-csrf-token";
        }

        @Override
        public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Tokens come from Command's csrfFactory, so createProject's POSTs still pass the
            // token check.
            respondJSON(response, Map.of("token", csrfFactory.getFreshToken(), "enhanced", true));
        }
    }

    static String sparql(String id, String query, String accept) {
        // The query is a URI template variable, so RestTemplate encodes its spaces and braces.
        return http.exchange("/repositories/{id}?query={query}", HttpMethod.GET, entity(null, "Accept", accept),
            String.class, id, query).getBody();
    }

    @Test
    void sparqlSelectsFromAProjectAndGivesNoTripleForABlankCell() throws IOException {
        String id = createProject();
        // Rows 0 and 2 (Ann, Cid) match; Bob's row has no city triple, so it drops out of the
        // join.
        String select = "SELECT ?name ?city WHERE { ?row <urn:column:name> ?name ; <urn:column:city> ?city }";
        assertThat(sparql(id, select, "application/sparql-results+json")).contains("Ann", "Sofia", "Cid", "Varna");
        String triples = sparql(id, "CONSTRUCT WHERE { ?s ?p ?o }", "application/n-triples");
        // Five triples: three names and two cities, with none for Bob's blank city at <urn:row:1>.
        assertThat(triples.lines()).hasSize(5).noneMatch(line -> line.startsWith("<urn:row:1> <urn:column:city>"));
    }

    @Test
    void sparqlAnswers404ForNoProjectAndGivesTheProtocol() {
        ResponseEntity<String> missing = http.getForEntity("/repositories/42?query=ASK{}", String.class);
        assertThat(missing.getStatusCodeValue()).isEqualTo(404);
        // Expects 404 with TabularDataResolverException's message; 42 is taken to name no project
        // in this fresh data folder.
        assertThat(missing.getBody()).contains("No Refine project with ID: 42");
        assertThat(http.getForObject("/protocol", String.class)).isEqualTo("12");
    }

    /**
     * Posting the settings must give 202, and reading them back must give the same map, password
     * included.
     */
    static void configure(int graphDbPort, String method, String password) {
        Map<String, Object> settings = Map.of("address", "http://localhost:" + graphDbPort, "repository", method,
            "auth", Map.of("method", method, "username", "admin", "password", password));
        assertThat(http.postForEntity("/configurations/graphdb", settings, String.class).getStatusCodeValue())
            .isEqualTo(202);
        assertThat(http.getForObject("/configurations/graphdb", Map.class)).isEqualTo(settings);
    }

    static ResponseEntity<String> proxiedSelect() {
        return http.getForEntity(PROXIED_REPOSITORY + "?query={q}", String.class, "SELECT ?o WHERE { ?s ?p ?o }");
    }

    @Test
    void proxyUploadsAndQueriesWithEachAuthMethod() throws IOException {
        // The main GraphDbStandIn server wants credentials, so NONE uses a second server with no
        // user.
        int openPort = freePort();
        new GraphDbStandIn(openPort, null, null);
        for (String method : List.of("NONE", "BASIC", "GDB")) {
            configure(method.equals("NONE") ? openPort : graphDbPort, method, "secret");
            // Each method stores its own literal, so finding it proves that method's upload and
            // query both got through.
            String turtle = "<urn:s> <urn:p> \"" + method + "\" .";
            http.postForEntity(PROXIED_REPOSITORY + "/statements", entity(turtle, "Content-Type", "text/turtle"), String.class);
            assertThat(proxiedSelect().getBody()).contains(method);
        }
    }

    @Test
    void proxyLogsInAgainWhenGraphDbForgetsItsToken() throws IOException {
        configure(graphDbPort, "GDB", "secret");
        assertThat(proxiedSelect().getStatusCodeValue()).isEqualTo(200);
        // A restarted GraphDbStandIn server on the same port has forgotten every token, so the
        // second 200 shows the proxy logged in again.
        graphDb.stop();
        graphDb = new GraphDbStandIn(graphDbPort, "admin", "secret");
        assertThat(proxiedSelect().getStatusCodeValue()).isEqualTo(200);
        // With a wrong password the login fails, and the proxy answers 401.
        configure(graphDbPort, "GDB", "wrong");
        assertThat(proxiedSelect().getStatusCodeValue()).isEqualTo(401);
    }

    @Test
    void resourceRedirectsToGraphDb() {
        configure(graphDbPort, "NONE", "");
        ResponseEntity<String> redirect = http.getForEntity("/graphdb-resource?resource={r}", String.class,
            "http://example.com/a b");
        assertThat(redirect.getStatusCodeValue()).isEqualTo(302);
        // The resource is form-encoded into uri: ":" and "/" become %3A and %2F, and the space
        // becomes +.
        assertThat(redirect.getHeaders().getLocation()).hasToString(
            "http://localhost:" + graphDbPort + "/resource?uri=http%3A%2F%2Fexample.com%2Fa+b");
    }

    /**
     * Runs last because it stops the shared server; unannotated tests sort before
     * Integer.MAX_VALUE.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void stopFreesThePortAndRefineKeepsItsProjectsInTheDataFolder() throws IOException {
        String id = createProject();
        ontoRefine.stop();
        // Binding the port again throws BindException unless stop released it.
        new ServerSocket(port).close();
        // Projects persist as <id>.project folders in the data folder after stop.
        assertThat(data.resolve(id + ".project")).isDirectory();
    }
}
