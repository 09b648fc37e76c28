package xDB.core;

/**
 * A key cursor that can produce the postings of its current key on demand.
 */
public interface Resolvable
extends Component {
    public ValueSet resolve();
}
