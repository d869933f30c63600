/*
 * Builds the listeners handed to the Spring application: a single listener that, once the
 * environment is prepared and before the application context is created, passes that environment
 * and the application to a new OntoRefineConfigurations for post-processing.
 */
package com.zenvatra.ontorefine;

import com.zenvatra.ontorefine.config.OntoRefineConfigurations;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;

public final class OntoRefineAppListenerRegistry {

    private OntoRefineAppListenerRegistry() {
    }

    public static ApplicationListener<?>[] getListeners() {
        return new ApplicationListener<?>[] {new ApplicationListener<ApplicationEnvironmentPreparedEvent>() {
            @Override
            public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
                new OntoRefineConfigurations().postProcessEnvironment(event.getEnvironment(),
                    event.getSpringApplication());
            }
        }};
    }
}
