/*
 * Stores and loads app data in named disk-backed key-value sessions, one per alias constant. Every
 * persist and load first calls loadSession, which registers a disk provider for the alias on
 * demand. Settings and the no-external-media case go under the app's internal files dir; other
 * aliases go under the card directory found by UtilSDCard. Each call then opens a session, writes
 * or reads one Entry under a fixed field name per value type, and closes the session in finally.
 * loadObject can also keep results in an in-memory map, and bitmaps are stored as JPEG bytes plus
 * a separate date entry, then decoded into pooled bitmaps.
 */
package de.brilaro.plantiety.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.fenlerel.webservice.model.CachedTime;
import de.brilaro.android.bitmap.BitmapPoolFactory;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.gplus.Dimension;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;
import de.brilaro.plantiety.service.UtilSDCard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheController {

	public static final String SESSION_SETTINGS = "session_settings";
	public static final String SESSION_GROUP = "session_group";
	public static final String SESSION_LIST_PLANTS = "session_subgroup";
	public static final String SESSION_PLANT = "session_plant";
	public static final String SESSION_IMAGE = "session_image";
	public static final String SESSION_SEARCH = "session_search";
	public static final String SESSION_OFFLINE_JSON = "session_json";

	/**
	 * UNDEFINED holds only until the first loadSession; reloadExternalMediaState always replaces
	 * it with YES or NO.
	 */
	private enum UseExternalMedia {
		YES, NO, UNDEFINED;
	}

	private UseExternalMedia mUseExternalMedia = UseExternalMedia.UNDEFINED;

	private UIController mController = null;

	/**
	 * Initial capacity 100, load factor 0.9, concurrency level 1. Entries have no eviction and
	 * stay until invalidateRamCache.
	 */
	private Map<String, Object> mProviderCache = new ConcurrentHashMap(100, 0.9f, 1);

	public CacheController(final UIController controller) {
		this.mController = controller;

	}

	/**
	 * Synchronized on this, the same lock loadSession uses, so a shutdown cannot interleave with
	 * registering a provider.
	 */
	public synchronized void clearOfflineSession() {
		if (SessionManager.hasSessionProvider(SESSION_OFFLINE_JSON)) {
			SessionManager.shutdown(SESSION_OFFLINE_JSON);
		}
	}

	/**
	 * SESSION_SETTINGS and SESSION_OFFLINE_JSON are left alone here; a later access to any cleared
	 * alias re-registers it through loadSession.
	 */
	public synchronized void clearNavigationSessions() {
		if (SessionManager.hasSessionProvider(SESSION_IMAGE)) {
			SessionManager.shutdown(SESSION_IMAGE);
		}

		if (SessionManager.hasSessionProvider(SESSION_GROUP)) {
			SessionManager.shutdown(SESSION_GROUP);
		}

		if (SessionManager.hasSessionProvider(SESSION_LIST_PLANTS)) {
			SessionManager.shutdown(SESSION_LIST_PLANTS);
		}

		if (SessionManager.hasSessionProvider(SESSION_PLANT)) {
			SessionManager.shutdown(SESSION_PLANT);
		}

		if (SessionManager.hasSessionProvider(SESSION_SEARCH)) {
			SessionManager.shutdown(SESSION_SEARCH);
		}

	}

	/** Shutdown the session and deletes the navigationDir if the session is still in use */
	public synchronized void shutDownSession(final String session) {
		// Does nothing for an alias that has no provider. The navigation directory is deleted
		// before the provider is shut down, then all sessions are flushed.
		if (SessionManager.hasSessionProvider(session)) {
			mController.deleteNavigationDir(session);
			SessionManager.shutdown(session);
			SessionManager.flushAll();
		}
	}

	/** Checks if a session for a specific alias is loaded. If not, loads the session */
	private synchronized void loadSession(final String alias) {
		boolean externalMediaUndefined = mUseExternalMedia.equals(UseExternalMedia.UNDEFINED);
		// Runs once per instance. It fixes the media mode, then shuts down any navigation and
		// offline providers already registered in SessionManager so they are re-registered under
		// the directory for that mode.
		if (externalMediaUndefined) {
			reloadExternalMediaState();
			clearNavigationSessions();
			clearOfflineSession();
			SessionManager.flushAll();
		}

		// Registration happens only when missing, so a provider keeps the directory chosen when it
		// was first registered, even if the media state changes later.
		if (SessionManager.hasSessionProvider(alias) == false) {
			File dir;
			if (mUseExternalMedia.equals(UseExternalMedia.NO) || alias.equals(SESSION_SETTINGS)) {
				dir = mController.getActivity().getWDYApplication().getFilesDir();
			} else {
				dir = new File(this.getExternalDataDir());
			}

			DiskSessionProviderBuilder builder = new DiskSessionProviderBuilder();
			// Each alias gets its own subdirectory, e.g. <filesDir>/session_plant.
			builder.setDirectory(new File(dir, alias));

			builder.register(alias);
			Log.i("CacheController", "loadSession DiskSessionProviderBuilder directory = " + dir + " => " + alias);

		}

	}

	public String getExternalDataDir() {
		// Runs the full storage probe on every call; with a card found the result ends in
		// ".../Android/data/<package>/files".
		return UtilSDCard.isSDCartUsable(mController).path + File.separator + "files";
	}

	/**
	 * Public, so it can be called again later; a changed value affects only aliases registered
	 * after that point.
	 */
	public void reloadExternalMediaState() {
		mUseExternalMedia = UseExternalMedia.NO;
		boolean useExternal = mController.getService().usesExternalMedia();

		if (useExternal) {
			mUseExternalMedia = UseExternalMedia.YES;
		}

		Log.i("CacheController", "useExternalMedia = " + useExternal);
	}

	/**
	 * Writes to disk only; an object already in the RAM cache for this id is not replaced, so a
	 * cached loadObject can return the older object until invalidateRamCache.
	 */
	public void persistObject(final String alias, final String idPersistence, final Object object) {
		Session session = null;

		try {
			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			Entry e = new Entry();
			// Keyed by the simple class name, so loadObject must be given a type with the same
			// simple name. KVCException is only logged; other failures go to the handler as
			// ERROR_FAILED_LOAD_PERSISTENCE.
			e.setObject(object.getClass().getSimpleName(), object);

			session.put(idPersistence, e);

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Drops only the in-memory objects; disk sessions are untouched.
	 */
	public void invalidateRamCache() {
		mProviderCache.clear();
	}

	/**
	 * Writes two entries: id+"bmp" holds the image as JPEG at quality 85, and id+"date" holds the
	 * timestamp. loadCachedBitmap reads both names back.
	 */
	public void persistCachedBitmap(final String alias, final String idPersistence, final CachedTime<Bitmap> cachedBitmap) {
		Session session = null;
		Entry eBmp = null;
		Entry eDate = null;
		ByteArrayOutputStream bout = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);

			eBmp = new Entry();
			bout = new ByteArrayOutputStream();

			cachedBitmap.getObjCached().compress(Bitmap.CompressFormat.JPEG, 85, bout);
			// The stream is limited to getSize() bytes because the backing buffer can be larger
			// than the data written into it.
			eBmp.setBinaryStream("img", new ByteArrayInputStream(bout.getBackingBuffer(), 0, bout.getSize()));
			session.put(idPersistence + "bmp", eBmp);

			eDate = new Entry();
			eDate.setLong("date", cachedBitmap.getDate());
			session.put(idPersistence + "date", eDate);

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public void persistBytes(final String alias, final String idPersistence, final byte[] bytes) {
		Session session = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			Entry e = new Entry();
			// A null array throws at bytes.length; the generic catch reports it to the exception
			// handler.
			e.setBytes("byte", bytes, 0, bytes.length);

			session.put(idPersistence, e);

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public void persistBoolean(final String alias, final String idPersistence, final boolean bool) {
		Session session = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			Entry e = new Entry();
			// The field names "bool", "int" and "str" used by these persist methods must match the
			// names the load methods read.
			e.setBoolean("bool", bool);
			session.put(idPersistence, e);

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public void persistInteger(final String alias, final String idPersistence, final int i) {
		Session session = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			Entry e = new Entry();
			e.setInt("int", i);
			session.put(idPersistence, e);

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public void persistString(final String alias, final String idPersistence, final String s) {
		Session session = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			Entry e = new Entry();
			e.setString("str", s);
			session.put(idPersistence, e);

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public <T> T loadObject(final String alias, final String idPersistence, final Class<T> type) {
		return this.loadObject(alias, idPersistence, type, false);
	}

	/**
	 * A RAM hit skips disk entirely. Only non-null results are cached, so a missing id goes to
	 * disk on every call. The cast to T is unchecked, so a wrong type surfaces only in the caller.
	 */
	public <T> T loadObject(final String alias, final String idPersistence, final Class<T> type, final boolean useRamCache) {
		if (useRamCache) {
			T oFromCache = (T) this.getFromCache(alias, idPersistence, type.getSimpleName());
			if (oFromCache != null) {
				return oFromCache;
			}
		}

		T o = null;

		Session session = null;
		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			Result r = session.get(idPersistence);
			// An absent id yields null. The object is looked up under the simple name of the
			// requested type, matching how persistObject keyed it.
			o = r == null ? null : (T) r.getObject(type.getSimpleName());
			if (useRamCache && o != null) {
				this.putToCache(alias, idPersistence, type.getSimpleName(), o);
			}

		} catch (KVCException kvce) {
			// Both failure paths return null; only non-KVC exceptions are reported to the handler.
			kvce.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
			return null;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return o;
	}

	private Object getFromCache(final String alias, final String key, final String subkey) {
		String k = alias + key + subkey;
		return mProviderCache.get(k);

	}

	private void putToCache(final String alias, final String key, final String subkey, final Object obj) {
		String k = alias + key + subkey;
		mProviderCache.put(k, obj);

	}

	public byte[] loadBytes(final String alias, final String idPersistence) {
		byte[] bytes = null;
		Session session = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			// An absent id gives null, and a failure also leaves null, so the caller cannot tell
			// the two apart.
			bytes = session.get(idPersistence) == null ? null : session.get(idPersistence).getBytes("byte");

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}
		return bytes;
	}

	public boolean loadBoolean(final String alias, final String idPersistence) {
		boolean bool = false;
		Session session = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			// An absent id or a failure gives false, the same as a stored false.
			bool = session.get(idPersistence) == null ? false : session.get(idPersistence).getBoolean("bool");

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}

		return bool;
	}

	public int loadInteger(final String alias, final String idPersistence) {
		int i = 0;
		Session session = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			// An absent id or a failure gives 0, the same as a stored 0.
			i = session.get(idPersistence) == null ? 0 : session.get(idPersistence).getInteger("int");

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}

		return i;
	}

	public String loadString(final String alias, final String idPersistence) {
		String s = null;
		Session session = null;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			// An absent id or a failure leaves null.
			s = session.get(idPersistence) == null ? null : session.get(idPersistence).getString("str");

		} catch (KVCException kvce) {
			kvce.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mController.getHandlerException().handleException(new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_FAILED_LOAD_PERSISTENCE));
		} finally {
			if (session != null) {
				session.close();
			}
		}

		return s;
	}

	/**
	 * Returns null when the bitmap entry is missing, the date is missing or 0, the thread is
	 * interrupted, or any exception occurs. None of these cases reaches the exception handler.
	 */
	public CachedTime loadCachedBitmap(final String alias, final String idPersistence) {
		Result res = null;
		InputStream in = null;
		Bitmap bitmap = null;
		long date = 0;
		Dimension dim = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Session session = null;
		boolean handedOut = false;

		try {

			this.loadSession(alias);

			session = SessionManager.createSession(alias);
			res = session.get(idPersistence + "bmp");
			if (res == null) {
				return null;
			}

			// decode the size first to borrow a matching bitmap from the pool
			in = res.getBinaryStream("img");
			// Reading the header consumes this stream, so it is closed, and a fresh stream is
			// fetched for the real decode below.
			dim = Dimension.decodeFromImage(in);
			in.close();
			// The borrowed bitmap is reused as the decode target. It must be mutable, and sample
			// size 1 with scaling off keeps the decoded size equal to the borrowed width and
			// height.
			opts.inBitmap = BitmapPoolFactory.getDefaultPool().borrowBitmap(dim.getWidth(), dim.getHeight(), Bitmap.Config.ARGB_8888);
			opts.inMutable = true;
			opts.inSampleSize = 1;
			opts.inScaled = false;

			bitmap = session.get(idPersistence + "bmp") == null ? null
					: BitmapFactory.decodeStream(session.get(idPersistence + "bmp").getBinaryStream("img"), null, opts);
			date = session.get(idPersistence + "date") == null ? 0L : session.get(idPersistence + "date").getLong("date");
			// Checked after decoding so a cancelled load discards its result; the finally block
			// then returns the borrowed bitmap to the pool.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			// A date of 0 is treated as missing, so the bitmap is dropped, e.g. an image entry
			// without its date entry gives null.
			CachedTime result = bitmap == null || date == 0L ? null : new CachedTime(bitmap, date);
			// Once set, the decoded bitmap belongs to the caller and the finally block must not
			// return it to the pool.
			handedOut = result != null;
			return result;
		} catch (InterruptedException e) {
			return null;
		} catch (Exception kvce) {
			kvce.printStackTrace();
			return null;
		} finally {
			// On every path that does not hand the bitmap out, it goes back to the pool; the early
			// return for a missing entry has borrowed nothing yet.
			if (!handedOut && opts.inBitmap != null) {
				BitmapPoolFactory.getDefaultPool().returnBitmap(opts.inBitmap);
			}
			try {
				if (session != null) {
					session.close();
				}
			} catch (Exception e) {
				// A bitmap that was about to be handed out is returned to the pool when closing the
				// session fails. The failure is then rethrown unchecked.
				if (handedOut && opts.inBitmap != null) {
					BitmapPoolFactory.getDefaultPool().returnBitmap(opts.inBitmap);
				}

				throw new RuntimeException(e);
			}
		}
	}

}
