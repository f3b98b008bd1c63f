/*
 * Holds one image row from the media store, with fields that are package-private and filled by
 * MediaStore's image reader. Getters return the stored values unchanged, except that width and
 * height report -1 on devices below API level 16. Values the provider leaves empty arrive as
 * whatever the cursor returns for them.
 */
package de.brilaro.android.vfsmediastore2fs;

import android.os.Build;

public class MediaStoreImage
{
	long id;
	String data;
	long dateAdded;
	long dateModified;
	long dateTaken;
	String description;
	String displayName;
	int isPrivate;
	double latitude;
	double longitude;
	String mimeType;
	int miniThumbMagic;
	int orientation;
	String picasaId;
	long size;
	String title;
	String bucketDisplayName;
	String bucketId;
	/**
	 * Stay 0 when the device lacks width and height columns, since the reader then skips them.
	 */
	int width, height;

	public long getId() {
		return id;
	}

	public String getData() {
		return data;
	}

	public long getDateAdded() {
		return dateAdded;
	}

	public long getDateModified() {
		return dateModified;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getIsPrivate() {
		return isPrivate;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getMiniThumbMagic() {
		return miniThumbMagic;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getPicasaId() {
		return picasaId;
	}

	public long getSize() {
		return size;
	}

	public String getTitle() {
		return title;
	}

	public String getBucketDisplayName() {
		return bucketDisplayName;
	}

	public String getBucketId() {
		return bucketId;
	}

	public int getWidth() {
		// Below API level 16 this reports -1 whatever is stored, e.g. a stored 1920 on API 15
		// still returns -1.
		return Build.VERSION.SDK_INT < 16 ? -1 : width;
	}

	/**
	 * Same API level rule as getWidth.
	 */
	public int getHeight() {
		return Build.VERSION.SDK_INT < 16 ? -1 : height;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("MediaStoreImage{");
		sb.append("id=").append(id);
		sb.append(", data='").append(data).append('\'');
		sb.append(", dateAdded=").append(dateAdded);
		sb.append(", dateModified=").append(dateModified);
		sb.append(", dateTaken=").append(dateTaken);
		sb.append(", description='").append(description).append('\'');
		sb.append(", displayName='").append(displayName).append('\'');
		sb.append(", isPrivate=").append(isPrivate);
		sb.append(", latitude=").append(latitude);
		sb.append(", longitude=").append(longitude);
		sb.append(", mimeType='").append(mimeType).append('\'');
		sb.append(", miniThumbMagic=").append(miniThumbMagic);
		sb.append(", orientation=").append(orientation);
		sb.append(", picasaId='").append(picasaId).append('\'');
		sb.append(", size=").append(size);
		sb.append(", title='").append(title).append('\'');
		sb.append(", bucketDisplayName='").append(bucketDisplayName).append('\'');
		sb.append(", bucketId='").append(bucketId).append('\'');
		// Prints the raw fields, so it can show a number where getWidth and getHeight return -1.
		sb.append(", width=").append(width);
		sb.append(", height=").append(height);
		sb.append('}');
		return sb.toString();
	}
}
