package de.brilaro.imageeffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides access to the registered image filters. Filters must (usually at
 * start) register them self in here via
 * {@link #register(Class)}.
 * 
 */
public class ImageFilterFactory {
	private static ImageFilterFactory sInstance = new ImageFilterFactory();
	/**
	 * Keys are lowercased filter ids, so ids that differ only in case share one entry.
	 */
	private Map<String, Class<? extends ImageFilter>> registeredFilters = new ConcurrentHashMap<String, Class<? extends ImageFilter>>(
			100, 0.9f, 1);

	private ImageFilterFactory() {

	}

	public static ImageFilterFactory getInstance() {
		return sInstance;
	}

	public static void register(Class<? extends ImageFilter> filterClass)
			throws FilterException {
		getInstance().registerInternal(filterClass);
	}

	private void registerInternal(Class<? extends ImageFilter> filterClass)
			throws FilterException {
		ImageFilter filter;
		try {
			// A throwaway instance is created only to read its id. This also shows the no-arg
			// constructor works before the class is stored.
			filter = filterClass.newInstance();
		} catch (Exception e) {
			throw new FilterException(
					"cannot create filter, is there an empty and public constructor?",
					e);
		}
		String id = filter.getId().toLowerCase();
		// Registering another class with the same id replaces the earlier one.
		registeredFilters.put(id, filterClass);
	}

	/**
	 * Instantiates a new filter.
	 * 
	 * @param id
	 *            the id
	 * @return the image filter
	 * @throws FilterException
	 *             the filter exception
	 */
	public static ImageFilter createFilter(final String id)
			throws FilterException {
		return getInstance().createFilterInternal(id);
	}

	public static List<String> getFilters() {
		// A copy of the lowercased ids; later registrations do not appear in it.
		return new ArrayList<String>(getInstance().registeredFilters.keySet());
	}

	private ImageFilter createFilterInternal(final String id)
			throws FilterException {
		String s = id.toLowerCase();
		Class<? extends ImageFilter> filterClass = registeredFilters.get(s);
		if (filterClass == null) {
			throw new FilterException("there is no filter with the id " + s);
		}
		try {
			// A new instance on every call, so separate stacks never share a filter object.
			return filterClass.newInstance();
		} catch (Exception e) {
			throw new FilterException(
					"cannot create filter, is there an empty and public constructor?",
					e);
		}

	}

	/**
	 * The Class FilterException.
	 */
	public static class FilterException extends RuntimeException {

		private static final long serialVersionUID = -8585413871398839369L;

		/**
		 * Instantiates a new filter exception.
		 */
		public FilterException() {

		}

		/**
		 * Instantiates a new filter exception.
		 * 
		 * @param message
		 *            the message
		 * @param cause
		 *            the cause
		 */
		public FilterException(String message, Throwable cause) {
			super(message, cause);

		}

		/**
		 * Instantiates a new filter exception.
		 * 
		 * @param message
		 *            the message
		 */
		public FilterException(String message) {
			super(message);

		}

		/**
		 * Instantiates a new filter exception.
		 * 
		 * @param cause
		 *            the cause
		 */
		public FilterException(Throwable cause) {
			super(cause);

		}

	}
}
