/*
 * Implements an updating function that replaces a node's value. evaluate takes the first item of
 * the first argument, builds content nodes from the second, and queues a ReplaceValueModification
 * in the dynamic context instead of changing anything at once. When the modification is applied,
 * it either swaps the children of a container node or sets the string value of a leaf node,
 * checking the rules for processing instructions and comments.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

public class ReplaceValueExpression extends FunctionBase {

  private static final SequenceType[] argTypes = {
      SequenceType.ofTypes((short) 502, (short) 3),
      SequenceType.ANY_SEQUENCE
  };

  public boolean acceptsArgCount(int argc) {
    return argc == 2;
  }

  public SequenceType getReturnType() {
    return SequenceType.ANY_SEQUENCE;
  }


  @Override
  public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args) {
    Item target = args[0].nextItem();
    // An empty target sequence makes the call a no-op that queues nothing; only the first item of
    // the target argument is used.
    if (target == null) {
      return new EmptySequence(info);
    }
    UpdatableNode targetNode = target.asNode();
    ArrayList<UpdatableNode> replacement = new ArrayList<UpdatableNode>();
    // Content is built against the target's containing document and drained into a list before the
    // modification is queued.
    ElementConstructor.ElementContentResult elemRes = new ElementConstructor.ElementContentResult(context, args[1], targetNode.getContainingDocument(), true);
    UpdatableNode content = elemRes.nextNode();
    while (content != null) {
      replacement.add(content);
      content = elemRes.nextNode();
    }
    context.addModification(new ReplaceValueModification(info, targetNode, replacement), info);
    return new EmptySequence(info);
  }

  @Override
  public SequenceType[] getArgTypes(int argc) {
    return ReplaceValueExpression.argTypes;
  }

  /**
   * Returning true marks the call as updating, so its effect happens only when the queued
   * modifications are applied.
   */
  @Override
  public boolean isUpdating() {
    return true;
  }

  static class ReplaceValueModification extends Modification {
    private final UpdatableNode targetNode;
    private final ArrayList<UpdatableNode> replacementNodes;
    private final ExpressionInfo info;

    public ReplaceValueModification(ExpressionInfo info, UpdatableNode node, ArrayList<UpdatableNode> nodes) {
      this.info = info;
      this.targetNode = node;
      this.replacementNodes = nodes;
    }

    @Override
    public Collection<? extends UpdatableNode> getAffectedNodes() {
      return Collections.singleton(this.targetNode);
    }

    @Override
    public void apply(PendingUpdateList.ModificationState modState) {
      // A true result from markModified is treated as a second replace of the same node and raises
      // XUDY0017.
      if (modState.markModified(2, targetNode)) {
        throw new MinetraXQueryErrorException(info, "XUDY0017", "Duplicate replace of node "+targetNode);
      }

      switch (targetNode.getNodeType()) {
        case Node.ELEMENT_NODE:
        case Node.DOCUMENT_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
          // Each next sibling is read before its child is removed, so the walk never depends on
          // the links of a removed node.
          UpdatableNode child = targetNode.getFirstChildNode(), nextChild;
          while (child != null) {
            nextChild = child.getNextSiblingNode();
            targetNode.removeChildNode(child);
            child = nextChild;
          }
          for (UpdatableNode val: replacementNodes) {
            targetNode.appendChildNode(val);
          }
          break;
        case Node.ATTRIBUTE_NODE:
        case Node.TEXT_NODE:
          // Leaf nodes get the string values of all content nodes joined together; for example,
          // texts 'a' and 'b' give 'ab', and empty content gives an empty string.
          StringBuilder value = new StringBuilder();
          for (UpdatableNode val: replacementNodes) {
            value.append(val.asString());
          }
          targetNode.setNodeValue(value.toString());
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          value = new StringBuilder();
          for (UpdatableNode val: replacementNodes) {
            value.append(val.asString());
          }
          if (value.indexOf("?>") != -1) {
            throw new MinetraXQueryErrorException(info, "XQDY0026", "The contents of a processing instruction may not contain '?>'.");
          }
          targetNode.setNodeValue(value.toString());
          break;
        case Node.COMMENT_NODE:
          value = new StringBuilder();
          for (UpdatableNode val: replacementNodes) {
            value.append(val.asString());
          }
          // For example, 'note-' fails here and 'a--b' fails the next check, while 'a-b' is
          // accepted.
          if (value.length() >= 1 && value.charAt(value.length()-1) == '-') {
            throw new MinetraXQueryErrorException(info, "XQDY0072", "Constructed XML comment contains a hyphen ('-') as the last character.");
          }
          if (value.indexOf("--") != -1) {
            throw new MinetraXQueryErrorException(info, "XQDY0072", "Constructed XML comment contains two adjacent hyphens ('--').");
          }
          targetNode.setNodeValue(value.toString());
          break;
        default:
          // Any other node type is reported as an internal error rather than a query error.
          throw new MinetraXQueryInternalException(info, "Unexpected node type in minetra:replace-value-of(): "+targetNode.getNodeType());
      }
    }

    @Override
    public int getPriority() {
      // Element targets get priority 3, and every other target gets 0.
      if (targetNode.getNodeType() == Node.ELEMENT_NODE) {
        return 3;
      } else {
        return 0;
      }
    }
  }

}
