package de.brilaro.core.lang;

public final class Objects {

    /**
     * Holds one calculator per thread. It is used only while OPTION_HASH_USE_THREAD_LOCAL is true.
     */
    private static final ThreadLocal<DefaultHashCalculator> sHashProvider = new ThreadLocal<DefaultHashCalculator>();

    /**
     * Enables, that the hash provider uses a thread local instance. This avoids recreation of internal
     * arrays and collections, but may lead to inappropriate use if someone is not clear, that the instance
     * may be reused.
     */
    public static boolean OPTION_HASH_USE_THREAD_LOCAL = true;

    /**
     * The frames of Thread.getStackTrace and of this method are part of the result.
     */
    public static String getStackTrace() {
        final String NEW_LINE = System.getProperty("line.separator");

        final StringBuilder result = new StringBuilder("");
        for (final StackTraceElement element : Thread.currentThread().getStackTrace()) {
            result.append(element);
            result.append(NEW_LINE);
        }
        return result.toString();
    }

    /**
     * Frames of each cause are indented five spaces, and each cause block ends with two blank
     * lines.
     */
    public static String getStackTrace(final Throwable aThrowable) {
        if (aThrowable == null) {
            return "no throwable";
        }
        final String NEW_LINE = System.getProperty("line.separator");

        final StringBuilder result = new StringBuilder("");
        result.append(aThrowable.toString());
        result.append(NEW_LINE);

        // add each element of the stack trace
        for (final StackTraceElement element : aThrowable.getStackTrace()) {
            result.append(element);
            result.append(NEW_LINE);
        }
        Throwable cause = aThrowable;
        while ((cause = cause.getCause()) != null) {
            result.append("Caused by: ");
            result.append(cause.toString());
            result.append(NEW_LINE);
            for (final StackTraceElement element : cause.getStackTrace()) {
                result.append("     ");
                result.append(element);
                result.append(NEW_LINE);
            }
            result.append(NEW_LINE);
            result.append(NEW_LINE);
        }

        return result.toString();
    }

    /**
     * Compares two objects for equality on the base of identity and equals method invocation.
     *
     * @param a The source object to compare.
     * @param b the target to compare
     * @return true if both objects (including null) are equal.
     */
    public static boolean equals(final Object a, final Object b) {
        // identity
        if (a == b) {
            return true;
        }
        // since identity is false, and if one is null this implies null == other -> false
        if (a != null) {
            return a.equals(b);
        } else {
            return b.equals(a);
        }
    }

    /**
     * Calls destroy on the given object if it is implementing the {@link de.brilaro.core.lang.Destroyable}
     * interface. It will be synchronized on the destroyable object while calling destroy.
     *
     * @param obj Either null, or any Object.
     * @return true if the object implements the Destroyable interface
     */
    public static boolean destroy(final Object obj) throws Exception {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Destroyable) {
            final Destroyable dest = (Destroyable) obj;
            synchronized (dest) {
                if (!dest.isDestroyed()) {
                    dest.destroy();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same as {@link #destroy(Object)} with runtime exception option.
     */
    public static boolean destroy(final Object obj, final boolean throwRuntime) {
        if (obj == null) {
            return false;
        }
        try {
            if (obj instanceof Destroyable) {
                final Destroyable dest = (Destroyable) obj;
                synchronized (dest) {
                    if (!dest.isDestroyed()) {
                        dest.destroy();
                    }
                }
                return true;
            }
            return false;
        } catch (final Exception e) {
            if (throwRuntime) {
                throw new RuntimeException("not able to destroy object", e);
            } else {
                e.printStackTrace();
                return false;
            }
        }
    }


    /**
     * Tries to find the given type or an assignable type in the cause chain, starting with the given
     * throwable. The first found type in the chain will return true. If itself or its superclass is not
     * found in any cause, false will be returned. If a null throwable is given, false will be returned.
     *
     * @param t the throwable to introspect
     * @param type the type to search for, also include subclasses.
     * @return true if the type has been found, false if not found or the throwable is null
     */
    public static boolean traceContains(Throwable t, final Class<? extends Throwable> type) {
        while (t != null) {
            if (type.isAssignableFrom(t.getClass())) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Similar to {@link #traceContains(Throwable, Class)} but checks for exact classname match.
     */
    public static boolean traceContains(Throwable t, final String classname) {
        while (t != null) {
            if (classname.equals(t.getClass().getName())) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Returns a quick to compute hash. This implementation uses useful defaults. It will return
     * a MD5 hash using the system defaults. cf {@link #getHashCalculator()}.
     */
    public static String getHash(final Hashable obj) {
        final HashCalculator hc = getHashCalculator();
        if (obj != null) {
            obj.hash(hc);
        }
        return hc.getHash();
    }

    /**
     * Returns a hash calculator instance just for you. When providing the hash of one object, you will
     * need to pass the instance returned by this method. To calculate the hash, call {@link de.brilaro.core.lang.HashCalculator#getHash()} of
     * the same instance. It uses MD5 by default (cf {@link #getHash(Hashable)}).
     * <b>Note that the instance is not thread safe, since the underlying implementation already is not threat-safe,
     * it wouldnt make much sense to add some potential dead-lock.</b> However,
     * if you have nested objects hashes you don't need to worry anything since the already has calculator instance
     * will be used in {@link de.brilaro.core.lang.Hashable#hash(HashCalculator)} method.
     */
    public static HashCalculator getHashCalculator() {
        DefaultHashCalculator calculator;
        if (OPTION_HASH_USE_THREAD_LOCAL) {
            calculator = sHashProvider.get();
            if (calculator == null) {
                calculator = new DefaultHashCalculator("MD5");
                sHashProvider.set(calculator);
            }
            calculator.reset();
        } else {
            calculator = new DefaultHashCalculator("MD5");
        }
        return calculator;
    }

}
