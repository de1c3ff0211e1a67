/*
 * Sends Timber log calls to an SLF4J logger whose output logback writes to rolling files under the
 * app's files directory. The constructor configures logback first and only then fetches the
 * logger, so the logger writes through the freshly configured root. log turns each call into one
 * "tag: message" line at the matching SLF4J level.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import timber.log.Timber;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tree for logging to a file
 */
public class FileLogTree extends Timber.Tree {


    public Logger logger;

    public FileLogTree(Context context) {
        configureFileAppender(context.getFilesDir() + "/logs");

        logger = LoggerFactory.getLogger(FileLogTree.class);
    }


    @Override
    protected void log(int priority, String tag, String message, Throwable t) {

        // VERBOSE is dropped before formatting; priorities matching none of the four cases below,
        // such as ASSERT, are dropped as well.
        if(priority == Log.VERBOSE)
            return;

        // A null tag becomes the text null, so the line reads "null: started".
        String log = tag + ": "+ message;

        switch(priority) {

            case Log.DEBUG: {

                logger.debug(log);
                break;

            }

            case Log.INFO: {

                logger.info(log);
                break;

            }

            case Log.WARN: {

                logger.warn(log);
                break;

            }

            case Log.ERROR: {

                logger.error(log);
                break;

            }
        }

    }


    public final void configureFileAppender(String path) {

         LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

         // reset removes appenders and settings left from an earlier configuration, so a second
         // call does not attach a second file appender.
         context.reset();

         RollingFileAppender appender = new RollingFileAppender();
         appender.setContext(context);
         appender.setAppend(true);
         appender.setFile(path+"/latest.log");

         // latest.log rolls over when it passes 2 MB or the day changes, into gzipped archives
         // named by date and the %i counter, such as .0.gz then .1.gz within one day; at most 5
         // days and 10 MB in total are kept.
         SizeAndTimeBasedRollingPolicy rollingPolicy = new SizeAndTimeBasedRollingPolicy();

         rollingPolicy.setFileNamePattern(path+"/%d{yyyy-MM-dd}.%i.gz");
         rollingPolicy.setTotalSizeCap(FileSize.valueOf("10mb"));

         rollingPolicy.setMaxHistory(5);
         rollingPolicy.setMaxFileSize(FileSize.valueOf("2mb"));

         rollingPolicy.setContext(context);
         // The policy needs its parent appender before start(), and both policy and encoder are
         // started before the appender that uses them.
         rollingPolicy.setParent(appender);

         rollingPolicy.start();

         PatternLayoutEncoder encoder = new PatternLayoutEncoder();
         encoder.setContext(context);
         encoder.setCharset(Charset.forName("UTF-8"));
         encoder.setPattern("%date %level [%thread] %msg%n");

         encoder.start();

         appender.setRollingPolicy(rollingPolicy);
         appender.setEncoder(encoder);

         appender.start();

         ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

         // DEBUG lets all four levels used in log through to the file.
         rootLogger.setLevel(Level.DEBUG);
         rootLogger.addAppender(appender);


         //Print status of internal logback activities
        StatusPrinter.print(context);


    }
}
