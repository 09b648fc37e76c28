package xDB.core;

/**
 * A component that can produce its Target on demand.
 */
public interface Resolvable
extends Component {
    public Target resolve();
}
