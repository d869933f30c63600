/*
 * Refine servlet that points Butterfly at the given dist folder and answers the refine.data init
 * parameter with the given data folder. After Refine's own init, it replaces each command that a
 * loaded CommandEnhancement names.
 */
package com.zenvatra.refine.enhanced.commands;

import com.google.refine.RefineServlet;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class EnhancedOntoRefineServlet extends RefineServlet {

    private static final long serialVersionUID = 1L;

    private final transient CommandEnhancements.EnhancementsLoader<CommandEnhancement> loader;
    private final String data;
    private final String dist;

    public EnhancedOntoRefineServlet(CommandEnhancements.EnhancementsLoader<CommandEnhancement> loader,
                                     String data, String dist) {
        this.loader = loader;
        this.data = data;
        this.dist = dist;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Butterfly loads its properties and modules from the dist folder
        System.setProperty("butterfly.home", dist);
        System.setProperty("butterfly.properties", new File(dist, "WEB-INF/butterfly.properties").getPath());
        // The properties must be set before super.init, and the enhancements registered after it,
        // so each one overrides the command Refine put at that path.
        super.init(config);
        for (CommandEnhancement enhancement : loader.load(CommandEnhancement.class)) {
            // Unregistering first frees the path, since registerOneCommand leaves an existing
            // command in place.
            unregisterCommand(enhancement.getCommandPath());
            registerOneCommand(enhancement.getCommandPath(), enhancement);
        }
    }

    @Override
    public String getInitParameter(String name) {
        return "refine.data".equals(name) ? data : super.getInitParameter(name);
    }
}
