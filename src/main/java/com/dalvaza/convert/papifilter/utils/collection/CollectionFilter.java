/*
 * Decides which elements of a collection to keep. An element passes when it is non-null, at least
 * one include predicate accepts it, and no exclude predicate does. Predicates are added in chained
 * include and exclude calls, either directly or built from a string-key function plus wildcard
 * patterns. The filter and forEach methods then stream the input through test. Until the first
 * explicit call on a side, that side keeps a default that accepts everything (include) or rejects
 * nothing (exclude).
 */
package com.dalvaza.convert.papifilter.utils.collection;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class CollectionFilter<T> {
	private Set<Predicate<T>> includePredicates = new HashSet<>();
	private Set<Predicate<T>> excludePredicates = new HashSet<>();

	/**
	 * Each flag stays true until the first explicit predicate on its side; compareAndSet lets
	 * exactly one call discard the default set.
	 */
	private final AtomicBoolean useDefaultIncludes = new AtomicBoolean(true);
	private final AtomicBoolean useDefaultExcludes = new AtomicBoolean(true);

	public CollectionFilter() {
		includePredicates.add(p -> true);
		excludePredicates.add(p -> false);
	}

	public CollectionFilter<T> include(Predicate<T> predicate) {
		notNull(predicate, "predicate");
		// Without dropping the default p -> true, every element would still match and the new
		// include would have no effect.
		if (useDefaultIncludes.compareAndSet(true, false))
			includePredicates = new HashSet<>();
		includePredicates.add(predicate);
		return this;
	}

	public CollectionFilter<T> exclude(Predicate<T> predicate) {
		notNull(predicate, "predicate");
		if (useDefaultExcludes.compareAndSet(true, false))
			excludePredicates = new HashSet<>();
		excludePredicates.add(predicate);
		return this;
	}

	public Set<T> filter(Set<T> unfiltered) {
		notNull(unfiltered, "unfiltered");
		return unfiltered.stream().filter(this::test).collect(Collectors.toSet());
	}

	/**
	 * Keeps the list's order and returns a new list, leaving the input untouched.
	 */
	public List<T> filter(List<T> unfiltered) {
		notNull(unfiltered, "unfiltered");
		return unfiltered.stream().filter(this::test).collect(Collectors.toList());
	}

	public Collection<T> filter(Collection<T> unfiltered, Supplier<Collection<T>> collectionFactory) {
		notNull(unfiltered, "unfiltered");
		return unfiltered.stream().filter(this::test).collect(Collectors.toCollection(collectionFactory));
	}

	public void forEach(Collection<T> unfiltered, Consumer<T> consumer) {
		notNull(unfiltered, "unfiltered");
		notNull(consumer, "consumer");
		unfiltered.stream().filter(this::test).forEach(consumer);
	}

	// Accepted when at least one include predicate matches and no exclude predicate does.
	public boolean test(T t) {
		// Null elements are always rejected, so predicates never receive null.
		if (t == null) {
			return false;
		}
		return includePredicates.stream()
				.map(p -> p.test(t))
				.reduce(false, Boolean::logicalOr)
				&& !excludePredicates.stream()
				.map(p -> p.test(t))
				.reduce(false, Boolean::logicalOr);
	}

	/**
	 * A null array adds nothing. Each pattern becomes its own include predicate, so any one of
	 * them matching is enough.
	 */
	public CollectionFilter<T> include(Function<T, String> function, String... wildcardExpression) {
		if (wildcardExpression != null) {
			for (String w : wildcardExpression) {
				include(makeWildcardPredicate(function, w));
			}
		}
		return this;
	}

	public CollectionFilter<T> exclude(Function<T, String> function, String... wildcardExpression) {
		if (wildcardExpression != null) {
			for (String w : wildcardExpression) {
				exclude(makeWildcardPredicate(function, w));
			}
		}
		return this;
	}

	// Quotes the expression literally, turning '*' into any sequence and '?' into a single character.
	private Predicate<T> makeWildcardPredicate(Function<T, String> s, String wildcardExpression) {
		// Example: "a*.txt" becomes \Qa\E.*\Q.txt\E, and String.matches must cover the whole
		// value, so "ab.txt" passes and "ab.txt.bak" does not.
		final String regex = ("\\Q" + wildcardExpression + "\\E")
				.replace("*", "\\E.*\\Q")
				.replace("?", "\\E.\\Q");
		return f -> s.apply(f).matches(regex);
	}

	private <U> U notNull(U argument, String name) {
		if (argument == null) {
			throw new IllegalArgumentException(name + " may not be null");
		}
		return argument;
	}
}
