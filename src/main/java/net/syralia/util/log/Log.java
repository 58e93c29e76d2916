package net.syralia.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to standard error. The level runs from 1 (debug) to 8 (fatal); lines below
 * level 2 are left out. The category is a bit set naming the part of the server that logs.
 */
public class Log {

    private static final int MIN_LEVEL = 2;

    public static void log(Object src, String msg) {
        log(src, msg, MIN_LEVEL, 0, null);
    }

    public static void log(Object src, String msg, int level, int category) {
        log(src, msg, level, category, null);
    }

    public static void log(Object src, String msg, int level, int category, ThreadLogInfo info) {
        if (level < MIN_LEVEL) {
            return;
        }
        String thread = info != null ? info.toString() : Thread.currentThread().getName();
        String source = src == null ? "-" : src.getClass().getSimpleName();
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        System.err.println(time + " [" + thread + "] L" + level + " C" + category + " " + source + ": " + msg);
    }
}
