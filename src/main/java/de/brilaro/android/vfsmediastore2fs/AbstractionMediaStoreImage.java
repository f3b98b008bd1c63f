/*
 * Lets a virtual data object expose the media store image record behind it.
 */
package de.brilaro.android.vfsmediastore2fs;

public interface AbstractionMediaStoreImage {

    public MediaStoreImage getMediaStoreImage();
}
