/*
 * Callbacks through which the file system asks its frontend for decisions. VFSStream.executeVFS
 * calls onRetryableError after a failed operation and reruns it on RETRY or gives up on FAIL. It
 * calls authenticate after an AuthException to obtain the session it then stores.
 */
package de.brilaro.vfs.scaff.remote;

import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.mbus.meta.BufferedInvocation;
import de.brilaro.core.mbus.meta.SignalInvocation;

import java.io.File;
import java.io.IOException;

public interface InteractionEndpoint {
    enum ConflictSolution {
        REPLACE_DST_WITH_SRC,
        REPLACE_SRC_WITH_DST,
    }

    enum ProgressType {
        UPLOAD,
        DOWNLOAD,
        META,
        AUTHENTICATION,
    }

    enum OnError {
        RETRY,
        FAIL,
    }

    @BufferedInvocation
    RSession authenticate() throws IOException, AuthException;

    @SignalInvocation
    void onProgress(RPath path, ProgressType progressType, boolean finished, float progress, RefBoolean hasCanceled);

    @BufferedInvocation
    ConflictSolution onConflict(File fileInBaseDir, RFile fileOnRemote);

    @BufferedInvocation
    OnError onRetryableError(Throwable e);


}
