/*
 * Tailors Spring MVC to share the container with the Refine servlet. It allows CORS for all
 * Spring-mapped paths and registers a converter for AuthMethod request values. It also limits the
 * DispatcherServlet to a fixed set of URL patterns and makes handler matching use the whole
 * request path.
 */
package com.zenvatra.ontorefine.web;

import com.zenvatra.ontorefine.graphdb.model.AuthMethod;

import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletPath;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.UrlPathHelper;

@Configuration
public class OntoRefineServiceWebConfig implements WebMvcConfigurer {

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // With no further settings, the registry's default CORS rules apply to every path.
        registry.addMapping("/**");
    }

    @Override
    public void addFormatters(FormatterRegistry registry) {
        registry.addConverter(new AuthMethod.AuthTypeConverter());
    }

    // Refine's servlet takes every other path, so Spring's endpoints are mapped one by one
    @Bean(DispatcherServletAutoConfiguration.DEFAULT_DISPATCHER_SERVLET_REGISTRATION_BEAN_NAME)
    public ServletRegistrationBean<DispatcherServlet> dispatcherServletRegistration(DispatcherServlet servlet) {
        // Registering under the default bean name replaces Spring Boot's own dispatcher
        // registration, which would otherwise be mapped to "/".
        return new ServletRegistrationBean<>(servlet, "/protocol", "/repositories/*", "/configurations/*",
            "/graphdb-proxy/*", "/graphdb-resource", "/error");
    }

    @Bean
    public DispatcherServletPath dispatcherServletPath() {
        return () -> "/";
    }

    @Override
    public void configurePathMatch(PathMatchConfigurer configurer) {
        UrlPathHelper urlPathHelper = new UrlPathHelper();
        urlPathHelper.setAlwaysUseFullPath(true);
        configurer.setUrlPathHelper(urlPathHelper);
    }
}
