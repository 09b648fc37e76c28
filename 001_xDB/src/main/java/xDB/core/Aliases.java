package xDB.core;

/**
 * Finds which of several names of one operation a class overrides. The expression, value and
 * function bases offer each operation under all the names their subclasses use (evaluate, iterate,
 * createResult...), and each of those names leads to the one the subclass wrote.
 */
final class Aliases
{
    private Aliases()
    {
    }

    /**
     * For each class: the first of the names that a class between it (included) and base
     * (excluded) declares with these parameters, or "" when none does. Computed once per class.
     */
    static ClassValue<String> of(final Class<?> base, final String[] names, final Class<?>... params)
    {
        return new ClassValue<String>()
        {
            @Override
            protected String computeValue(Class<?> type)
            {
                for (String name : names)
                {
                    for (Class<?> c = type; c != null && c != base; c = c.getSuperclass())
                    {
                        try
                        {
                            c.getDeclaredMethod(name, params);
                            return name;
                        }
                        catch (NoSuchMethodException e)
                        {
                            // not declared at this level
                        }
                    }
                }
                return "";
            }
        };
    }
}
