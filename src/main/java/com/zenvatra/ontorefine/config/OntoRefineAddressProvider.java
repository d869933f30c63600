/*
 * Builds the application's base URL from the configured host and port, and falls back to the
 * loopback host name when server.host is blank.
 */
package com.zenvatra.ontorefine.config;

import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class OntoRefineAddressProvider {

    private final OntoRefineConfigurations ontoRefineConfigurations;
    private final String hostname;

    public OntoRefineAddressProvider(OntoRefineConfigurations ontoRefineConfigurations) {
        this.ontoRefineConfigurations = ontoRefineConfigurations;
        // Resolved once at construction and used only when the configured host is blank or empty.
        this.hostname = InetAddress.getLoopbackAddress().getHostName();
    }

    public String getOwnUrl() {
        return String.format("http://%s:%s", getHostname(), ontoRefineConfigurations.getPort());
    }

    private String getHostname() {
        return StringUtils.defaultIfBlank(ontoRefineConfigurations.getHostname(), this.hostname);
    }
}
