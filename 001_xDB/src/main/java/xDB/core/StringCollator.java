package xDB.core;

/**
 * A collation: the order of strings and the substring matching that fn:compare, fn:contains,
 * fn:starts-with and the other string functions use.
 */
public abstract class StringCollator
{
    public abstract int compare(String left, String right);

    public abstract boolean startsWith(String haystack, String needle);

    public abstract boolean endsWith(String haystack, String needle);

    public abstract boolean contains(String haystack, String needle);

    public abstract String substringBefore(String haystack, String needle);

    public abstract String substringAfter(String haystack, String needle);
}
