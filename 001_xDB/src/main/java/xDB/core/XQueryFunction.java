package xDB.core;

/**
 * A function of sequences, as FunctionBase; the updating functions and the Java-bound
 * (ExternalFunction) ones extend it.
 */
public abstract class XQueryFunction extends FunctionBase
{
}
