/*
 * Holds summary data for one bucket: display name, id as text, image count, and the id and date of
 * one of its images. MediaStore's bucket reader fills the package-private fields, and the
 * package-private constructor keeps creation inside this package.
 */
package de.brilaro.android.vfsmediastore2fs;

import java.util.Date;

public class MediaStoreBucket {
	String displayName;
    int entries;
	String id;
    Date lastImageDate;
    long lastImageId;

    MediaStoreBucket() {

	}


	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getEntries() {
		return entries;
	}

	@Override
	public String toString() {
		return "Bucket [id=" + id + ", displayName=" + displayName + ", entries=" + entries
				+ "]";
	}

    public long getLastImageId() {
        return lastImageId;
    }
    public Date getLastImageDate() {
        return lastImageDate;
    }
}
