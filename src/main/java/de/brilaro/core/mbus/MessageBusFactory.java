/*
 * Hands out one MBusImpl created when the class is initialized, so every caller of getStandardBus
 * shares its services. getRemoteBus always throws.
 */
package de.brilaro.core.mbus;

import de.brilaro.core.lang.NotYetImplementedException;

import java.io.IOException;
import java.net.URL;

public class MessageBusFactory {
    private static MessageBus sBus = new MBusImpl();

    public static MessageBus getStandardBus() {
        return sBus;
    }

    public static MessageBus getRemoteBus(URL url) throws IOException {
        throw new NotYetImplementedException("just an idea");
    }
}
