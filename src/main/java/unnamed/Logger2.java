package unnamed;

import timber.log.Timber;

/**
 * The app's logging facade over Timber. Every message goes to the trees planted with
 * {@link #plant(Timber.Tree)} (the logcat {@link DebugTree} and the file tree {@link FileLogTree}),
 * tagged with the simple name of the calling class unless a tag is given with {@link #tag(String)}.
 * Messages with arguments are formatted with {@link String#format(String, Object...)}.
 */
public final class Logger2 {

    private Logger2() {
    }

    /** Logcat tree: tags each message with the calling class. */
    public static class DebugTree extends Timber.DebugTree {
    }

    public static void plant(Timber.Tree tree) {
        Timber.plant(tree);
    }

    // ----- debug -----

    public static void debug(String message, Object... args) {
        tree(null).d(message, args);
    }

    public static void debug(Throwable t, String message, Object... args) {
        tree(null).d(t, message, args);
    }

    public static void debugFormat(String format, Object... args) {
        tree(null).d(format, args);
    }

    public static void log(String message, Object... args) {
        tree(null).d(message, args);
    }

    public static void d(String message, Object... args) {
        tree(null).d(message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        tree(null).d(t, message, args);
    }

    public static void d(Throwable t) {
        tree(null).d(t);
    }

    // ----- verbose -----

    public static void verbose(String message, Object... args) {
        tree(null).v(message, args);
    }

    public static void v(String message, Object... args) {
        tree(null).v(message, args);
    }

    // ----- info -----

    public static void info(String message, Object... args) {
        tree(null).i(message, args);
    }

    public static void i(String message, Object... args) {
        tree(null).i(message, args);
    }

    // ----- warn -----

    public static void warn(String message, Object... args) {
        tree(null).w(message, args);
    }

    public static void warn(Throwable t, String message, Object... args) {
        tree(null).w(t, message, args);
    }

    public static void warning(String message, Object... args) {
        tree(null).w(message, args);
    }

    public static void warnException(Throwable t, String message, Object... args) {
        tree(null).w(t, message, args);
    }

    public static void w(String message, Object... args) {
        tree(null).w(message, args);
    }

    // ----- error -----

    public static void error(String message, Object... args) {
        tree(null).e(message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        tree(null).e(t, message, args);
    }

    public static void error(Throwable t) {
        tree(null).e(t);
    }

    public static void logError(String message, Object... args) {
        tree(null).e(message, args);
    }

    public static void e(String message, Object... args) {
        tree(null).e(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        tree(null).e(t, message, args);
    }

    public static void exception(Throwable t) {
        tree(null).e(t);
    }

    public static void exception(Throwable t, String message, Object... args) {
        tree(null).e(t, message, args);
    }

    public static void logException(Throwable t) {
        tree(null).e(t);
    }

    // ----- tagged -----

    public static Tagged tag(String tag) {
        return new Tagged(tag);
    }

    public static Tagged forTag(String tag) {
        return new Tagged(tag);
    }

    public static Tagged withTag(String tag) {
        return new Tagged(tag);
    }

    /** A logger for one log domain (the SIP engine passes its domain names here). */
    public static Tagged getLogger(String domain) {
        return new Tagged(domain);
    }

    /** Logs everything under one fixed tag. */
    public static final class Tagged {

        private final String tag;

        Tagged(String tag) {
            this.tag = tag;
        }

        public void debug(String message, Object... args) {
            tree(tag).d(message, args);
        }

        public void log(String message, Object... args) {
            tree(tag).d(message, args);
        }

        public void message(String message, Object... args) {
            tree(tag).i(message, args);
        }

        public void info(String message, Object... args) {
            tree(tag).i(message, args);
        }

        public void warning(String message, Object... args) {
            tree(tag).w(message, args);
        }

        public void error(String message, Object... args) {
            tree(tag).e(message, args);
        }

        public void fatal(String message, Object... args) {
            tree(tag).wtf(message, args);
        }
    }

    /** Sets the tag for the next message: the given one, else the calling class's simple name. */
    private static Timber.Tree tree(String tag) {
        return Timber.tag(tag != null ? tag : callerTag());
    }

    private static String callerTag() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (!className.startsWith(Logger2.class.getName())) {
                String tag = className.substring(className.lastIndexOf('.') + 1);
                int inner = tag.indexOf('$');
                return inner > 0 ? tag.substring(0, inner) : tag;
            }
        }
        return "Logger2";
    }
}
