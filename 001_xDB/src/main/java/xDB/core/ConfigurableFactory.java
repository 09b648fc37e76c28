package xDB.core;

/**
 * Factory whose results are {@link DoubleResult}s over its configuration.
 */
public class ConfigurableFactory extends BaseFactory {

    public ConfigurableFactory() throws XPathException {
    }

    @Override
    public ExecutionResult createResult() throws XPathException {
        // Each call creates a new DoubleResult over the inherited configuration.
        return new DoubleResult(configuration);
    }
}
