/*
 * Logging helpers whose info and debug methods discard all arguments.
 */
package com.brariro.ezhelp.lib;

public class LogUtil {
    public static final void info(String title, String message) {
    }

    public static final void debug(String title, String message) {
    }
}
