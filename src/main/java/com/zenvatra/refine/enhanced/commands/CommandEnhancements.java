/*
 * Holds only EnhancementsLoader, a function that gives a collection of instances of a requested
 * class.
 */
package com.zenvatra.refine.enhanced.commands;

import java.util.Collection;

public final class CommandEnhancements {

    private CommandEnhancements() {
    }

    @FunctionalInterface
    public interface EnhancementsLoader<T> {
        Collection<T> load(Class<T> type);
    }
}
