package com.bellemex.internal.logging;

import android.util.Log;

import java.util.regex.Pattern;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * This is an implementation of an SLF4J logger for Android. It basically
 * wraps the Android specific logging calls of the {@link android.util.Log}
 * class and uses an SLF4J style {@link FormattingTuple}
 * for lazy evaluation and some position parameter formatting.
 *
 * This class supports setting a LogLevel to optimize your runtime
 * applications by disabling log calls, for instance by using the <code>setLogLevel</code>
 * method of this class. If not set explicitly the logging level is TRACE.
 *
 * Logging as a whole can be switched off and on with <code>disable</code> and <code>enable</code>.
 *
 * A <code>Logger</code> has a
 * <em>name</em>, which is given to the constructor and is used to find the calling
 * class (including its inner and anonymous classes) in the stack trace.
 */
public class Logger extends MarkerIgnoringBase {

    /**
     * Every instance writes under this single tag, so filtering logcat by tag shows all output
     * together; the logger name shows up only in the bracketed caller prefix.
     */
    private static final String LOG_TAG = "BELLEMEX SDK";
    private static final String NO_MESSAGE = "";
    /**
     * Shared placeholder returned when no stack frame matches, so determineCaller never returns
     * null and formattedMessage needs no null check; its line number is 0.
     */
    private static final StackTraceElement NOT_FOUND = new StackTraceElement(NO_MESSAGE, NO_MESSAGE, NO_MESSAGE, 0);
    /**
     * Compiled once per instance because it is matched against every stack frame on each emitted
     * message.
     */
    private final Pattern classNamePattern;
    private LogLevel currentLoggingLevel;

    /**
     * Checked before the level, so disable() silences every level whatever currentLoggingLevel is.
     */
    private boolean loggingEnabled = true;

    /**
     * The log levels of the Bellemex SDK, each mapped to its Android log priority.
     */
    private static enum LogLevel {

        /**
         * Each constant carries its android.util.Log priority; isLevelEnabled compares these
         * integers, not the ordinals, so declaration order does not affect filtering.
         */
        TRACE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        WTF(Log.ASSERT);

        private final int androidLevel;

        LogLevel(int level) {
            androidLevel = level;
        }

        public int androidLogLevel() {
            return androidLevel;
        }
    }

    /**
     * Constructor method. Initiates the naming of an instance of this class, using the TRACE logging level
     * @param name
     */
    public Logger(String name) {
        // With this default the logger starts at TRACE, the lowest priority.
        this(name, LogLevel.TRACE);
    }

    /**
     * Constructor method. Initiates the naming and logging level of an instance of this class
     * @param name
     * @param loggingLevel
     */
    public Logger(String name, LogLevel loggingLevel) {
        super();

        // Stored in the name field inherited through MarkerIgnoringBase, which getName() reports.
        this.name = name;
        // Matches the name itself, or the name followed by one or more '$' and anything, so inner
        // and anonymous classes count as the caller too. For the name "com.bellemex.AdSpace",
        // both "com.bellemex.AdSpace" and "com.bellemex.AdSpace$1" match, while
        // "com.bellemex.AdSpaceView" does not.
        classNamePattern = Pattern.compile(name + "(\\$+.*)?");
        currentLoggingLevel = loggingLevel;
    }

    /**
     * Sets the logging level
     */
    public void setLogLevel(LogLevel logLevel) {
        currentLoggingLevel = logLevel;
    }

    /**
     * Method for enabling the Bellemex SDK logging.
     */
    public void enable() {
        loggingEnabled = true;
    }

    /**
     * Method for disabling the Bellemex SDK logging.
     */
    public void disable() {
        loggingEnabled = false;
    }

    /**
     * Helper function that checks if a certain logging level is currently allowed.
     */
    private boolean isLevelEnabled(LogLevel logLevel) {
        // The enabled flag short-circuits the comparison; the is*Enabled methods and every log
        // call go through here.
        return loggingEnabled && (logLevel.androidLogLevel() >= currentLoggingLevel.androidLogLevel());
    }

    /**
     * Is the logger instance enabled for the TRACE level?
     *
     * @return True if this Logger is enabled for the TRACE level,
     *         false otherwise.
     */
    public boolean isTraceEnabled() {
        return isLevelEnabled(LogLevel.TRACE);
    }

    /**
     * Log a message at the TRACE level.
     *
     * @param msg the message string to be logged
     */
    public void trace(String msg) {
        // With no arguments the message is taken literally, so a '{}' in it is not substituted.
        prepareMessageAndLog(LogLevel.TRACE, msg);
    }

    /**
     * Log a message at the TRACE level according to the specified format
     * and argument.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the TRACE level. </p>
     *
     * @param format    the format string
     * @param arg argument
     */
    public void trace(String format, Object arg) {
        prepareMessageAndLog(LogLevel.TRACE, format, arg);
    }

    /**
     * Log a message at the TRACE level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the TRACE level. </p>
     *
     * @param format the format string
     * @param arg1   the first argument
     * @param arg2   the second argument
     */
    public void trace(String format, Object arg1, Object arg2) {
        prepareMessageAndLog(LogLevel.TRACE, format, arg1, arg2);
    }

    /**
     * Log a message at the TRACE level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous string concatenation when the logger
     * is disabled for the TRACE level. However, this variant incurs the hidden
     * (and relatively small) cost of creating an <code>Object[]</code> before invoking the method,
     * even if this logger is disabled for TRACE. The variants taking
     * {@link #trace(String, Object) one} and {@link #trace(String, Object, Object) two}
     * arguments exist solely in order to avoid this hidden cost.</p>
     *
     * @param format    the format string
     * @param arguments a list of 3 or more arguments
     */
    public void trace(String format, Object... arguments) {
        prepareMessageAndLog(LogLevel.TRACE, format, arguments);
    }

    /**
     * Log an exception (throwable) at the TRACE level with an
     * accompanying message.
     *
     * @param msg the message accompanying the exception
     * @param t   the exception (throwable) to log
     */
    public void trace(String msg, Throwable t) {
        // The throwable arrives as the single vararg; MessageFormatter.arrayFormat hands it back
        // through getThrowable(), so it reaches Log with its stack trace, unless a '{}' in msg
        // consumes it as an argument.
        prepareMessageAndLog(LogLevel.TRACE, msg, t);
    }

    /**
     * Is the logger instance enabled for the DEBUG level?
     *
     * @return True if this Logger is enabled for the DEBUG level,
     *         false otherwise.
     */
    public boolean isDebugEnabled() {
        return isLevelEnabled(LogLevel.DEBUG);
    }

    /**
     * Log a message at the DEBUG level.
     *
     * @param msg the message string to be logged
     */
    public void debug(String msg) {
        prepareMessageAndLog(LogLevel.DEBUG, msg);
    }

    /**
     * Log a message at the DEBUG level according to the specified format
     * and argument.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the DEBUG level. </p>
     *
     * @param format the format string
     * @param arg    the argument
     */
    public void debug(String format, Object arg) {
        prepareMessageAndLog(LogLevel.DEBUG, format, arg);
    }

    /**
     * Log a message at the DEBUG level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the DEBUG level. </p>
     *
     * @param format the format string
     * @param arg1   the first argument
     * @param arg2   the second argument
     */
    public void debug(String format, Object arg1, Object arg2) {
        prepareMessageAndLog(LogLevel.DEBUG, format, arg1, arg2);
    }

    /**
     * Log a message at the DEBUG level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous string concatenation when the logger
     * is disabled for the DEBUG level. However, this variant incurs the hidden
     * (and relatively small) cost of creating an <code>Object[]</code> before invoking the method,
     * even if this logger is disabled for DEBUG. The variants taking
     * {@link #debug(String, Object) one} and {@link #debug(String, Object, Object) two}
     * arguments exist solely in order to avoid this hidden cost.</p>
     *
     * @param format    the format string
     * @param arguments a list of 3 or more arguments
     */
    public void debug(String format, Object... arguments) {
        prepareMessageAndLog(LogLevel.DEBUG, format, arguments);
    }

    /**
     * Log an exception (throwable) at the DEBUG level with an
     * accompanying message.
     *
     * @param msg the message accompanying the exception
     * @param t   the exception (throwable) to log
     */
    public void debug(String msg, Throwable t) {
        prepareMessageAndLog(LogLevel.DEBUG, msg, t);
    }

    /**
     * Is the logger instance enabled for the INFO level?
     *
     * @return True if this Logger is enabled for the INFO level,
     *         false otherwise.
     */
    public boolean isInfoEnabled() {
        return isLevelEnabled(LogLevel.INFO);
    }

    /**
     * Log a message at the INFO level.
     *
     * @param msg the message string to be logged
     */
    public void info(String msg) {
        prepareMessageAndLog(LogLevel.INFO, msg);
    }

    /**
     * Log a message at the INFO level according to the specified format
     * and argument.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the INFO level. </p>
     *
     * @param format the format string
     * @param arg    the argument
     */
    public void info(String format, Object arg) {
        prepareMessageAndLog(LogLevel.INFO, format, arg);
    }

    /**
     * Log a message at the INFO level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the INFO level. </p>
     *
     * @param format the format string
     * @param arg1   the first argument
     * @param arg2   the second argument
     */
    public void info(String format, Object arg1, Object arg2) {
        prepareMessageAndLog(LogLevel.INFO, format, arg1, arg2);
    }

    /**
     * Log a message at the INFO level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous string concatenation when the logger
     * is disabled for the INFO level. However, this variant incurs the hidden
     * (and relatively small) cost of creating an <code>Object[]</code> before invoking the method,
     * even if this logger is disabled for INFO. The variants taking
     * {@link #info(String, Object) one} and {@link #info(String, Object, Object) two}
     * arguments exist solely in order to avoid this hidden cost.</p>
     *
     * @param format    the format string
     * @param arguments a list of 3 or more arguments
     */
    public void info(String format, Object... arguments) {
        prepareMessageAndLog(LogLevel.INFO, format, arguments);
    }

    /**
     * Log an exception (throwable) at the INFO level with an
     * accompanying message.
     *
     * @param msg the message accompanying the exception
     * @param t   the exception (throwable) to log
     */
    public void info(String msg, Throwable t) {
        prepareMessageAndLog(LogLevel.INFO, msg, t);
    }

    /**
     * Is the logger instance enabled for the WARN level?
     *
     * @return True if this Logger is enabled for the WARN level,
     *         false otherwise.
     */
    public boolean isWarnEnabled() {
        return isLevelEnabled(LogLevel.WARN);
    }

    /**
     * Log a message at the WARN level.
     *
     * @param msg the message string to be logged
     */
    public void warn(String msg) {
        prepareMessageAndLog(LogLevel.WARN, msg);
    }

    /**
     * Log a message at the WARN level according to the specified format
     * and argument.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the WARN level. </p>
     *
     * @param format the format string
     * @param arg    the argument
     */
    public void warn(String format, Object arg) {
        prepareMessageAndLog(LogLevel.WARN, format, arg);
    }

    /**
     * Log a message at the WARN level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous string concatenation when the logger
     * is disabled for the WARN level. However, this variant incurs the hidden
     * (and relatively small) cost of creating an <code>Object[]</code> before invoking the method,
     * even if this logger is disabled for WARN. The variants taking
     * {@link #warn(String, Object) one} and {@link #warn(String, Object, Object) two}
     * arguments exist solely in order to avoid this hidden cost.</p>
     *
     * @param format    the format string
     * @param arguments a list of 3 or more arguments
     */
    public void warn(String format, Object... arguments) {
        prepareMessageAndLog(LogLevel.WARN, format, arguments);
    }

    /**
     * Log a message at the WARN level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the WARN level. </p>
     *
     * @param format the format string
     * @param arg1   the first argument
     * @param arg2   the second argument
     */
    public void warn(String format, Object arg1, Object arg2) {
        prepareMessageAndLog(LogLevel.WARN, format, arg1, arg2);
    }

    /**
     * Log an exception (throwable) at the WARN level with an
     * accompanying message.
     *
     * @param msg the message accompanying the exception
     * @param t   the exception (throwable) to log
     */
    public void warn(String msg, Throwable t) {
        prepareMessageAndLog(LogLevel.WARN, msg, t);
    }

    /**
     * Is the logger instance enabled for the ERROR level?
     *
     * @return True if this Logger is enabled for the ERROR level,
     *         false otherwise.
     */
    public boolean isErrorEnabled() {
        return isLevelEnabled(LogLevel.ERROR);
    }

    /**
     * Log a message at the ERROR level.
     *
     * @param msg the message string to be logged
     */
    public void error(String msg) {
        prepareMessageAndLog(LogLevel.ERROR, msg);
    }

    /**
     * Log a message at the ERROR level according to the specified format
     * and argument.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the ERROR level. </p>
     *
     * @param format the format string
     * @param arg    the argument
     */
    public void error(String format, Object arg) {
        prepareMessageAndLog(LogLevel.ERROR, format, arg);
    }

    /**
     * Log a message at the ERROR level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous object creation when the logger
     * is disabled for the ERROR level. </p>
     *
     * @param format the format string
     * @param arg1   the first argument
     * @param arg2   the second argument
     */
    public void error(String format, Object arg1, Object arg2) {
        prepareMessageAndLog(LogLevel.ERROR, format, arg1, arg2);
    }

    /**
     * Log a message at the ERROR level according to the specified format
     * and arguments.
     * <p/>
     * <p>This form avoids superfluous string concatenation when the logger
     * is disabled for the ERROR level. However, this variant incurs the hidden
     * (and relatively small) cost of creating an <code>Object[]</code> before invoking the method,
     * even if this logger is disabled for ERROR. The variants taking
     * {@link #error(String, Object) one} and {@link #error(String, Object, Object) two}
     * arguments exist solely in order to avoid this hidden cost.</p>
     *
     * @param format    the format string
     * @param arguments a list of 3 or more arguments
     */
    public void error(String format, Object... arguments) {
        prepareMessageAndLog(LogLevel.ERROR, format, arguments);
    }

    /**
     * Log an exception (throwable) at the ERROR level with an
     * accompanying message.
     *
     * @param msg the message accompanying the exception
     * @param t   the exception (throwable) to log
     */
    public void error(String msg, Throwable t) {
        prepareMessageAndLog(LogLevel.ERROR, msg, t);
    }

    /**
     * The WTF variants mirror the other levels but end in Log.wtf, see logAndroidWtf.
     */
    public boolean isWtfEnabled() {
        return isLevelEnabled(LogLevel.WTF);
    }

    public void wtf(String msg) {
        prepareMessageAndLog(LogLevel.WTF, msg);
    }

    public void wtf(String format, Object arg) {
        prepareMessageAndLog(LogLevel.WTF, format, arg);
    }

    public void wtf(String format, Object arg1, Object arg2) {
        prepareMessageAndLog(LogLevel.WTF, format, arg1, arg2);
    }

    public void wtf(String format, Object... arguments) {
        prepareMessageAndLog(LogLevel.WTF, format, arguments);
    }

    public void wtf(String msg, Throwable t) {
        prepareMessageAndLog(LogLevel.WTF, msg, t);
    }

    /**
     * Prepares the message that should be logged and forwards it to Android's logger
     * @param logLevel
     * @param format
     * @param arguments
     */
    private void prepareMessageAndLog(LogLevel logLevel, String format, Object... arguments) {
        // Formatting and the stack walk happen only after this check, so a filtered message costs
        // nothing beyond the call and any varargs array.
        if (isLevelEnabled(logLevel)) {
            FormattingTuple ft;
            // An empty array means a plain message, which is kept verbatim, including any '{}' or
            // backslash.
            if (arguments.length > 0) {
                // arrayFormat fills '{}' placeholders in order and treats a trailing Throwable
                // that no placeholder used as the exception to log. For the format "size {}x{}"
                // with 320 and 53 the message is "size 320x53".
                ft = MessageFormatter.arrayFormat(format, arguments);
            } else {
                ft = new FormattingTuple(format);
            }
            // throwable is null unless arrayFormat extracted one; that choice selects the Log
            // overload in the helpers below.
            String message = ft.getMessage();
            Throwable throwable = ft.getThrowable();
            // Every LogLevel constant has a case, so there is no default branch; a new constant
            // needs its own case or its messages are dropped here.
            switch (logLevel) {
                case TRACE:
                    logAndroidVerbose(message, throwable);
                    break;
                case DEBUG:
                    logAndroidDebug(message, throwable);
                    break;
                case INFO:
                    logAndroidInfo(message, throwable);
                    break;
                case WARN:
                    logAndroidWarning(message, throwable);
                    break;
                case ERROR:
                    logAndroidError(message, throwable);
                    break;
                case WTF:
                    logAndroidWtf(message, throwable);
                    break;
            }
        }
    }

    /**
     * Appends message and throwable to Android's log-stream on loglevel verbose.
     * @param message
     * @param throwable
     */
    private void logAndroidVerbose(String message, Throwable throwable) {
        // The three-argument Log form appends the throwable's stack trace to the entry; the two
        // branches differ only in that.
        if (throwable == null)
            Log.v(LOG_TAG, formattedMessage(message));
        else
            Log.v(LOG_TAG, formattedMessage(message), throwable);
    }

    /**
     * Appends message and throwable to Android's log-stream on loglevel debug.
     * @param message
     * @param throwable
     */
    private void logAndroidDebug(String message, Throwable throwable) {
        if (throwable == null)
            Log.d(LOG_TAG, formattedMessage(message));
        else
            Log.d(LOG_TAG, formattedMessage(message), throwable);
    }

    /**
     * Appends message and throwable to Android's log-stream on loglevel info.
     * @param message
     * @param throwable
     */
    private void logAndroidInfo(String message, Throwable throwable) {
        if (throwable == null)
            Log.i(LOG_TAG, formattedMessage(message));
        else
            Log.i(LOG_TAG, formattedMessage(message), throwable);
    }

    /**
     * Appends message and throwable to Android's log-stream on loglevel warning.
     * @param message
     * @param throwable
     */
    private void logAndroidWarning(String message, Throwable throwable) {
        if (throwable == null)
            Log.w(LOG_TAG, formattedMessage(message));
        else
            Log.w(LOG_TAG, formattedMessage(message), throwable);
    }

    /**
     * Appends message and throwable to Android's log-stream on loglevel error.
     * @param message
     * @param throwable
     */
    private void logAndroidError(String message, Throwable throwable) {
        if (throwable == null)
            Log.e(LOG_TAG, formattedMessage(message));
        else
            Log.e(LOG_TAG, formattedMessage(message), throwable);
    }

    /**
     * Appends message and throwable to Android's log-stream on loglevel Wtf.
     * @param message
     * @param throwable
     */
    private void logAndroidWtf(String message, Throwable throwable) {
        // Depending on system configuration, Log.wtf may record a report or terminate the process,
        // unlike the other levels.
        if (throwable == null)
            Log.wtf(LOG_TAG, formattedMessage(message));
        else
            Log.wtf(LOG_TAG, formattedMessage(message), throwable);
    }

    /**
     * Returns message, adding the caller class, method and line number, without package.
     * I.e. formats it as following: [CallerClassName:CallerMethodName:CallerLineNumber] Message
     * @param message
     * @return String containing the message, the caller class, method and line number
     */
    private String formattedMessage(String message) {
        // Resolved on every emitted message, because the calling frame differs from call to call.
        StackTraceElement caller = determineCaller();
        return '[' + getClassNameOnly(caller.getClassName()) + ':' + caller.getMethodName() + ':' + caller.getLineNumber() + ']' + ' ' + message;
    }

    /**
     * Method for determining the last element from a string which
     * is expected to represent a classname and a package, separated by dots.
     *
     * @param classNameWithPackage
     * @return className
     */
    private static String getClassNameOnly(String classNameWithPackage) {
        // The '$' of inner classes is not a dot, so "com.bellemex.AdSpace$1" yields "AdSpace$1".
        int lastDotPos = classNameWithPackage.lastIndexOf('.');
        // A name without a package is returned unchanged.
        if (lastDotPos == -1) {
            return classNameWithPackage;
        }
        return classNameWithPackage.substring(lastDotPos + 1);
    }

    /**
     * Method for determining the caller, will return {@link #NOT_FOUND} if no caller could be determined
     * @return StackTraceElement
     */
    private StackTraceElement determineCaller() {
        // The exception is created only to capture the current stack and is never thrown. The
        // first frames belong to Logger itself; the pattern skips them unless the logger's own
        // name matches them.
        StackTraceElement[] trace = new IllegalStateException().getStackTrace();
        // Frames run from innermost outward, so the first match is the most recent frame of the
        // named class, with its exact line.
        for (StackTraceElement elem : trace) {
            String className = elem.getClassName();
            if (classNamePattern.matcher(className).matches()) {
                return elem;
            }
        }
        // Reached when the logger is called from a class whose name the pattern does not match.
        return NOT_FOUND;
    }
}
