package xDB.core;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * An implementation of {@link ContentModelBuilder} that
 * builds a deterministic content model automaton from the syntax tree
 * of an element content declaration, using the firstpos, lastpos and
 * followpos sets of the tree nodes.
 * Each position in the state sets is one symbol (element name); a final
 * null symbol marks the end of the content.
 */
public final class ContentModelAutomatonBuilder implements ContentModelBuilder {
  private int contentType;

  private Set<String> mixedNames;

  private LinkedList<SequenceNode> nodeStack;

  /**
   * The symbols (element names), mapped to positions
   * in the state sets.
   */
  private List<String> symbols;

  /**
   * The resulting automaton, built when the declaration ends.
   */
  private ContentModelAutomaton automaton;

  /**
   * Only MIXED and ELEMENT_CONTENT allocate their state, so getMixedNames is null unless the
   * content is mixed, and the automaton exists only for element content.
   */
  public void startDeclaration(ContentModelBuilder.DeclType type) {
    switch (type) {
    case EMPTY:
      contentType = 1;
      break;
    case ANY:
      contentType = 2;
      break;
    case MIXED:
      contentType = 3;
      mixedNames = new HashSet<>();
      break;
    case ELEMENT_CONTENT:
      contentType = 4;
      nodeStack = new LinkedList<>();
      // The root concatenation collects the top-level particles; endDeclaration later appends the
      // end marker as its last child.
      nodeStack.addFirst(new CatNode());
      symbols = new ArrayList<>();
      break;
    }
  }

  public void endDeclaration(ContentModelBuilder.DeclType type) {
    if (contentType == 4) {
      /* Add $ symbol for computation. */
      addChild(createLeaf(null), MultType.ONE);

      // This assumes every startSequence was matched by an endSequence, leaving only the root on
      // the stack.
      Node rootNode = nodeStack.removeFirst();
      automaton = buildAutomaton(rootNode);
    }
  }

  public void startSequence(ContentModelBuilder.SeqType type, MultType multiplicity, boolean first) {
    // The new sequence is attached to its parent before being pushed, so later particles become
    // its children.
    SequenceNode node = (type == SeqType.CHOICE) ? new ChoiceNode() : new CatNode();
    addChild(node, multiplicity);
    nodeStack.addFirst(node);
  }

  public void endSequence(ContentModelBuilder.SeqType type, MultType multiplicity) {
    // Type and multiplicity are ignored here, because the multiplicity wrapper was applied when
    // the sequence started.
    nodeStack.removeFirst();
  }

  public void addElementName(String name, MultType multiplicity, boolean first) {

    // Names are ignored for EMPTY and ANY. For mixed content only the set of names is kept, with
    // order, duplicates and multiplicity dropped.
    switch (contentType) {
    case 3:
      mixedNames.add(name);
      break;
    case 4:
      addChild(createLeaf(name), multiplicity);
      break;
    }
  }

  /**
   * Create a leaf node that contains the element name, which may be null
   * to indicate the special $ symbol.
   *
   * @param tagName The tag name, or null for $.
   * @return A new leaf node
   */
  private LeafNode createLeaf(String tagName) {
    // Positions follow order of appearance. A name used twice gets two positions, which are merged
    // by name in computeNextStates.
    final int pos = symbols.size();
    symbols.add(tagName);
    return new LeafNode(pos);
  }

  private void addChild(Node child, MultType multiplicity) {
    Node last;
    switch (multiplicity) {
    case ONE:
      last = child;
      break;
    case ONE_OR_MORE:
      last = new PlusNode(child);
      break;
    case ZERO_OR_MORE:
      last = new StarNode(child);
      break;
    case ZERO_OR_ONE:
      last = new QuestionMarkNode(child);
      break;
    default:
      last = null;
    }

    SequenceNode cur = nodeStack.peek();
    // The wrapping multiplicity node, not the raw child, joins the current sequence.
    cur.add(last);
  }

  /**
   * Build a non-minimized automaton from a constructed syntax tree.
   *
   * @param rootNode The root node of the syntax tree
   * @return An automaton for the given regex tree
   */
  private ContentModelAutomaton buildAutomaton(Node rootNode) {
    BitSet[] followpos = computeFollowpos(rootNode);
    final int finalState = symbols.size() - 1;

    Map<BitSet, Integer> states = new HashMap<>();
    ArrayList<Map<String,Integer>> transitions = new ArrayList<>();
    BitSet finalStates = new BitSet();

    // The start state is never empty, because the root ends with the non-nullable end-marker leaf.
    BitSet state = rootNode.firstPos();
    assert !state.isEmpty();
    // State numbers follow discovery order, with the start state as 0. BitSets are hashed by
    // content, so a set must not change after it is used as a key; each call to computeNextStates
    // builds fresh sets.
    states.put(state, 0);
    transitions.add(null);
    if (state.get(finalState)) finalStates.set(0);

    /* Traverse all reachable states. */
    Queue<BitSet> todo = new LinkedList<>();
    do {
      /* Compute states reachable from current state. */
      Map<String,BitSet> nextStates = computeNextStates(state, followpos);
      int stateNum = states.get(state);

      for (Map.Entry<String,BitSet> entry : nextStates.entrySet()) {
        BitSet next = entry.getValue();
        // The end marker's followpos is always empty, so this skip means no transition is ever
        // made on the null symbol.
        if (next.isEmpty()) continue;
        Integer nextNum = states.get(next);

        /* Add newly discovered states to be processed. */
        if (nextNum == null) {
          // A new state's number is its index in transitions, which keeps the list and the map
          // aligned.
          int n = transitions.size();
          nextNum = n;
          states.put(next, nextNum);
          transitions.add(null);
          if (next.get(finalState)) finalStates.set(n);
          todo.add(next);
        }

        /* Add transition between current and next state. */
        addTransition(transitions, stateNum, entry.getKey(), nextNum);
      }

      // Breadth-first traversal over subsets of a finite set of positions, so it terminates.
      state = todo.poll();
    } while (state != null);

    transitions.trimToSize();
    return new ContentModelAutomaton(transitions, finalStates);
  }

  /**
   * Compute set of followpos nodes for each syntax tree node.
   *
   * @param rootNode Root node of the syntax tree to process
   * @return Array of bitsets with followpos states, indexed by position
   */
  private BitSet[] computeFollowpos(Node rootNode) {
    // One followpos set per position, including the end marker, which stays empty.
    final int nsymbols = symbols.size();
    BitSet[] followpos = new BitSet[nsymbols];
    for(int i = 0; i < nsymbols; ++i)
      followpos[i] = new BitSet();
    rootNode.addFollowpos(followpos);
    return followpos;
  }

  private Map<String,BitSet> computeNextStates(BitSet state, BitSet[] followpos) {
    Map<String,BitSet> nextStates = new HashMap<>();

    // Positions sharing a name are unioned into one target set, so each state has at most one
    // transition per name and the automaton is deterministic.
    for(int n = state.nextSetBit(0); n != -1; n=state.nextSetBit(n+1)) {
      String symbol = symbols.get(n);
      BitSet next = nextStates.get(symbol);
      if (next == null) {
        next = new BitSet();
        nextStates.put(symbol, next);
      }
      next.or(followpos[n]);
    }

    return nextStates;
  }

  private static void addTransition(
    List<Map<String,Integer>> transitions, int stateNum,
    String symbol, Integer nextNum)
  {
    // A state's first transition is stored as an immutable singleton map; the second one triggers
    // a copy to a HashMap, because put on the singleton would throw. Each symbol arrives only once
    // per state, so after the copy the size is at least 2.
    Map<String,Integer> t = transitions.get(stateNum);
    if (t == null) {
      transitions.set(stateNum, Collections.singletonMap(symbol, nextNum));
    }
    else {
      if (t.size() == 1) {
        t = new HashMap<>(t);
        transitions.set(stateNum, t);
      }
      t.put(symbol, nextNum);
    }
  }

  public int getContentType() {
    return contentType;
  }

  public Set<String> getMixedNames() {
    return mixedNames;
  }

  public ContentModelAutomaton getAutomaton() {
    return automaton;
  }

  /**
   * One node in a syntax tree built from a content model.
   * This is an abstract base class to compute ε, firstpos,
   * and lastpos.
   */
  private static abstract class Node {
    /**
     * Check if this node is nullable. A nullable node can match
     * the empty string (ε).
     *
     * @return true if this node is nullable, otherwise false
     */
    public abstract boolean nullable();

    /**
     * Compute the set of first positions for this node.
     *
     * @return A bitset with a set bit for each position
     */
    public final BitSet firstPos() {
      BitSet result = new BitSet();
      addFirstPos(result);
      return result;
    }

    /**
     * Add the first positions of this node to a set.
     *
     * @param set A bitset to add results to
     */
    public abstract void addFirstPos(BitSet set);

    /**
     * Compute the set of last positions for this node.
     *
     * @return A bitset with a set bit for each position
     */
    public final BitSet lastPos() {
      BitSet result = new BitSet();
      addLastPos(result);
      return result;
    }

    /**
     * Add the last positions of this node to a set.
     *
     * @param set A bitset to add results to
     */
    public abstract void addLastPos(BitSet set);

    /**
     * Compute the followpos list for each state of this node
     * and of its descendants.
     *
     * @param followpos Array of BitSets indexed by position
     */
    public abstract void addFollowpos(BitSet[] followpos);
  }

  /**
   * Syntax tree leaf node. Each of these wraps one of the symbols
   * of the content model. Leafs are never nullable.
   */
  private static final class LeafNode extends Node {
    /**
     * Position assigned to this symbol.
     */
    private final int pos;

    public LeafNode(int pos) {
      this.pos = pos;
    }

    public boolean nullable() {
      return false;
    }

    /**
     * A leaf's first and last positions are its own position.
     */
    public void addFirstPos(BitSet set) {
      set.set(pos);
    }

    public void addLastPos(BitSet set) {
      set.set(pos);
    }

    /**
     * Leaves add nothing; followpos comes only from concatenations and repetitions.
     */
    public void addFollowpos(BitSet[] followpos) {
    }
  }

  /**
   * An inner syntax tree node that has a list of children nodes.
   * This is either a concatenation or a choice of potentially multiple
   * children.
   */
  private static abstract class SequenceNode extends Node {
    /**
     * Children nodes.
     */
    private final List<Node> children = new ArrayList<>();

    public void add(Node child) {
      children.add(child);
    }

    public List<Node> getChildren() {
      return children;
    }

    public void addFollowpos(BitSet[] followpos) {
      for(Node child: children)
        child.addFollowpos(followpos);
    }
  }

  private static final class ChoiceNode extends SequenceNode {
    public boolean nullable() {
      for(Node child: getChildren())
        if (child.nullable())
          return true;
      return false;
    }

    /**
     * A choice can start or end with any of its alternatives, so it takes the union of its
     * children's sets.
     */
    public void addFirstPos(BitSet set) {
      for(Node child: getChildren())
        child.addFirstPos(set);
    }

    public void addLastPos(BitSet set) {
      for(Node child: getChildren())
        child.addLastPos(set);
    }
  }

  /**
   * Concatenation of multiple children.
   */
  private static final class CatNode extends SequenceNode {
    public boolean nullable() {
      for(Node child: getChildren()) {
        if (!child.nullable())
          return false;
      }
      return true;
    }

    public void addFirstPos(BitSet set) {
      addFirstPosFrom(set, 0);
    }

    /**
     * Children are taken from k onward until the first non-nullable one. For example, (a?, b, c)
     * from 0 gives {a, b}.
     */
    private void addFirstPosFrom(BitSet set, int k) {
      List<Node> kids = getChildren();
      for(int i = k; i < kids.size(); ++i) {
        Node child = kids.get(i);
        child.addFirstPos(set);
        if (!child.nullable())
          break;
      }
    }

    public void addLastPos(BitSet set) {
      int k = getChildren().size();
      addLastPosBefore(set, k);
    }

    /**
     * This is the mirror of addFirstPosFrom, scanning backward from k-1 and stopping after the
     * first non-nullable child.
     */
    private void addLastPosBefore(BitSet set, int k) {
      List<Node> kids = getChildren();
      for(int i = k - 1; i >= 0; --i) {
        Node child = kids.get(i);
        child.addLastPos(set);
        if (!child.nullable())
          break;
      }
    }

    public void addFollowpos(BitSet[] followpos) {
      super.addFollowpos(followpos);

      List<Node> kids = getChildren();
      // Every last position before split i is followed by the first positions from i on, and
      // nullable children let this reach further. For example, in (a, b?, c) the followpos of a
      // gets both b and c.
      for(int i = 1; i < kids.size(); ++i) {
        BitSet prev = new BitSet();
        addLastPosBefore(prev, i);

        if (!prev.isEmpty()) {
          for(int p = prev.nextSetBit(0); p != -1; p = prev.nextSetBit(p+1))
            addFirstPosFrom(followpos[p], i);
        }
      }
    }
  }

  /**
   * Base class for question mark, star and plus suffix that
   * define the number of occurrences of the child node.
   */
  private static abstract class MultNode extends Node {
    private final Node child;

    public MultNode(Node child) {
      this.child = child;
    }

    public final Node getChild() {
      return child;
    }

    /**
     * Multiplicity wrappers pass first and last positions through unchanged; they only change
     * nullability and, for repetitions, followpos.
     */
    public final void addFirstPos(BitSet set) {
      child.addFirstPos(set);
    }

    public final void addLastPos(BitSet set) {
      child.addLastPos(set);
    }

    public void addFollowpos(BitSet[] followpos) {
      child.addFollowpos(followpos);
    }
  }

  /**
   * A question mark multiplicity (0 or 1 occurence).
   * Always nullable.
   */
  private static final class QuestionMarkNode extends MultNode {
    public QuestionMarkNode(Node child) {
      super(child);
    }

    public boolean nullable() {
      // Zero or one occurrence is always nullable and adds no loop.
      return true;
    }
  }

  /**
   * Base class for nodes that may repeat their child.
   */
  private static abstract class ManyNode extends MultNode {
    public ManyNode(Node child) {
      super(child);
    }

    /**
     * A repetition loops back: each of its last positions is followed by its own first positions.
     */
    public final void addFollowpos(BitSet[] followpos) {
      super.addFollowpos(followpos);

      BitSet last = lastPos();
      if (last.isEmpty()) return;

      for(int l = last.nextSetBit(0); l != -1; l = last.nextSetBit(l+1))
        addFirstPos(followpos[l]);
    }
  }

  /**
   * An node with 1-n occurences.
   */
  private static final class PlusNode extends ManyNode {
    public PlusNode(Node child) {
      super(child);
    }

    public boolean nullable() {
      // One or more occurrences is nullable only when the child itself is.
      return getChild().nullable();
    }
  }

  /**
   * An node with 0-n occurences.
   */
  private static final class StarNode extends ManyNode {
    public StarNode(Node child) {
      super(child);
    }

    public boolean nullable() {
      // Zero or more occurrences is always nullable.
      return true;
    }
  }
}
