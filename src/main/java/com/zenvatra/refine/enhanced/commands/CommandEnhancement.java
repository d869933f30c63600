package com.zenvatra.refine.enhanced.commands;

import com.google.refine.commands.Command;

/**
 * A Refine command that is added under its path, e.g. "core/get-rows", in place of any registered there.
 */
public abstract class CommandEnhancement extends Command {

    /**
     * Path under /command/ of the replaced command, e.g. core/get-csrf-token.
     */
    public abstract String getCommandPath();
}
