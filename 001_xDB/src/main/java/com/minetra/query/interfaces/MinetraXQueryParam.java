/*
 * Bundles a namespace URI, a local name and a sequence of values held as an iterator. Every
 * constructor ends in the (uri, localname, Iterator) form, and the forms without a uri pass null
 * for it. Arrays, single objects and primitives are each turned into an iterator first.
 */
package com.minetra.query.interfaces;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

@Deprecated
public class MinetraXQueryParam
{
	private final String uri;
	private final String localName;
	/**
	 * Stored as given, not copied, and an iterator can be walked only once, so items one reader of
	 * getSequence has taken are gone for any later reader.
	 */
	private final Iterator<?> sequence;
	
	public MinetraXQueryParam(String localname, Iterator<?> sequence)
	{
		this(null, localname, sequence);
	}
	
	public MinetraXQueryParam(String uri, String localname, Iterator<?> sequence)
	{
		this.uri = uri;
		this.localName = localname;
		this.sequence = sequence;
	}
	

	public MinetraXQueryParam(String localname, Object [] sequence)
	{
		this(null, localname, sequence);
	}
	
	public MinetraXQueryParam(String uri, String localname, Object [] sequence)
	{
		this(uri, localname, Arrays.asList(sequence).iterator());
	}
	
	public MinetraXQueryParam(String localname, Object value)
	{
		this(null, localname, value);
	}
	
	public MinetraXQueryParam(String uri, String localname, Object value)
	{
		// An Iterator passed as an Object is kept as the sequence; any other value, null included,
		// becomes a one-item sequence.
		this(uri, localname, (value instanceof Iterator<?>) ? ((Iterator<?>)value) : Collections.singleton(value).iterator());
	}
	
	public MinetraXQueryParam(String localname, boolean value)
	{
		this(null, localname, value);
	}
	
	public MinetraXQueryParam(String uri, String localname, boolean value)
	{
		this(uri, localname, Boolean.valueOf(value));
	}
	
	
	public MinetraXQueryParam(String localname, float value)
	{
		this(null, localname, value);
	}
	
	public MinetraXQueryParam(String uri, String localname, float value)
	{
		this(uri, localname, new Float(value));
	}
	
	public MinetraXQueryParam(String localname, double value)
	{
		this(null, localname, value);
	}
	
	public MinetraXQueryParam(String uri, String localname, double value)
	{
		this(uri, localname, new Double(value));
	}
	
	public MinetraXQueryParam(String localname, long value)
	{
		this(null, localname, value);
	}
	
	public MinetraXQueryParam(String uri, String localname, long value)
	{
		this(uri, localname, Long.valueOf(value));
	}
	
	public MinetraXQueryParam(String localname, int value)
	{
		this(null, localname, value);
	}

	public MinetraXQueryParam(String uri, String localname, int value)
	{
		// For example, 5 is boxed to Integer 5, goes through the Object form and ends as a
		// one-item iterator yielding 5.
		this(uri, localname, Integer.valueOf(value));
	}
	
	public String getUri()
	{
		return uri;
	}
	
	public String getLocalName()
	{
		return localName;
	}
	
	public Iterator<?> getSequence()
	{
		return sequence;
	}

}
