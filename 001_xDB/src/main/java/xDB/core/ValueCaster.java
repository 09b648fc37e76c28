package xDB.core;

import javax.xml.namespace.NamespaceContext;

/**
 * Casting under the name MinMaxFunction uses; see ValueConverter.
 */
public final class ValueCaster
{
    private ValueCaster()
    {
    }

    public static Item cast(Item value, short target, NamespaceContext namespaces, ExpressionInfo info)
    {
        return ValueConverter.convert(value, target, namespaces, info);
    }
}
