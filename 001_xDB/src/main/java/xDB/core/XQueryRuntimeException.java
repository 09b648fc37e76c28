/*
 * Unchecked exception with no state and only the default constructor.
 */
package xDB.core;

public final class XQueryRuntimeException extends RuntimeException 
{
}
