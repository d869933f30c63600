package com.zenvatra.ontorefine.graphdb;

import com.zenvatra.ontorefine.graphdb.config.GraphDbConfigurationProperties;
import com.zenvatra.ontorefine.graphdb.model.AuthMethod;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
class GraphDbProxyController {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphDbProxyController.class);
    private static final String GDB_RESOURCE_PATH = "graphdb-resource";
    private static final String GRAPHDB_PROXY = "graphdb-proxy";
    private static final String REQUEST_PATH = GRAPHDB_PROXY + "/**";
    private static final String REPOSITORY_PLACEHOLDER = "repository_placeholder";
    private static final String REPO_HEADER = "X-GraphDB-Repository";

    private final GraphDbConfigurationProperties configurations;
    private final GraphDbAuthService graphDbAuthService;

    GraphDbProxyController(GraphDbConfigurationProperties configurations) {
        this.configurations = configurations;
        // Built here rather than injected, so it shares only the configuration object with this
        // controller.
        this.graphDbAuthService = new GraphDbAuthService(configurations);
    }

    @RequestMapping(GDB_RESOURCE_PATH)
    public void redirectToServices(@RequestParam String resource, HttpServletResponse response) {
        final String url = StringUtils.appendIfMissing(configurations.getAddress(), "/");
        final String encodedResource = URLEncoder.encode(resource, StandardCharsets.UTF_8);
        response.setHeader(HttpHeaders.LOCATION, String.format("%sresource?uri=%s", url, encodedResource));
        response.setStatus(HttpStatus.FOUND.value());
    }

    @RequestMapping(REQUEST_PATH)
    public ResponseEntity<Object> executeInGraphDb(@RequestBody(required = false) String payload,
                                                   HttpMethod method,
                                                   HttpServletRequest request) {
        URI uri = getRedirectUri(request);
        LOGGER.debug("Proxying {} request: {} to {}", method, request.getRequestURL(), uri);
        HttpHeaders headers = copyOriginalHeaders(request);
        addGraphDBHeaders(headers);
        overrideEncoding(headers, request);
        // Passing 2 permits at most three calls in total: the original plus two retries.
        return execute(uri, method, payload, headers, 2);
    }

    private URI getRedirectUri(HttpServletRequest request) {
        String redirectPath = getRedirectPath(request);
        redirectPath = replaceRepositoryPlaceholder(redirectPath);
        // build(true) treats the components as already encoded, so the query copied verbatim from
        // the request is not encoded a second time; an illegal character in it makes build throw.
        return UriComponentsBuilder
            .fromUriString(configurations.getAddress())
            .path(redirectPath)
            .query(request.getQueryString())
            .build(true)
            .toUri();
    }

    private String getRedirectPath(HttpServletRequest request) {
        String originalUri = request.getRequestURI();
        // Strips the leading "/graphdb-proxy":
        // "/graphdb-proxy/repositories/repository_placeholder/size" becomes
        // "/repositories/repository_placeholder/size".
        return originalUri.substring(("/" + GRAPHDB_PROXY).length());
    }

    private String replaceRepositoryPlaceholder(String redirectPath) {
        String repository = configurations.getRepository();
        // Every occurrence in the path is replaced, not just the first.
        return redirectPath.replace(REPOSITORY_PLACEHOLDER, repository);
    }

    private HttpHeaders copyOriginalHeaders(HttpServletRequest request) {
        HttpHeaders headers = new HttpHeaders();
        // getHeader returns only the first value of each header name, so only that value is
        // forwarded for multi-valued headers.
        request.getHeaderNames().asIterator().forEachRemaining(name -> headers.add(name, request.getHeader(name)));

        return headers;
    }

    private void addGraphDBHeaders(HttpHeaders headers) {
        // add rather than set, so a repository header sent by the client stays alongside the
        // configured one.
        headers.add(REPO_HEADER, configurations.getRepository());
        graphDbAuthService.addAuthHeaders(headers);
    }

    private void overrideEncoding(HttpHeaders headers, HttpServletRequest request) {
        // set replaces any Accept-Charset the client sent with the request's declared character
        // encoding.
        headers.set(HttpHeaders.ACCEPT_CHARSET, request.getCharacterEncoding());
    }

    private ResponseEntity<Object> execute(URI uri,
                                           HttpMethod method,
                                           Object payload,
                                           HttpHeaders headers,
                                           int retries) {
        ResponseEntity<Object> response = buildRequest(uri, method, payload, headers).execute();
        // A retry happens only when all three conditions hold. With retries=2, a first 401
        // triggers a refresh and retries becomes 1; a second 401 triggers another refresh and
        // retries becomes 0; the third response is then returned even if it is 401.
        if (HttpStatus.UNAUTHORIZED.equals(response.getStatusCode())
            && AuthMethod.GDB.equals(configurations.getAuth().getMethod())
            && retries > 0) {
            // Changes the shared headers object itself, so the new token carries into the
            // recursive call.
            graphDbAuthService.addHeaderWithFreshGdbToken(headers);
            retries--;
            return execute(uri, method, payload, headers, retries);
        }

        return response;
    }

    private GdbRequest buildRequest(URI uri, HttpMethod method, Object payload, HttpHeaders headers) {
        return GdbRequest.builder()
            .setUri(uri)
            .setMethod(method)
            .setPayload(payload)
            .setHeaders(headers)
            .build();
    }
}
