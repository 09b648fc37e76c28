/*
 * Abstract NodeIterator2 subtype that stores a public, mutable short type code given at
 * construction.
 */
package xDB.core;

public abstract class TypedItem extends NodeIterator2
{
    public short type;

    public TypedItem(short aType) throws XPathException
    {
        type = aType;
    }
    
}
