package xDB.core;

/**
 * An XPath 1.0 expression whose value does not depend on its context: a literal.
 */
public abstract class Expression extends BaseFactory {
}
