/*
 * Wraps log4j behind Android-style static calls: each tag is prefixed and mapped to a cached log4j
 * logger, and each message is formatted with time, thread and tag, then cut to a maximum length
 * before being written. Trace and debug messages are formatted only when their level is enabled;
 * warn and error always format.
 */
package com.telsaria.taxidroid.app;

import com.telsaria.taxidroid.app.utils.TimeProvider;

import java.util.HashMap;
import java.util.Map;

public class Logger {
    private static Map<String, org.apache.log4j.Logger> loggers = new HashMap<String, org.apache.log4j.Logger>();

    /**
     * Synchronized because the cache is a plain HashMap shared by every calling thread.
     */
    private static synchronized org.apache.log4j.Logger getLogger(String tag) {
        String s = C.LOG_TAG_PREFIX + tag;
        if (!loggers.containsKey(s)) {
            loggers.put(s, org.apache.log4j.Logger.getLogger(s));
        }
        return loggers.get(s);
    }

    public static void setMaxLogLenght(int maxLogLenght) {
        Logger.maxLogLenght = maxLogLenght;
    }

    public static int getMaxLogLenght() {
        return maxLogLenght;
    }

    private static int maxLogLenght = 10 * 1024;

    /**
     * Renders hour:minute:second/day-of-month, then thread name and tag in brackets, then the
     * message.
     */
    private static final String format = "%1$tH:%1$tM:%1$tS/%1$td [%2$s, %3$s] %4$s";

    private static String getMessage(String tag, String msg) {
        String formattedMsg = String.format(format, TimeProvider.getDate(), Thread.currentThread().getName(), tag, msg);
        // A message of exactly the limit length also gets "..." appended; with a limit of 10240, a
        // 12000-character line becomes its first 10240 characters plus "...".
        if (formattedMsg.length() >= maxLogLenght) {
            formattedMsg = formattedMsg.substring(0, maxLogLenght) + "...";
        }
        return formattedMsg;
    }

    public static void v(String tag, String msg) {
        org.apache.log4j.Logger logger = getLogger(tag);
        if (logger.isTraceEnabled())
            logger.trace(getMessage(tag, msg));
    }

    public static void d(String tag, String msg) {
        org.apache.log4j.Logger logger = getLogger(tag);
        if (logger.isDebugEnabled())
            logger.debug(getMessage(tag, msg));
    }

    public static void w(String tag, String msg) {
        org.apache.log4j.Logger logger = getLogger(tag);
        logger.warn(getMessage(tag, msg));
    }

    public static void e(String tag, String msg) {
        org.apache.log4j.Logger logger = getLogger(tag);
        logger.error(getMessage(tag, msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        org.apache.log4j.Logger logger = getLogger(tag);
        logger.error(getMessage(tag, msg), t);
    }
}
