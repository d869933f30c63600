/*
 * Sends one HTTP request through a shared JDK HttpClient and returns the answer as a Spring
 * ResponseEntity holding the raw body bytes. The setters fill this object and build() returns it
 * unchanged, so uri, method and headers must be set before execute(); payload may stay null for an
 * empty body. Listed headers are dropped in both directions, and a failed send comes back as a 502
 * answer rather than an exception.
 */
package com.zenvatra.ontorefine.graphdb;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

// a request to GraphDB that is its own builder
class GdbRequest {

    /**
     * HTTP/1.1 is forced, so the client never tries an HTTP/2 upgrade on plain http addresses.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    // headers of one connection, or that the HTTP client sets itself
    private static final Set<String> NOT_PASSED_ON = Set.of("connection", "content-length", "expect", "host",
        "transfer-encoding", "upgrade");

    private URI uri;
    private HttpMethod method;
    private Object payload;
    private HttpHeaders headers;

    static GdbRequest builder() {
        return new GdbRequest();
    }

    GdbRequest setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    GdbRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    GdbRequest setPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    GdbRequest setHeaders(HttpHeaders headers) {
        this.headers = headers;
        return this;
    }

    GdbRequest build() {
        return this;
    }

    ResponseEntity<Object> execute() {
        HttpRequest.BodyPublisher body = payload == null
            ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(payload.toString());
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).method(method.name(), body);
        // Names are lowercased because header names are case-insensitive. The JDK builder throws
        // IllegalArgumentException for restricted names such as host or connection, and header()
        // rejects a null value, hence both filters.
        headers.forEach((name, values) -> {
            if (!NOT_PASSED_ON.contains(name.toLowerCase())) {
                values.stream().filter(Objects::nonNull).forEach(value -> request.header(name, value));
            }
        });
        HttpResponse<byte[]> response;
        try {
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException e) {
            // For example, a refused connection gives status 502 with the exception's toString()
            // as the body.
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY).body(e.toString());
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        response.headers().map().forEach((name, values) -> {
            if (!NOT_PASSED_ON.contains(name.toLowerCase())) {
                responseHeaders.addAll(name, values);
            }
        });
        // HttpStatus.valueOf throws IllegalArgumentException for a code that Spring has no
        // constant for.
        return new ResponseEntity<>(response.body(), responseHeaders, HttpStatus.valueOf(response.statusCode()));
    }
}
