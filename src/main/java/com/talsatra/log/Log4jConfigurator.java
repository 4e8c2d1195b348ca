package com.talsatra.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.FileWatchdog;

/**
 * Configures log4j, first to the console and then from the user's properties file.
 */
public final class Log4jConfigurator {
    private static final Logger LOG = Logger.getLogger(Log4jConfigurator.class);

    private Log4jConfigurator() {}

    /**
     * Logs to the console at the given level, until a configuration file is read.
     */
    public static void configureDefault(Level level) {
        LogManager.resetConfiguration();
        Logger root = Logger.getRootLogger();
        root.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p [%c{1}] %m%n")));
        root.setLevel(level);
    }

    /**
     * Configures log4j from the given properties file, in which the base properties can be used as
     * {@code ${key}}, and reads it again whenever it changes, checking every delayMs.
     */
    public static void configureAndWatch(final Properties base, final File file, long delayMs) {
        // FileWatchdog's constructor already configures once, through doOnChange; the captured
        // base and file are set before it runs, which fields of a named subclass would not be.
        FileWatchdog watchdog = new FileWatchdog(file.getPath()) {
            @Override
            protected void doOnChange() {
                configure(base, file);
            }
        };
        watchdog.setName("Log4jConfigurator - " + file.getName());
        watchdog.setDelay(delayMs);
        watchdog.start();
    }

    private static void configure(Properties base, File file) {
        Properties props = new Properties();
        props.putAll(base);
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            LOG.error("Could not read " + file + "; the logging configuration is unchanged.", e);
            return;
        }
        PropertyConfigurator.configure(props);
    }
}
