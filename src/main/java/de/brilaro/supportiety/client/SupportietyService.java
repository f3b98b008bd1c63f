/*
 * Runs Supportiety calls on background threads and returns futures for them. connect and
 * disconnect share one single-threaded executor, so they run in the order they were submitted. The
 * session string that connect stores is the one the next disconnect uses and then clears. The
 * static createTicket is separate from that instance state. On GCD it opens its own session,
 * creates an error-reporting ticket from the app info and values, uploads each file, disconnects
 * and returns the ticket's var key.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.supportiety.client.model.Ticket;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class SupportietyService {
    private ListeningExecutorService exec;
    private String session;
    private Supportiety supportiety;
    private Server server;


    public SupportietyService() {
        supportiety = new Supportiety();
        // A single worker thread means the session field is written and read only on that thread,
        // with each task running after the previous one finishes.
        exec = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));
    }


    public ListenableFuture<Void> connect(final Server server, final ApiKey key) {
        // The server is stored on the caller's thread before the task is queued, so a later
        // disconnect uses the same server the connect was given.
        this.server = server;
        return exec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                session = supportiety.connect(server, key.getKey());
                return null;
            }
        });
    }

    public ListenableFuture<Void> disconnect() {
        return exec.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                supportiety.disconnect(server, session);
                session = null;
                return null;
            }
        });
    }

    public void destroy() {
        // shutdownNow refuses new tasks, discards queued connect or disconnect tasks and
        // interrupts a running one.
        exec.shutdownNow();
    }


    public static ListenableFuture<String> createTicket(final Server server, final ApiKey key, final AppInfo info, final Map<String, String> values, final List<AttachedFile> files) {

        return GCD.submit("submit supportiety ticket", new Callable<String>() {
            @Override
            public String call() throws Exception {
                Supportiety supportiety = new de.brilaro.supportiety.client.Supportiety();
                // The caller's map is copied, so it is never modified. The category and type put
                // next overwrite any entries the caller passed under the same keys.
                Map<String, String> attribs = new HashMap<String, String>(values);
                attribs.put(Field.CATEGORY.toString(), Category.REPORTING.name());
                attribs.put(Field.TYPE.toString(), Type.ERROR.name());
                String session = supportiety.connect(server, key.getKey());

                Ticket ticket = supportiety.createTicket(server, session, info.getAppId(), info.getVersionCode(), info.getPrefix(), attribs);

                for (AttachedFile f : files) {
                    // Each stream is closed in the finally block even when the upload fails. An
                    // exception from any upload fails the returned future and skips the remaining
                    // files.
                    FileInputStream fin = new FileInputStream(f.getFile());
                    try {
                        supportiety.attachFile(server, session, ticket.getId(), f.getName(), fin);
                    } finally {
                        fin.close();
                    }
                }

                supportiety.disconnect(server, session);
                return ticket.getVarKey();
            }
        });


    }
}
