package xDB.core;

/** What a Reference is bound to in a query plan. */
public interface Binding
{
}
