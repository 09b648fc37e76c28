/*
 * Holds a whitespace-trimmed URI string as a query value. It compares as text against values whose
 * model type is 331 or 318, and defers every other comparison to the superclass. Equality and
 * hashing rest on the trimmed text plus the superclass equality check.
 */
package xDB.core;

import org.w3c.dom.TypeInfo;

public class AnyUriValue
    extends AbstractValue
{
    private final String value;

    public AnyUriValue(String v)
    {
        // Trimming here means " a " and "a" build equal values with equal hashes; a null argument
        // throws NullPointerException at this call.
        value = v.trim();
    }

    public AnyUriValue(TypeInfo schemaTypeInfo, String v)
    {
        super(schemaTypeInfo);
        value = v.trim();
    }

    @Override
    public short getNodeType()
    {
        return 331;
    }

    @Override
    public String asString()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }

    public short getModelType()
    {
        return 331;
    }

    @Override
    public AnyUriValue asAnyUriValue()
    {
        return this;
    }

    @Override
    public boolean isComparable(short operator, short otherType)
    {
        // Accepts exactly the two model types that compare() handles as strings; the operator
        // argument plays no part.
        return otherType == 331 || otherType == 318;
    }

    @Override
    public int compare(Item v, StringCollator collator)
    {
        short modeltype = v.getModelType();
        if (modeltype == 331 || modeltype == 318)
        {
            String s1 = asString();
            String s2 = v.asString();
            int cmp;
            // Without a collator the strings are ordered by UTF-16 code units, so "B" sorts before
            // "a".
            if (collator == null)
                cmp = s1.compareTo(s2);
            else cmp = collator.compare(s1, s2);
            return cmp;
        }

        // Any other model type is compared by the superclass rule.
        return super.compare(v, collator);
    }

    public String getXQueryTypeName()
    {
        return "xs:anyURI";
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // The superclass check runs before the class and text checks, so superclass state must
        // match as well.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        AnyUriValue other = (AnyUriValue) obj;
        if (value == null)
        {
            if (other.value != null)
                return false;
        }
        else if (!value.equals(other.value))
            return false;
        return true;
    }
}
