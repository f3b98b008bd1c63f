/*
 * Caches, per class, the Root annotation and the field records from an AnnotationScanProvider.
 * scan must run before the getters, which only look the class up. scan recurses into the classes
 * named by element, element-list and mashed-list fields, so scanning a root class once prepares
 * the whole tree. The first getNewInstance call creates the shared instance.
 */
package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the scanned annotation information per class. scan also scans the classes that the
 * annotated fields refer to, so nested objects can be marshalled.
 */
public class ReflectionCache {
	private static ReflectionCache sInstance;

	private final AnnotationScanProvider mProvider;
	private final Map<Class<?>, ClassInformation> mClasses = new ConcurrentHashMap<Class<?>, ClassInformation>();

	private ReflectionCache(AnnotationScanProvider provider) {
		mProvider = provider;
	}

	/**
	 * The shared cache, or null while none has been created with getNewInstance.
	 */
	public static synchronized ReflectionCache getInstance() {
		return sInstance;
	}

	/**
	 * Creates a cache that scans with the given provider; the first one created becomes the shared
	 * instance.
	 */
	public static synchronized ReflectionCache getNewInstance(AnnotationScanProvider provider) {
		// Later calls still return a new, separate cache, but getInstance keeps returning the
		// first one.
		ReflectionCache cache = new ReflectionCache(provider);
		if (sInstance == null) {
			sInstance = cache;
		}
		return cache;
	}

	public void scan(Class<?> c) {
		if (c == null || mClasses.containsKey(c)) {
			return;
		}
		ClassInformation info = new ClassInformation(mProvider.scanClass(c), mProvider.scanFields(c));
		// Stored before its fields are followed, so a class that refers to itself, directly or
		// through another class, stops the recursion at the containsKey check.
		mClasses.put(c, info);
		for (AnnotationInformation ai : info.fields) {
			Field f = ai.field;
			// For example, scanning Bundle stores it, then scans License and Meta from its two
			// @Element fields.
			if (ai.type == 0) {
				scan(f.getType());
			} else if (ai.type == 2) {
				Type t = f.getGenericType();
				if (t instanceof ParameterizedType) {
					Type[] args = ((ParameterizedType) t).getActualTypeArguments();
					// Only a plain class argument is followed; a wildcard or type variable leaves
					// the entry class unscanned.
					if (args.length > 0 && args[0] instanceof Class) {
						scan((Class<?>) args[0]);
					}
				}
			} else if (ai.type == 6) {
				for (Class<?> entry : ((AnnotationScanProvider.AMashedElementListInformation) ai).entries.values()) {
					scan(entry);
				}
			}
		}
	}

	/**
	 * Returns null for a class that has neither a Root annotation nor annotated fields.
	 */
	public ReflectedFieldInformation getFieldInformation(Class<?> c) {
		ClassInformation info = mClasses.get(c);
		// A scanned class with a Root but no annotated fields still gets an empty result, not
		// null.
		if (info == null || (info.root == null && info.fields.isEmpty())) {
			return null;
		}
		return new ReflectedFieldInformation(info.fields);
	}

	public ClassInformation getClassInformation(Class<?> c) {
		// Null for a class that scan has not reached.
		return mClasses.get(c);
	}

	public static class ClassInformation {
		private final Annotation root;
		private final ArrayList<AnnotationInformation> fields;

		ClassInformation(Annotation root, ArrayList<AnnotationInformation> fields) {
			this.root = root;
			this.fields = fields;
		}

		public Annotation getClassAnnotations() {
			return root;
		}
	}
}
