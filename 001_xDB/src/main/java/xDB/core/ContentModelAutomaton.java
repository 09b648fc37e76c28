package xDB.core;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * A deterministic automaton over element names for one element content model: state 0 is the
 * start, transitions.get(state) maps a name to the next state (null: no transition), and the
 * final states are those where the content may end.
 */
public final class ContentModelAutomaton {

    private final ArrayList<Map<String, Integer>> transitions;

    private final BitSet finalStates;

    public ContentModelAutomaton(ArrayList<Map<String, Integer>> transitions, BitSet finalStates) {
        this.transitions = transitions;
        this.finalStates = finalStates;
    }

    /** The state after the name, or -1 if the name is not allowed in the state. */
    public int next(int state, String name) {
        Map<String, Integer> t = transitions.get(state);
        Integer next = t == null ? null : t.get(name);
        return next == null ? -1 : next;
    }

    public boolean isFinal(int state) {
        return finalStates.get(state);
    }

    /** Whether the child element names, in order, are content the model allows. */
    public boolean accepts(List<String> names) {
        int state = 0;
        for (String name : names) {
            state = next(state, name);
            if (state < 0)
                return false;
        }
        return isFinal(state);
    }
}
