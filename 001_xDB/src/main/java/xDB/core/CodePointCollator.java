/*
 * Orders and searches strings by Unicode code point, stepping through them with ICU
 * UCharacterIterator objects that return -1 once exhausted. contains, substringAfter and
 * substringBefore all build on indexOf. They pass its offset to String.substring. One shared
 * instance is handed out by getInstance, and no state is kept between calls.
 */
package xDB.core;

import com.ibm.icu.text.UCharacterIterator;

/**
 * Collator that collates individual unicode code points.
 */
public final class CodePointCollator extends StringCollator {

	private static final CodePointCollator INSTANCE = new CodePointCollator();

	private CodePointCollator() {
	}

	public static CodePointCollator getInstance() {
		return INSTANCE;
	}

	/**
	 * Code points compare as numbers, and the string that runs out first sorts lower: for "ab"
	 * against "abc" the third step reads -1 against 'c' and returns -1.
	 */
	@Override
	public int compare(String s1, String s2) {
		UCharacterIterator it1 = UCharacterIterator.getInstance(s1);
		UCharacterIterator it2 = UCharacterIterator.getInstance(s2);
		int s1Point;
		int s2Point;
		while (true) {
			s1Point = it1.nextCodePoint();
			s2Point = it2.nextCodePoint();
			if (s1Point == -1) {
				if (s2Point == -1) {
					return 0;
				} else {
					return -1;
				}
			}
			if (s2Point == -1) {
				return 1;
			}
			if (s1Point < s2Point) {
				return -1;
			}
			if (s1Point > s2Point) {
				return 1;
			}
		}
	}

	/**
	 * Running out of needle first means every needle point matched; running out of haystack first
	 * matches only if the needle ends on the same step.
	 */
	@Override
	public boolean startsWith(String haystack, String needle) {
		UCharacterIterator it1 = UCharacterIterator.getInstance(haystack);
		UCharacterIterator it2 = UCharacterIterator.getInstance(needle);
		int s1Point;
		int s2Point;
		while (true) {
			s1Point = it1.nextCodePoint();
			s2Point = it2.nextCodePoint();
			if (s1Point == -1) {
				return s2Point == -1;
			}
			if (s2Point == -1) {
				return true;
			}
			if (s1Point != s2Point) {
				return false;
			}
		}
	}

	/**
	 * Both iterators start at their limit and walk backwards, so last points are compared first;
	 * an exhausted needle means a match.
	 */
	@Override
	public boolean endsWith(String haystack, String needle) {
		UCharacterIterator it1 = UCharacterIterator.getInstance(haystack);
		it1.setToLimit();
		UCharacterIterator it2 = UCharacterIterator.getInstance(needle);
		it2.setToLimit();
		int s1Point;
		int s2Point;
		while (true) {
			s1Point = it1.previousCodePoint();
			s2Point = it2.previousCodePoint();
			if (s2Point == -1) {
				return true;
			} else if (s1Point != s2Point) {
				return false;
			} else if (s1Point == -1) {
				return false;
			}
		}
	}

	@Override
	public boolean contains(String haystack, String needle) {
		return indexOf(haystack, needle) != -1;
	}

	/**
	 * Tries each start offset in turn, resetting the haystack to one past the start and the needle
	 * to its beginning after a mismatch. For "abcd" and "cd", offsets 0 and 1 fail and 2 is
	 * returned; an empty needle gives 0.
	 */
	public int indexOf(String haystack, String needle) {
		UCharacterIterator it1 = UCharacterIterator.getInstance(haystack);
		UCharacterIterator it2 = UCharacterIterator.getInstance(needle);
		int index = -1;
		while (true) {
			int s1Point = it1.nextCodePoint();
			++index;
			int s2Point = it2.nextCodePoint();
			while (true) {
				if (s2Point == -1) {
					return index;
				} else if (s2Point != s1Point) {
					int nextIndex = index + 1;
					if (s1Point == -1) {
						return -1;
					}
					it1.setIndex(nextIndex);
					it2.setToStart();
					break;
				}
				s1Point = it1.nextCodePoint();
				s2Point = it2.nextCodePoint();
			}
		}
	}

	@Override
	public String substringAfter(String haystack, String needle) {
		int index = indexOf(haystack, needle);
		if (index == -1) {
			return "";
		}
		// Skips the needle's length in UTF-16 units past the match start.
		return haystack.substring(index + needle.length());
	}

	@Override
	public String substringBefore(String haystack, String needle) {
		int index = indexOf(haystack, needle);
		if (index == -1) {
			return "";
		} else {
			return haystack.substring(0, index);
		}
	}

}
