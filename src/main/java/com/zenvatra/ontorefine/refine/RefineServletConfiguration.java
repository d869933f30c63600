/*
 * Registers the OntoRefine servlet, a CORS filter bound to that servlet, and the multipart
 * resolver used for uploads. The servlet is built from the OntoRefine data and dist settings and
 * from a loader that collects command enhancements from the Spring context. The CORS filter takes
 * the servlet registration bean, so it applies only to requests mapped to that servlet. Both the
 * servlet URL mapping and the allowed origins come from properties.
 */
package com.zenvatra.ontorefine.refine;

import com.zenvatra.ontorefine.config.OntoRefineConfigurations;
import com.zenvatra.refine.enhanced.commands.CommandEnhancement;
import com.zenvatra.refine.enhanced.commands.CommandEnhancements;
import com.zenvatra.refine.enhanced.commands.EnhancedOntoRefineServlet;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

@Configuration
public class RefineServletConfiguration {
    @Value("${openrefine.servlet.mapping}")
    private String openRefineServletMapping;

    @Value("${ontorefine.cors.origins}")
    private List<String> corsOrigins;

    @Bean
    public ServletRegistrationBean<EnhancedOntoRefineServlet> registerRefineServlet(ApplicationContext context,
            OntoRefineConfigurations ontoRefineConfigurations) {
        final ServletRegistrationBean<EnhancedOntoRefineServlet> servlet = new ServletRegistrationBean<>(
                getServletInstance(context, ontoRefineConfigurations), openRefineServletMapping);
        // A positive load-on-startup value makes the container initialise the servlet at startup
        // instead of on its first request.
        servlet.setLoadOnStartup(1);
        servlet.setInitParameters(Map.of("refine.version", "", "refine.revision", "1", "refine.autosave", "5"));

        return servlet;
    }

    private EnhancedOntoRefineServlet getServletInstance(ApplicationContext context, OntoRefineConfigurations configs) {
        // The lookup runs each time the servlet asks for a class, returning every bean of that
        // type currently in the context.
        final CommandEnhancements.EnhancementsLoader<CommandEnhancement> loader = clazz -> {
            return context.getBeansOfType(clazz).values();
        };
        return new EnhancedOntoRefineServlet(loader, configs.getData(), configs.getDist());
    }

    @Bean
    public FilterRegistrationBean<CorsFilter> registerCorsFilter(ServletRegistrationBean<EnhancedOntoRefineServlet> refineServletRegistration) {

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        CorsConfiguration config = new CorsConfiguration();
        // Only the configured origins are allowed, while any header and any method is accepted.
        config.setAllowedOrigins(corsOrigins);
        config.addAllowedHeader("*");
        config.addAllowedMethod("*");
        source.registerCorsConfiguration("/**", config);

        FilterRegistrationBean<CorsFilter> bean = new FilterRegistrationBean<>(
                new CorsFilter(source), refineServletRegistration);
        // Order 0 places this filter early among the registered filters.
        bean.setOrder(0);
        return bean;
    }

    @Bean
    public RefineMultipartResolver refineMultipartResolver() {
        RefineMultipartResolver refineMultipartResolver = new RefineMultipartResolver();
        // The arithmetic is done in int: 50*1024*1024*10 = 524,288,000 bytes, which stays below
        // Integer.MAX_VALUE.
        refineMultipartResolver.setMaxUploadSize(50 * 1024 * 1024 * 10); // set file upload limit to 500 MB
        // 25*1024*1024*10 = 262,144,000 bytes, which is half of the upload cap.
        refineMultipartResolver.setMaxInMemorySize(25 * 1024 * 1024 * 10); // threshold for the file upload set to 250 MB
        return refineMultipartResolver;
    }
}
