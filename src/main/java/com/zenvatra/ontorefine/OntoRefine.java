package com.zenvatra.ontorefine;

import com.zenvatra.ontorefine.config.OntoRefineAddressProvider;
import com.zenvatra.ontorefine.config.OntoRefineConfigurations;
import com.zenvatra.ontorefine.exceptions.OntoRefineRuntimeException;
import com.zenvatra.ontorefine.refine.RefineRepositoryController;

import java.nio.file.Paths;

import org.eclipse.rdf4j.http.server.protocol.ProtocolController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.handler.BeanNameUrlHandlerMapping;

@EnableWebMvc
@SpringBootApplication
public class OntoRefine {
    public static final String NAME = OntoRefine.class.getSimpleName();

    private static final Logger LOGGER = LoggerFactory.getLogger(OntoRefine.class);
    private static final int COMPATIBLE_JAVA = 15;
    /**
     * Set by main and read by stop; being static, it holds a single context per JVM, and it stays
     * null until run returns.
     */
    private static ApplicationContext context;

    public static void main(String[] args) {
        verifyJavaCompatibility();
        context = new SpringApplicationBuilder(OntoRefine.class)
            .listeners(OntoRefineAppListenerRegistry.getListeners())
            .run(args);
    }

    /**
     * Only the feature number is compared: 17.0.2 gives 17 > 15 and throws, while 15.0.1 passes.
     * It runs before Spring starts, so no context exists on failure.
     */
    private static void verifyJavaCompatibility() {
        // for now Refine is incompatible with Java 16+
        if (Runtime.version().feature() > COMPATIBLE_JAVA) {
            throw new OntoRefineRuntimeException(
                "The application was started with incompatible Java version: ["
                    + Runtime.version() + "]. "
                    + "Please use version less or equal to [" + COMPATIBLE_JAVA + "]."
            );
        }
    }

    public void start(String[] args) {
        main(args);
    }

    /**
     * Closes the context through SpringApplication.exit; the static field is not cleared
     * afterwards.
     */
    public void stop() {
        if (context != null) {
            SpringApplication.exit(context);
        }
    }

    /**
     * Required so that beans whose names start with "/", like the two below, are served at their
     * bean name used as a URL pattern.
     */
    @Bean
    public BeanNameUrlHandlerMapping beanNameUrlHandlerMapping() {
        return new BeanNameUrlHandlerMapping();
    }

    @Bean("/repositories/*")
    public RefineRepositoryController repositoryController() {
        return new RefineRepositoryController();
    }

    @Bean("/protocol")
    public ProtocolController protocolController() {
        return new ProtocolController();
    }

    @Bean
    public CommandLineRunner commandLineRunner(OntoRefineAddressProvider addressProvider,
                                               OntoRefineConfigurations configurations) {
        // Runs once after the context starts; relative paths are resolved against the working
        // directory for logging, and getConfig() must be non-null here.
        return args -> {
            LOGGER.info("Refine dist directory: {}",
                Paths.get(configurations.getDist()).toAbsolutePath());
            LOGGER.info("Refine data directory: {}",
                Paths.get(configurations.getData()).toAbsolutePath());
            LOGGER.info("Refine configuration: {}",
                configurations.getConfig().getPath().toAbsolutePath());
            LOGGER.info("Refine is running at {}", addressProvider.getOwnUrl());
        };
    }
}
