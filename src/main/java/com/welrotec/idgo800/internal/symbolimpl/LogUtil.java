package com.welrotec.idgo800.internal.symbolimpl;

/**
 * A helper class which provides a method for reporting from, which class an <b>SLF4J</b> method was called.
 *
 */
public final class LogUtil {
    private static final CallerStack stack = new CallerStack();

    private LogUtil() {}

    /**
     * Subclassed only to reach the protected getClassContext, which lists the classes on the
     * current call stack, innermost first.
     */
    static final class CallerStack extends SecurityManager {
        private CallerStack() {}

        @Override
        protected final Class<?>[] getClassContext() {
            return super.getClassContext();
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Class<?> getCallerClass() {
        final Class[] contexts = stack.getClassContext();
        final String thisClassName = LogUtil.class.getName();

        int i = 0;
        // Finds the first LogUtil frame. Example: [CallerStack, LogUtil, A, B] gives i = 1, and
        // contexts[3], B, is returned: the caller's caller.
        while ((i < contexts.length) && !thisClassName.equals(contexts[i].getName())) {
            i++;
        }
        if (i < contexts.length) {
            if (((i + 2) < contexts.length)) {
                return contexts[i + 2];
            }
        }

        // Reached when LogUtil is absent from the stack or fewer than two frames sit above it.
        throw new IllegalStateException(
                "Failed to find org.slf4j.helpers.Util or its caller in the stack; this should not happen");
    }

    /**
     * Prints error message to console.
     *
     * @param message error text
     * @param throwable exception to log
     */
    public static final void reportError(final String message, final Throwable throwable) {
        // Message and stack trace both go to standard error.
        System.err.println(message);
        System.err.println("Reported exception:");
        throwable.printStackTrace();
    }

    public static final void logInfo(final String msg) {
        // Prefixed with "SLF4J: " on standard error.
        System.err.println("SLF4J: " + msg);
    }
}
