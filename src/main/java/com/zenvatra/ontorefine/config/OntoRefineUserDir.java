/*
 * Gives the per-user application data folder with OntoRefine.NAME appended, chosen by the
 * lowercase os.name prefix: the APPDATA folder on Windows, ~/Library/Application Support on macOS,
 * and ~/.local/share on any other OS.
 */
package com.zenvatra.ontorefine.config;

import com.zenvatra.ontorefine.OntoRefine;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class OntoRefineUserDir {

    private OntoRefineUserDir() {
    }

    public static String getOsBasedPath() {
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");
        Path base;
        if (os.startsWith("windows")) {
            base = Paths.get(System.getenv("APPDATA"));
        } else if (os.startsWith("mac")) {
            base = Paths.get(home, "Library", "Application Support");
        } else {
            base = Paths.get(home, ".local", "share");
        }
        return base.resolve(OntoRefine.NAME).toString();
    }
}
