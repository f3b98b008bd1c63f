/*
 * Sends tracking events and errors as tickets in the background through one process-wide instance.
 * onStartSession installs the instance. The static logEvent and onError methods turn their
 * arguments into an attribute map, plus optional text attachments, and pass them to submit. submit
 * queues one task per call on a single thread. Each task opens its own session, creates a ticket
 * with category TRACKING, uploads each text as a UTF-8 file and disconnects. Calls made before
 * onStartSession only log a warning. onEndSession stops the executor, either dropping queued work
 * or waiting a bounded time for it.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.lang.Objects;
import de.brilaro.supportiety.client.model.Ticket;

import java.io.ByteArrayInputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class SupportietyTracker {
    private static SupportietyTracker sInstance;
    private ExecutorService executor;
    private Server server;
    private ApiKey key;
    private AppInfo info;

    private SupportietyTracker(Server server, ApiKey key, AppInfo info) {
        this.server = server;
        this.key = key;
        this.info = info;
        // One worker thread sends tickets one after another, in the order submit was called.
        executor = Executors.newFixedThreadPool(1, new NamedThreadFactory("supportiety_tracker", Thread.MIN_PRIORITY, true));

    }


    public static void onStartSession(Server server, ApiKey key, AppInfo info) {
        // Every call replaces the static instance, so later log calls go to the newest one.
        sInstance = new SupportietyTracker(server, key, info);
    }

    public static void onEndSession(boolean wait) {
        if (sInstance != null) {
            sInstance.destroy(wait);
        }
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if(sInstance == null) {
            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
        } else {
            HashMap<String, String> attribs = new HashMap<String, String>();
            if (parameters != null) {
                attribs.putAll(parameters);
            }
            // The type and event id are put after the caller's parameters, so they override caller
            // entries with the same keys.
            attribs.put(Type.getName(), Type.EVENT.name());
            attribs.put(Field.EVENT_ID.toString(), eventId);

            // A null attachments map makes the task create the ticket without uploading any files.
            sInstance.submit(attribs, null);
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters, Map<String,String> clobs) {

        if(sInstance == null) {
            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
        } else {
            HashMap<String, String> attribs = new HashMap<String, String>();
            if (parameters != null) {
                attribs.putAll(parameters);
            }
            attribs.put(Type.getName(), Type.EVENT.name());
            attribs.put(Field.EVENT_ID.toString(), eventId);

            sInstance.submit(attribs, clobs);
        }
    }

    public static void onError(String errorId, String message, Throwable t) {
        if (sInstance == null) {
            LoggerFactory.getLogger(SupportietyTracker.class).warn("not yet started");
            return;
        }
        // The stack trace goes into a text attachment instead of an attribute. Its key
        // "stacktrace" becomes the uploaded file name "stacktrace.txt".
        String stacktrace = Objects.getStackTrace(t);

        HashMap<String, String> attribs = new HashMap<String, String>();
        attribs.put(Type.getName(), Type.ERROR.name());
        attribs.put(Field.ERROR_ID.toString(), errorId);
        attribs.put(Field.MESSAGE.toString(), message);

        HashMap<String, String> clobs = new HashMap<String, String>();
        clobs.put("stacktrace", stacktrace);

        sInstance.submit(attribs, clobs);
    }

    /**
     * Queues the upload and returns at once, and the future holding the ticket key is discarded.
     * Each task copies the attributes, creates one ticket, then uploads one file per attachment
     * entry.
     */
    private void submit(final Map<String, String> attribs, final Map<String, String> attachments) {

        try {
            executor.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Supportiety supportiety = new Supportiety();
                    // connect runs outside the try block. If it throws, the task ends without
                    // creating a ticket and without a disconnect call.
                    String session = supportiety.connect(server, key.getKey());
                    try {
                        HashMap<String, String> attributes = new HashMap<String, String>();
                        if (attribs != null) {
                            attributes.putAll(attribs);
                        }

                        // The category is set last, so TRACKING always replaces any category the
                        // caller supplied.
                        attributes.put(Field.CATEGORY.toString(), Category.TRACKING.name());

                        Ticket ticket = supportiety.createTicket(server, session, info.getAppId(), info.getVersionCode(), info.getPrefix(), attributes);

                        if (attachments != null) {
                            for (Map.Entry<String, String> pair : attachments.entrySet()) {
                                // Each text is encoded as UTF-8 into memory and uploaded under its
                                // key plus ".txt". For example, the entry "stacktrace" with a
                                // stack trace becomes the file "stacktrace.txt" containing that
                                // text.
                                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                OutputStreamWriter writer = new OutputStreamWriter(bout, "UTF-8");
                                writer.write(pair.getValue());
                                writer.flush();
                                writer.close();

                                supportiety.attachFile(server, session, ticket.getId(), pair.getKey() + ".txt", new ByteArrayInputStream(bout.toByteArray()));


                            }
                        }
                        LoggerFactory.getLogger(getClass()).info("created tracker ticket ");
                        return ticket.getVarKey();
                    } catch (Exception exc) {
                        // A failure after connecting is logged and the task returns null instead
                        // of the key. The finally block still disconnects the session.
                        LoggerFactory.getLogger(getClass()).warn("failed to submit", exc);
                        return null;
                    } finally {
                        supportiety.disconnect(server, session);
                    }
                }
            });
        } catch (Exception e) {
            // Catches the RejectedExecutionException an ExecutorService throws when work is
            // submitted after shutdown.
            e.printStackTrace();
        }
    }


    void destroy(boolean wait) {
        try {
            if (wait) {
                executor.shutdown();
                // awaitTermination returns after at most 30 seconds. Tasks still queued or running
                // then continue on the worker thread.
                executor.awaitTermination(30, TimeUnit.SECONDS);
            } else {
                // Queued tickets are discarded and the running task is interrupted.
                executor.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
