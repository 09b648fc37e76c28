/*
 * Evaluates an XQuery validate expression. The operand must yield exactly one document, document
 * fragment or element node. That node is deep-copied into a fresh temporary document and validated
 * there, so the input node itself is not changed. validateDocument switches on validation and PSVI
 * settings, normalizes the document with a collecting error handler, and returns a message or
 * null; evaluate raises XQDY0027 for a message and otherwise returns the validated copy.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;

public class ValidateExpression extends AxisStep {
  private final boolean strict;

  public ValidateExpression(ExpressionInfo info, boolean strict, XmlSchemaRegistry schemaRegistry, Argument argument) {
    super(info, argument);
    this.strict = strict;
  }

  @Override
  public ItemSequence evaluate(DynamicContext context, boolean ordered) {
    ItemSequence arg = operand.evaluate(context, ordered);

    // argument should be exactly one document or element
    Item item = arg.nextItem();
    if (item == null) {
      throw new MinetraXQueryErrorException(info, "XQTY0030", "Contents of validate expression must be exactly one document or element node, but found the empy sequence");
    }
    final DocumentNode targetDoc = context.getSession().createTemporaryDocument();

    // A second item means the operand held more than one item, which is rejected with XQTY0030.
    if (arg.nextItem() != null) {
      throw new MinetraXQueryErrorException(info, "XQTY0030", "Contents of validate expression must be exactly one document or element node, but found another item");
    }

    if (item.getNodeType() == Node.DOCUMENT_NODE || item.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
      UpdatableNode contentRoot = item.asNode();
      boolean childElementfound = false;

      // Processing instructions and comments are copied along with the single element. Any other
      // child, such as text, or a second element fails with XQDY0061, while a document with no
      // element child passes this loop.
      for (UpdatableNode child=contentRoot.firstChild(); child != null; child=child.nextSibling()) {
        switch (child.getNodeType()) {
          case Node.PROCESSING_INSTRUCTION_NODE:
          case Node.COMMENT_NODE:
            break;

          case Node.ELEMENT_NODE:
            if (childElementfound) {
              throw new MinetraXQueryErrorException(info, "XQDY0061", "Content of a validate expression contained a document node with more than one element child");
            }
            childElementfound = true;
            break;

          default:
            throw new MinetraXQueryErrorException(info, "XQDY0061", "Content of a validate expression contained a document node with illegal content, found a node of type: " + child.getXQueryTypeName());
        }
        UpdatableNode promotedChild = targetDoc.copyNode(child, true, true);
        targetDoc.appendToDocument(promotedChild);
      }
    } else if (item.getNodeType() == Node.ELEMENT_NODE) {
      UpdatableNode promotedItem = item.asNode();
      promotedItem = targetDoc.copyNode(promotedItem, true, true);
      targetDoc.appendToDocument(promotedItem);
    } else {
      throw new MinetraXQueryErrorException(info, "XQTY0030", "Contents of validate expression must be exactly one document or element node, but found a "+item.getXQueryTypeName());
    }

    // Strictness is passed both to the error handler and to the final validity check.
    String errorMessage = validateDocument(targetDoc, strict);
    if (null != errorMessage) {
      throw new MinetraXQueryErrorException(info, "XQDY0027", errorMessage);
    }

    return ResultFactory.fromNode(info, targetDoc);
  }

  public static String validateDocument(DocumentNode doc, boolean strict) {
    DomConfig dconfig = doc.getDomConfig();
    dconfig.setParameter("validate", true);
    ErrorHandler errorHandler = new ErrorHandler(strict);
    dconfig.setParameter("minetra-psvi", true);
    dconfig.setParameter("schema-location", doc.getSchemaLocation());
    doc.setErrorHandler(errorHandler);
    doc.normalizeDocument();
    ElementNode docElem = doc.getDocumentElement();
    // A missing document element is never reported as a failure. Otherwise validity 2 always
    // passes, validity 0 passes only when not strict, and any other value fails in both modes.
    if (docElem != null &&
            docElem.getValidity() != 2 &&
            (strict || docElem.getValidity() != 0)) {
      // Collected handler messages, one per line, are included when there are any.
      return errorHandler.messages.length() != 0 ?
              "Validation failed: " + errorHandler.messages.toString() :
              "Validation failed";
    }
    return null;
  }


  @Override
  public SequenceType getReturnType() {
    return SequenceType.DOCUMENT_NODE;
  }

  private static final class ErrorHandler implements DOMErrorHandler {
    private final boolean strict;
    /**
     * Collects the messages from errors and fatal errors during normalization; validateDocument
     * reads them back afterwards.
     */
    private StringBuilder messages = new StringBuilder();

    private ErrorHandler(boolean strict) {
      this.strict = strict;
    }

    /**
     * Returning false stops normalization. Fatal errors always stop it, errors stop it only in
     * strict mode, and other severities, such as warnings, are ignored and let it continue.
     */
    public boolean handleError(DOMError error) {
      switch (error.getSeverity()) {
        case DOMError.SEVERITY_ERROR:  // invalid, processing may continue unless strict
          messages.append(error.getMessage()).append('\n');
          if (strict) {
            return false;
          }
          break;
        case DOMError.SEVERITY_FATAL_ERROR:  // invalid, cannot continue processing
          messages.append(error.getMessage()).append('\n');
          return false;
        default:  // ignore
      }
      return true;
    }
  }
}
