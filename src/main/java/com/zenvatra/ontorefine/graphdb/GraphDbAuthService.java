/*
 * Adds GraphDB authentication to outgoing headers according to the current Auth settings: nothing
 * for NONE, Basic credentials for BASIC, and for GDB a token. The token is obtained by POSTing the
 * credentials as JSON to <address>/rest/login, read from the answer's Authorization header and
 * cached. The cache is reused only while the settings still hold the same Auth instance it was
 * fetched for. Replacing that instance forces a new login, and addHeaderWithFreshGdbToken forces
 * one directly.
 */
package com.zenvatra.ontorefine.graphdb;

import com.zenvatra.ontorefine.graphdb.config.GraphDbConfigurationProperties;
import com.zenvatra.ontorefine.graphdb.model.GraphDbConfigurations.Auth;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.ObjectMapper;

class GraphDbAuthService {

    private final GraphDbConfigurationProperties configurations;
    private volatile String gdbToken;
    // the settings that the token was given for: new settings need a new token
    private volatile Auth gdbTokenAuth;

    GraphDbAuthService(GraphDbConfigurationProperties configurations) {
        this.configurations = configurations;
    }

    void addAuthHeaders(HttpHeaders headers) {
        Auth auth = configurations.getAuth();
        switch (auth.getMethod()) {
            case BASIC:
                headers.setBasicAuth(auth.getUsername(), auth.getPassword());
                break;
            case GDB:
                // Compared by identity: changing fields of the same Auth in place keeps the old
                // token.
                if (gdbToken == null || gdbTokenAuth != auth) {
                    addHeaderWithFreshGdbToken(headers);
                } else {
                    headers.set(HttpHeaders.AUTHORIZATION, gdbToken);
                }
                break;
            default:
                break;
        }
    }

    void addHeaderWithFreshGdbToken(HttpHeaders headers) {
        gdbTokenAuth = configurations.getAuth();
        // A login answer without an Authorization header, e.g. a 401 for wrong credentials, stores
        // null, so the next GDB call logs in again.
        gdbToken = login(gdbTokenAuth);
        headers.set(HttpHeaders.AUTHORIZATION, gdbToken);
    }

    private String login(Auth auth) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String credentials = new ObjectMapper().createObjectNode()
            .put("username", auth.getUsername())
            .put("password", auth.getPassword())
            .toString();
        URI uri = URI.create(StringUtils.appendIfMissing(configurations.getAddress(), "/") + "rest/login");
        return GdbRequest.builder()
            .setUri(uri)
            .setMethod(HttpMethod.POST)
            .setPayload(credentials)
            .setHeaders(headers)
            .build()
            .execute()
            .getHeaders()
            .getFirst(HttpHeaders.AUTHORIZATION);
    }
}
