/*
 * A static logging facade. initialize either runs a caller-supplied callback or sets up logback
 * with a Logcat appender on the root logger, and in both cases it then fetches a logger named by
 * kLogName. Each level method formats the tag and message and sends them through that logger.
 * Before initialize has run, a method writes a "not initialized" line and then the message
 * straight to android.util.Log. Calls made before initialization therefore still reach Logcat, but
 * without the logback pattern.
 */
package com.quatevia.barcodecore;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {
    public interface LogInitialCallback{
        void onInitialize();
    }

    private static String kLogName = "LOG";
    /**
     * Stays null until initialize runs; every level method checks it to choose between logback and
     * android.util.Log.
     */
    private static Logger _log = null;

    public static void initialize(){
        initialize(null);
    }

    /**
     * A non-null callback replaces the default Logcat configuration entirely; the logger is
     * fetched after either path.
     */
    public static void initialize(LogInitialCallback callback){
        if(null != callback){
            callback.onInitialize();
        }
        else {
            Log.configureLogbackDirectly();
        }

        Log._log = LoggerFactory.getLogger(kLogName);
    }

    private static void configureLogbackDirectly() {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset removes appenders and settings from any earlier configuration, so calling
        // initialize again leaves a single Logcat appender on the root logger.
        lc.reset();

        // setup LogcatAppender
        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setContext(lc);
        encoder2.setPattern("[%thread] %-5level %msg%n");
        // The encoder is given its context and pattern and started before the appender that uses
        // it is started.
        encoder2.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(encoder2);
        logcatAppender.start();

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        // Attaching the appender to the root logger means the "LOG" logger inherits it, so its
        // output reaches Logcat.
        root.addAppender(logcatAppender);
    }

    public static void i(String tag, String message)
    {
        if(null != _log){
            // For tag "Scanner" and message "opened", the text is "Scanner-opened" plus a line
            // separator from %n, and the encoder pattern adds another one.
            _log.info(String.format("%s-%s%n", tag, message));
        }
        else {
            // Before initialization each call produces two Logcat lines: a warning that logging is
            // not initialized, then the message at its own level.
            android.util.Log.w(tag, "Log is not initialized");
            android.util.Log.i(tag, message);
        }
    }

    public static void d(String tag, String message)
    {
        if(null != _log){
            _log.debug(String.format("%s-%s%n", tag, message));
        }
        else {
            android.util.Log.w(tag, "Log is not initialized");
            android.util.Log.d(tag, message);
        }

    }

    public static void e(String tag, String message)
    {
        if(null != _log){
            _log.error(String.format("%s-%s%n", tag, message));
            _log.error("%s - %s%n", tag, message);
        }
        else {
            android.util.Log.e(tag, "Log is not initialized");
            android.util.Log.e(tag, message);
        }
    }

    public static void w(String tag, String message)
    {
        if(null != _log){
            _log.warn(String.format("%s-%s%n", tag, message));
        }
        else {
            android.util.Log.w(tag, "Log is not initialized");
            android.util.Log.w(tag, message);
        }
    }

    public static void v(String tag, String message)
    {
        if(null != _log){
            _log.trace(String.format("%s-%s%n", tag, message));
        }
        else {
            android.util.Log.w(tag, "Log is not initialized");
            android.util.Log.v(tag, message);
        }
    }

    public static void w(String tag, String message, Throwable throwable)
    {
        if(null != _log){
            // Passing the throwable as a separate argument lets logback print its stack trace
            // after the message.
            _log.warn(String.format("%s-%s%n", tag, message), throwable);
        }
        else {
            android.util.Log.w(tag, "Log is not initialized");
            android.util.Log.w(tag, message, throwable);
        }
    }

    public static void e(String tag, String message, Throwable throwable)
    {
        if(null != _log){
            _log.error(String.format("%s-%s%n", tag, message), throwable);
        }
        else {
            android.util.Log.e(tag, "Log is not initialized");
            android.util.Log.e(tag, message, throwable);
        }
    }
}
