/*
 * Collects files to attach to a ticket, each paired with a MIME type and an upload name. build
 * returns them as a list, the form SupportietyService.createTicket takes. The add methods return
 * this so calls can be chained.
 */
package de.brilaro.supportiety.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TicketAttachmentsBuilder {
    private List<AttachedFile> files;

    public TicketAttachmentsBuilder() {
        files = new ArrayList<AttachedFile>();
    }

    @Deprecated
    public TicketAttachmentsBuilder addXMLCrashReport(File f) {
        files.add(new AttachedFile(f, "application/xml", "crashreport"));
        return this;
    }

    @Deprecated
    public TicketAttachmentsBuilder addLog(File f) {
        files.add(new AttachedFile(f, "text/plain", "logfile"));
        return this;
    }

    public TicketAttachmentsBuilder addFile(File f) {
        // The upload name is the file's own name, so two files with the same name are listed under
        // duplicate names.
        files.add(new AttachedFile(f, "application/octet-stream", f.getName()));
        return this;
    }


    public List<AttachedFile> build() {
        // Returns a copy, so files added later do not change a list that was already built.
        return new ArrayList<AttachedFile>(files);
    }
}
