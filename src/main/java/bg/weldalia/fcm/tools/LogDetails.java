package bg.weldalia.fcm.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class helps identify the
 * class and line number of a
 * particular logged message.
 * When details are requested
 * it creates a stacktrace and
 * uses the caller's class name
 * and line number to generate a
 * more verbose message describing
 * the log
 */
public class LogDetails extends Exception{

    /**
     * This is the index of the stack element
     * representing the caller of HappyLog
     */
    private static final int CALL_STACK_INDEX = 2;

    /**
     * Used to match anonymous classes which can then
     * have their index removed.
     */
    private final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    /**
     * Creates a Throwable and takes out the class name
     * and line number of the calling method
     *
     * @return String containing class name, line number and message
     */
    String getDetails(String message) {
        //noinspection ThrowableInstanceNeverThrown
        Throwable thisThrowable = new Throwable();

        StackTraceElement[] fullStackTrace = thisThrowable.getStackTrace();

        // Index 2 must exist; with fewer frames the caller cannot be found, so this fails loudly
        // instead of logging a wrong location.
        if (fullStackTrace.length <= CALL_STACK_INDEX) {
            throw new IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?");
        }

        StackTraceElement[] callStack = new StackTraceElement[fullStackTrace.length - CALL_STACK_INDEX];
        // Drops frame 0 (getDetails itself) and frame 1 (the HappyLog method), so callStack[0] is
        // the code that called HappyLog.
        System.arraycopy(fullStackTrace, CALL_STACK_INDEX, callStack, 0, callStack.length);

        return "(" +
                extractClassName(callStack[0]) +
                ".java:" +
                callStack[0].getLineNumber() +
                ") -> " +
                message;
    }

    /**
     * Extract the class name to a String for use in generating the log details
     *
     * @param element First calling method in the stacktrace array
     * @return Class name String
     */
    private String extractClassName(StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(tag);
        // Strips trailing anonymous-class suffixes, e.g. "a.b.Helper$1$2" becomes "a.b.Helper".
        if (m.find()) {
            tag = m.replaceAll("");
        }
        // Keeps only the simple name; with no dot lastIndexOf gives -1 and the whole name is kept.
        return tag.substring(tag.lastIndexOf('.') + 1);
    }
}
