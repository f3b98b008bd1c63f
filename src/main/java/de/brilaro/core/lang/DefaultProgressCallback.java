/*
 * A ProgressCallback that does nothing: interrupt requests and progress updates are ignored, and
 * isInterrupted always returns false.
 */
package de.brilaro.core.lang;

public class DefaultProgressCallback<Progress> implements ProgressCallback<Progress> {
    @Override
    public void interrupt() {

    }

    @Override
    public boolean isInterrupted() {
        return false;
    }

    @Override
    public void notifyProgress(Progress progress) {

    }
}
