/*
 * Reads and updates the GraphDB settings held by the one properties bean. getConfigurations
 * returns the bean itself rather than a copy, and updateConfigurations writes the three fields
 * onto it, so a new Auth instance makes GraphDbAuthService log in again.
 */
package com.zenvatra.ontorefine.graphdb.service;

import com.zenvatra.ontorefine.graphdb.config.GraphDbConfigurationProperties;
import com.zenvatra.ontorefine.graphdb.model.GraphDbConfigurations;

import org.springframework.stereotype.Service;

@Service
public class MutableGraphDbConfigurationsService {

    private final GraphDbConfigurationProperties properties;

    public MutableGraphDbConfigurationsService(GraphDbConfigurationProperties properties) {
        this.properties = properties;
    }

    public GraphDbConfigurations getConfigurations() {
        return properties;
    }

    public void updateConfigurations(GraphDbConfigurations configurations) {
        properties.setAddress(configurations.getAddress());
        properties.setRepository(configurations.getRepository());
        properties.setAuth(configurations.getAuth());
    }
}
