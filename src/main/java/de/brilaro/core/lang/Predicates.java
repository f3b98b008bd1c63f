/*
 * Builds Predicate instances by composition. The two-argument and and or combine two predicates
 * with short-circuit evaluation, equal tests against a fixed value, TRUE accepts any input, and
 * the collection form of and requires every member to accept. Each factory returns a new anonymous
 * Predicate that captures its arguments, so later changes to a captured collection affect its
 * result.
 */
package de.brilaro.core.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Predicates {

    public static <T> Predicate<T> and(final Predicate<T> a, final Predicate<T> b) {
        return new Predicate<T>() {

            @Override
            public boolean apply(final T input) {
                return a.apply(input) && b.apply(input);
            }
        };
    }

    public static <T> Predicate<T> or(final Predicate<T> a, final Predicate<T> b) {
        return new Predicate<T>() {

            @Override
            public boolean apply(final T input) {
                return a.apply(input) || b.apply(input);
            }
        };
    }

    public static <T> Predicate<T> equal(final T obj) {
        return new Predicate<T>() {
            @Override
            public boolean apply(final T input) {
                // Identity is checked first, so two nulls match; a null obj against a non-null
                // input is false, and otherwise obj.equals decides.
                if (obj == input) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                return obj.equals(input);
            }
        };
    }

    public static <T> Predicate<T> TRUE() {
        return new Predicate<T>() {

            @Override
            public boolean apply(final T input) {
                return true;
            }
        };
    }

    /**
     * Checks whether all others apply. Note that if one fails, the others will not be checked. If no others
     * are given, this means that everything is fine.
     */
    public static <T> Predicate<T> and(final Collection<Predicate<T>> others) {
        return new Predicate<T>() {

            @Override
            public boolean apply(final T input) {
                // Starting from true makes an empty collection accept every input; the loop stops
                // at the first predicate that returns false, so later predicates are not
                // evaluated.
                boolean b = true;
                for (final Predicate<T> p : others) {
                    if (!(b = b && p.apply(input))) {
                        break;
                    }
                }
                return b;
            }
        };
    }

    /**
     * Builder class to create predicates.
     *
     */
    public static class PredicateBuilder<E> {

        private List<Predicate<E>> predicates;
        private List<Predicate<E>> openPredicate;
        private boolean isOpen;

        public PredicateBuilder() {
            predicates = new ArrayList<Predicate<E>>();
        }

    }

}
