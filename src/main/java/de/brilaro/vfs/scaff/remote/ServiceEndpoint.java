/*
 * Operations of the remote service, each run with the session held by VFSStream. The IOException,
 * AuthException and PermissionException they declare are what VFSStream.executeVFS handles by
 * retrying or re-authenticating.
 */
package de.brilaro.vfs.scaff.remote;

import de.brilaro.core.graphics.Dimension;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceEndpoint {
    RFolderWithChildren getRoot(RSession session) throws IOException, AuthException, PermissionException;

    REntry getEntry(RSession session, String entryID) throws IOException, AuthException, PermissionException;

    RFile update(RSession session, RFile entry, InputStream data) throws IOException, AuthException, PermissionException;

    RFile createFile(RSession session, RPath entry, InputStream metadata) throws IOException, AuthException, PermissionException;

    RFolderWithChildren createFolder(RSession session, RPath entry) throws IOException, AuthException, PermissionException;

    void delete(RSession session, REntry entry) throws IOException, AuthException, PermissionException;

    RFile download(RSession session, RFile f, OutputStream out) throws IOException, AuthException, PermissionException;

    /**
     * Unlike the other methods, this one declares no checked exceptions.
     */
    RFile getThumbnail(RSession session, RFile entry, Dimension dimensions);




}
