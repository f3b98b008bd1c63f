package de.brilaro.vfs;

import de.brilaro.core.collections.Collections;
import de.brilaro.core.text.UtilText;

import java.io.Serializable;
import java.util.List;

/**
 * Abstraction of VirtualDataObjects with an uri scheme of
 * <code>vfs://&lt;vfs-uid&gt;/path</code>
 */
public final class VFSURI implements Serializable, Comparable<VFSURI> {
	/**
	 * scheme of the vfs
	 */
	public final static String SCHEME_VFS = "vfs";
	
	private final static String SCHEME_VFS_PREFIX = SCHEME_VFS + "://";
	
	private static final long serialVersionUID = -1596035012696279681L;
	private final String      mURI;
	
	/**
	 * These caches are derived only from mURI. Being transient, they are null after
	 * deserialization and are rebuilt on next use with the same values.
	 */
	private transient String       mCachePath;
	private transient List<String> mCachePathSegements;
	private transient String       mCacheUID;
	
	private transient String mCachePathStripSlashes;
	
	/**
	 * @param uri
	 * @throws ParseException
	 */
	public VFSURI(String uri) throws ParseException {
		// Only null and the prefix are checked here; the UID and the path are parsed later, when
		// first asked for.
		if (uri == null) {
			throw new IllegalArgumentException("cannot use null as uri");
		}
		
		if (!isVFS(uri)) {
			throw new IllegalArgumentException("not a VFS URI " + uri);
		}
		
		mURI = uri;
	}
	
	private boolean isVFS(String uri) {
		return uri.startsWith(SCHEME_VFS_PREFIX);
	}
	
	private String parseUID(String uri) {
		String begin = uri.substring(SCHEME_VFS_PREFIX.length());
		int idx = begin.indexOf('/');
		if (idx == -1) {
			return uri.substring(SCHEME_VFS_PREFIX.length());
		} else {
			return begin.substring(0, idx);
		}
		
		
	}
	
	/**
	 * the authority is the given name/uid of the VFS
	 * @return uid
	 */
	public String getAuthority() {
		return getUID();
	}
	
	/**
	 * The unique id of the VFS implementation
	 * @return uid
	 */
	public String getUID() {
		if (mCacheUID == null) {
			mCacheUID = parseUID(mURI);
		}
		return mCacheUID;
	}
	
	/**
	 * The unparsed vfs uri
	 * @return uri
	 */
	public String getURI() {
		return mURI;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return mURI;
	}
	
	/**
	 * the virtual path of the vfs, will be everything beyond the uid
	 * @return path
	 */
	public String getPath() {
		if (mCachePath == null) {
			mCachePath = mURI.substring(SCHEME_VFS_PREFIX.length() + getUID().length());
		}
		return mCachePath;
	}
	
	/**
	 * returns the path without leading and ending slashes
	 * @return
	 */
	public String getPathStripSlashes() {
		if (mCachePathStripSlashes == null) {
			mCachePathStripSlashes = getPath();
			// Every leading slash and then every trailing slash is removed, so //a/b/ becomes a/b
			// and / becomes empty.
			while (mCachePathStripSlashes.length() > 0 && mCachePathStripSlashes.charAt(0) == '/') {
				mCachePathStripSlashes = mCachePathStripSlashes.substring(1);
			}
			while (mCachePathStripSlashes.length() > 0 && mCachePathStripSlashes.charAt(mCachePathStripSlashes.length() - 1) == '/') {
				mCachePathStripSlashes = mCachePathStripSlashes.substring(0, mCachePathStripSlashes.length() - 1);
			}
		}
		return mCachePathStripSlashes;
	}
	
	
	/**
	 * returns the path beyond a given element of the path
	 * e.g. <code>vfs://localhost/a/b/c/d/</code> with <code>no</code> = 1 will return <code>c/d</code>
	 * @param no
	 * @return
	 */
	public String getPathBeyondSegment(int no) {
		StringBuilder sb = new StringBuilder();
		List<String>  elems = getPathSegments();
		// The loop starts at no + 1. An index at or past the last segment gives the empty string,
		// and no = -1 gives the whole path joined with slashes.
		if (no > elems.size() - 1) {
			return sb.toString();
		}
		
		for (int i = no + 1; i < elems.size();i++) {
			sb.append(elems.get(i));
			if (i != elems.size() - 1) {
				sb.append("/");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * returns the element after the VFS identification, <code>/path/of/vfs</code>
	 * can be interpreted like three elements: <ol><li>path<li>of<li>vfs</ol>.<br>
	 * In this sense a call to <code>getPathSegment(0)</code> will return <code>path</code>
	 * @param no
	 * @return
	 */
	public String getPathSegment(int no) {
		List<String> elems = getPathSegments();
		if (no > elems.size() - 1) {
			return null;
		}
		return elems.get(no);
	}
	
	/**
	 * return a list of segments of the path<br>
	 * e.g. <code>[0]->path, [1]->of, [2]->vfs</code>
	 * @return
	 */
	public List<String> getPathSegments() {
		if (mCachePathSegements == null) {
			// The split runs on the stripped path, so no leading or trailing slash is left to
			// split on.
			String[] segs = UtilText.split(getPathStripSlashes(), '/');
			mCachePathSegements = Collections.asUnmodifiableList(segs);
		}
		return mCachePathSegements;
	}
	
	
	/**
	 * returns the size of the path
	 * @return
	 */
	public int getPathSegmentCount() {
		return getPathSegments().size();
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash comes from mURI alone, which keeps it consistent with equals.
		result = prime * result + ((mURI == null) ? 0 : mURI.hashCode());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		VFSURI other = (VFSURI) obj;
		if (mURI == null) {
			if (other.mURI != null) {
				return false;
			}
		} else if (!mURI.equals(other.mURI)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int compareTo(VFSURI o) {
		return mURI.compareTo(o.mURI);
	}
	
	public static VFSURI create(String uid, String path) {
		if (path == null || path.length() == 0) {
			return new VFSURI(SCHEME_VFS_PREFIX + uid + "/");
		} else {
			return new VFSURI(SCHEME_VFS_PREFIX + uid + (path == null ? "/" : (path.charAt(0) == '/' ? "" : "/") + path));
			
		}
	}
	
	public static VFSURI create(String uid, String ... pathElements) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pathElements.length;i++) {
			
			String e = pathElements[i];
			if (e == null || e.isEmpty() || e.equals("/")) {
				continue;
			}
			sb.append(e);
			if (e.charAt(e.length() - 1) != '/' && i < pathElements.length - 1) {
				sb.append('/');
			}
		}
		
		String path = sb.toString();
		
		
		if (path.length() == 0) {
			return new VFSURI(SCHEME_VFS_PREFIX + uid + "/");
		} else {
			return new VFSURI(SCHEME_VFS_PREFIX + uid + (path == null ? "/" : (path.charAt(0) == '/' ? "" : "/") + path));
			
		}
	}
	
	public static class ParseException extends RuntimeException {
		
		private static final long serialVersionUID = -3416144116511195634L;
		
		public ParseException() {
			super();
			
		}
		
		/**
		 * @param detailMessage
		 * @param throwable
		 */
		public ParseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
			
		}
		
		/**
		 * @param detailMessage
		 */
		public ParseException(String detailMessage) {
			super(detailMessage);
			
		}
		
		/**
		 * @param throwable
		 */
		public ParseException(Throwable throwable) {
			super(throwable);
			
		}
		
		
	}
	
}
