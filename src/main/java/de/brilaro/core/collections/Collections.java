package de.brilaro.core.collections;

import de.brilaro.core.lang.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Some improvements or at least faster methods for the java.util.Collections.
 */
public class Collections {

	/**
	 * Compares the values as sorted lists and ignores the keys, so duplicate counts must match
	 * too. Sorting uses natural order, so a null value throws.
	 */
	public static <V extends Comparable<V>> boolean valuesEquals(Map<?, V> map1, Map<?, V> map2) {

		ArrayList<V> values1 = new ArrayList<V>(map1.values());

		ArrayList<V> values2 = new ArrayList<V>(map2.values());
		
		java.util.Collections.sort(values1);
		java.util.Collections.sort(values2);

		return values1.equals(values2);
	}

	/**
	 * Produces a string containing all elements, line per line.
	 * 
	 * @param c
	 */
	public static String toString(Collection<?> c) {
		StringBuilder sb = new StringBuilder();

		// The header line holds the collection hash code and size. Every element must be non-null,
		// because toString() is called on it.
		sb.append("entries " + c.hashCode() + " " + c.size()).append("\n");
		for (Object o : c) {
			sb.append(o.toString()).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Create an implicit {@link ArrayList} for the passed elements. A null
	 * argument maps to null.
	 * 
	 * @param values
	 */
	public static <T> List<T> asList(T... values) {
		ArrayList<T> res = null;
		if (values == null) {
			res = null;
		} else {
			res = new ArrayList<T>(values.length);
			for (T t : values) {
				res.add(t);
			}
		}
		return res;
	}

	/**
	 * Just wraps the result of {@link #asList(Object...)} fast in an
	 * {@link java.util.Collections#unmodifiableList(List)}.
	 * 
	 * @param values
	 */
	public static <T> List<T> asUnmodifiableList(T... values) {
		// Null passes through as null instead of being wrapped.
		return values == null ? null : java.util.Collections.unmodifiableList(asList(values));
	}

	/**
	 * Just copies all values to the predefined array. Useful of you want
	 * preallocated the result array.
	 * <p>
	 * It you use a generic method like B[] getTypedArray(B[] alien) then the
	 * Java compiler will complain:
	 * 
	 * <pre>
	 * {@code 
	 * & B[] values = collection.toArray(alien);
	 * should be
	 * <B> values = collection.toArray(alien);
	 * }
	 * </pre>
	 * 
	 * Forgetting the generic type will decrease the type checking ability, and
	 * the return type and the values[i] element are just Objects of the
	 * generic.
	 * <p>
	 * So to solve this in a "lambda-style" you can write:
	 * 
	 * <pre>
	 * {@code 
	 *   & B[] values = (B[])asArray(collection, alien)
	 * }
	 * </pre>
	 * 
	 * This is fully transparent to the compiler, because the type hierachy is
	 * the same as alien. And it is not necessary to forget something or having
	 * a polymorphic value fct with many branches.
	 * 
	 * @param collection
	 * @param preallocated
	 */
	public static <T> T[] asArray(Collection<T> collection, T[] preallocated) {
		// The array length must equal the size exactly; elements fill the array in iteration
		// order.
		if (collection.size() != preallocated.length) {
			throw new IllegalArgumentException();
		}
		int i = 0;
		for (T t : collection) {
			preallocated[i] = t;
			i++;
		}
		return preallocated;
	}

	/**
	 * Filters values regarding the predicate and returns a collection with
	 * applying values.
	 * 
	 * @param target
	 * @param predicate
	 */
	public static <T> java.util.List<T> filter(Collection<T> target, Predicate<T> predicate) {
		// Returns a new list in iteration order; target itself is not changed.
		java.util.List<T> result = new ArrayList<T>();
		for (T element : target) {
			if (predicate.apply(element)) {
		        result.add(element);
		    }
		}
		
		return result;
	}

}
