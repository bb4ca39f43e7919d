/*
 * Subclass whose wildcard include and exclude overrides return WildcardFilter, so chained calls
 * keep the subtype. Each pattern is turned into a regex predicate, the same way the parent does
 * it, and registered through the inherited predicate-based include or exclude.
 */
package com.dalvaza.convert.papifilter.utils.collection;

import java.util.function.Function;
import java.util.function.Predicate;

public class WildcardFilter<T> extends CollectionFilter<T> {

	@Override
	public WildcardFilter<T> include(Function<T, String> function, String... wildcardExpression) {
		if (wildcardExpression != null) {
			for (String w : wildcardExpression) {
				include(makePredicate(function, w));
			}
		}
		return this;
	}

	@Override
	public WildcardFilter<T> exclude(Function<T, String> function, String... wildcardExpression) {
		if (wildcardExpression != null) {
			for (String w : wildcardExpression) {
				exclude(makePredicate(function, w));
			}
		}
		return this;
	}

	// Quotes the expression literally, turning '*' into any sequence and '?' into a single character.
	private Predicate<T> makePredicate(Function<T, String> s, String wildcardExpression) {
		// A pattern with no wildcards, such as "abc", becomes \Qabc\E and matches only that exact
		// string.
		final String regex = ("\\Q" + wildcardExpression + "\\E")
				.replace("*", "\\E.*\\Q")
				.replace("?", "\\E.\\Q");
		return f -> s.apply(f).matches(regex);
	}
}
