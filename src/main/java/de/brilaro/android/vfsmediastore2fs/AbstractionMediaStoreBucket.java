/*
 * Lets a virtual data object expose the media store bucket summary behind it.
 */
package de.brilaro.android.vfsmediastore2fs;

public interface AbstractionMediaStoreBucket {
    public MediaStoreBucket getMediaStoreBucket();
}
