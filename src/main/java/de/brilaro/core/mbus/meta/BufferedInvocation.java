/*
 * A runtime-visible method annotation whose two elements together give the waiting limit for a
 * buffered call.
 */
package de.brilaro.core.mbus.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Marks a service method whose calls are buffered until a service instance is present; the caller
 * blocks until the call ran or the timeout passed (0 waits forever).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BufferedInvocation {

    /**
     * Counted in timeunit; the default 0 puts no limit on the wait.
     */
    long timeout() default 0;

    TimeUnit timeunit() default TimeUnit.MILLISECONDS;
}
