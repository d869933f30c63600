/*
 * Spring binds graphdb.* properties onto this component, e.g. graphdb.auth.method, and this single
 * instance holds the live settings.
 */
package com.zenvatra.ontorefine.graphdb.config;

import com.zenvatra.ontorefine.graphdb.model.GraphDbConfigurations;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "graphdb")
public class GraphDbConfigurationProperties extends GraphDbConfigurations {
}
