/*
 * Maps a collation name of the form locale or locale/strength to a frozen ICU collator and exposes
 * comparison and substring matching through it. getInstance parses the strength and checks a cache
 * keyed by the full name; only on a miss does it match the locale and build the collator. The
 * string methods each run an ICU StringSearch for the needle under that collator, so matches
 * follow its strength rather than exact characters.
 */
package xDB.core;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Collation extends StringCollator
{
	/**
	 * Keyed by name plus strength, so "en" and "en/3" share one entry. Two threads that miss at
	 * once may both build an instance, and the later put wins.
	 */
	private static final Map<String,Collation> collatorCache = new ConcurrentHashMap<String,Collation>(16, 0.75f, 1);

	private final Collator collator;

	private Collation(Collator collator)
	{
		this.collator = collator;
	}

	public static Collation getInstance(ExpressionInfo info, String collation)
	{
		String justCollation;
		String completeCollation;
		int strength;

		// No slash means tertiary strength; suffixes 1 to 5 map to primary through identical, and
		// anything else raises FOCH0002.
		int slash = collation.indexOf('/');
		if(slash == -1)
		{
			strength = Collator.TERTIARY;
			justCollation = collation;
			completeCollation = collation + "/3";
		}
		else
		{
			String s = collation.substring(slash+1);
			if(s.equals("1"))
			{
				strength = Collator.PRIMARY;
			}
			else if(s.equals("2"))
			{
				strength = Collator.SECONDARY;
			}
			else if(s.equals("3"))
			{
				strength = Collator.TERTIARY;
			}
			else if(s.equals("4"))
			{
				strength = Collator.QUATERNARY;
			}
			else if(s.equals("5"))
			{
				strength = Collator.IDENTICAL;
			}
			else
			{
				throw new MinetraXQueryErrorException(info, "FOCH0002", "Illegal strength parameter in collation \""+collation+'"');
			}
			justCollation = collation.substring(0, slash);
			completeCollation = collation;
		}
		//do we have a cached Collation for this completeCollation?
		Collation coll = collatorCache.get(completeCollation);
		if(coll != null)
			return coll;
		Locale locale = null;
		Locale[] available = Locale.getAvailableLocales();
		for(int i = 0; i < available.length; i++)
		{
			// The name must equal Locale.toString() exactly, such as en_US.
			if(justCollation.equals(available[i].toString()))
			{
				locale = available[i];
				break;
			}
		}
		if(locale == null)
			throw new MinetraXQueryErrorException(info, "FOCH0002", "Unknown collation \""+justCollation+'"');
		Collator collator = Collator.getInstance(locale);
		collator.setStrength(strength);
		// Freezing makes the collator immutable, so cached instances can be shared across threads.
		collator.freeze();
		coll = new Collation(collator);
		collatorCache.put(completeCollation, coll);
		return coll;
	}


	@Override
	public int compare(String left, String right)
	{
		return collator.compare(left, right);
	}

	@Override
	public boolean startsWith(String haystack, String needle)
	{
		StringSearch search = new StringSearch(needle, new StringCharacterIterator(haystack), (RuleBasedCollator) collator);
		return search.first() == 0;
	}

	@Override
	public boolean contains(String haystack, String needle)
	{
		StringSearch search = new StringSearch(needle, new StringCharacterIterator(haystack), (RuleBasedCollator) collator);
		return search.first() != -1;
	}

	@Override
	public boolean endsWith(String haystack, String needle)
	{
		StringSearch search = new StringSearch(needle, new StringCharacterIterator(haystack), (RuleBasedCollator) collator);
		final int last = search.last();
		// The last match must end exactly at the end of the haystack.
		return last != -1 && last + search.getMatchLength() == haystack.length();
	}

	@Override
	public String substringAfter(String haystack, String needle)
	{
		StringSearch search = new StringSearch(needle, new StringCharacterIterator(haystack), (RuleBasedCollator) collator);
		final int index = search.first();
		if(index != -1)
			return haystack.substring(index + search.getMatchLength());
		return "";
	}

	@Override
	public String substringBefore(String haystack, String needle)
	{
		StringSearch search = new StringSearch(needle, new StringCharacterIterator(haystack), (RuleBasedCollator) collator);
		final int index = search.first();
		if(index != -1)
			return haystack.substring(0, index);
		return "";
	}
}
