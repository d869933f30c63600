/*
 * Binds the "ontorefine"-prefixed settings (dist, data and config.path) together with server.host
 * and server.port. As an environment post-processor it supplies a data directory when none is
 * configured. When ontorefine.data is absent or equals the OS placeholder (compared ignoring
 * case), an OS-based path is stored in the field and in the JVM system property. It is also pushed
 * as a highest-precedence property source, so later binding resolves to that same path.
 */
package com.zenvatra.ontorefine.config;

import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

@org.springframework.context.annotation.Configuration
@ConfigurationProperties(prefix = "ontorefine")
public class OntoRefineConfigurations implements EnvironmentPostProcessor {

    private static final String OS_PLACEHOLDER = "$os-specific-directory$";

    private String dist;
    private String data;
    private Configuration config;

    @Value("${server.host}")
    private String hostname;

    @Value("${server.port}")
    private Integer port;

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        setOsBasedDataDir(environment);
    }

    private void setOsBasedDataDir(ConfigurableEnvironment environment) {
        // If nothing has been set on this instance, the value is read from the environment before
        // the placeholder check.
        if (this.data == null) {
            this.data = environment.getProperty("ontorefine.data");
        }
        if (this.data == null || OS_PLACEHOLDER.equalsIgnoreCase(this.data)) {
            var path = OntoRefineUserDir.getOsBasedPath();
            setData(path);
            var psName = OntoRefineConfigurations.class.getName() + "-osBasedDataDirectory";
            var ps = new MapPropertySource(psName, Map.of("ontorefine.data", path));
            // addFirst puts this source ahead of all others, so a placeholder value in application
            // properties is shadowed when binding happens.
            environment.getPropertySources().addFirst(ps);
        }
    }

    public String getDist() {
        return dist;
    }

    public void setDist(String dist) {
        this.dist = dist;
    }

    public String getData() {
        return data;
    }

    /**
     * Also writes the JVM system property, so a null argument makes System.setProperty throw
     * before the field is assigned.
     */
    public void setData(String data) {
        System.setProperty("ontorefine.data", data);
        this.data = data;
    }

    public Configuration getConfig() {
        return config;
    }

    public OntoRefineConfigurations setConfig(Configuration config) {
        this.config = config;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Nested holder bound from "ontorefine.config.path"; its setter returns this so calls can be
     * chained.
     */
    public static class Configuration {

        private Path path;

        public Path getPath() {
            return path;
        }

        public Configuration setPath(Path path) {
            this.path = path;
            return this;
        }
    }
}
