/*
 * Receives Xerces warnings, errors and fatal errors and keeps them in two forms. Each severity
 * adds to a capped text log that getErrors joins. When a DOMErrorHandler was given, every report
 * is also queued as an XmlError until deliverErrors hands it over with a related node. ErrorInfo
 * entries from addErrorInfo let findErrorNode point an error at a matching attribute instead of
 * the element. The counters keep rising past the text cap.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class collects parsing errors during the parsing of an XML document
 * <p/>
 * Fatal errors are recorded as well for detailled debugging.
 * <p/>
 * The getErrors() method returns all xml errors that occured during parsing.
 */
public class XmlErrorCollector implements XMLErrorHandler {

	/**
	 * getErrors joins these as errors, then fatal errors, then warnings, whatever order they
	 * arrived in.
	 */
	private String errors = "";
	private String fatalErrors = "";
	private String warnings = "";

	private int fatalCount = 0;
	private int errorCount = 0;
	private int warningCount = 0;
	private DOMErrorHandler userHandler;
	private ArrayList<XmlError> pendingErrors;
	private ArrayList<ErrorInfo> errorInfos;
	private boolean attributeMatched;

	public XmlErrorCollector(DOMErrorHandler userErrorHandler) {
		userHandler = userErrorHandler;
		errorInfos = new ArrayList<ErrorInfo>();
	}

	public void warning(String domain, String key, XMLParseException exception) {
		warningCount++;
		// Entries 1 to 99 get a text block and the 100th adds only a marker; after 150 warnings
		// the log holds 99 blocks plus the marker, while the count is 150.
		if (warningCount < 100) {
			warnings += "\n-----------------------------------------------Warning: " + warningCount + "\n" + formatMessage(domain, key,
					exception);
		}
		if (warningCount == 100) {
			warnings += "\nToo many warnings...";
		}
		// Queueing has no cap; every warning reaches the user handler's queue.
		queueError(DOMError.SEVERITY_WARNING, domain, key, exception);
	}

	public void error(String domain, String key, XMLParseException exception) {
		errorCount++;
		if (errorCount < 100) {
			errors += "\n-----------------------------------------------Parse Error: " + errorCount + "\n" + formatMessage(domain, key,
					exception);
		}
		if (errorCount == 100) {
			errors += "\nToo many errors...";
		}
		queueError(DOMError.SEVERITY_ERROR, domain, key, exception);
	}

	public void fatalError(String domain, String key, XMLParseException exception) {
		fatalCount++;
		if (fatalCount < 100) {
			fatalErrors += "\n-----------------------------------------------Fatal Parse Error: " + fatalCount + "\n" + formatMessage(domain,
					key, exception);
		}
		if (fatalCount == 100) {
			fatalErrors += "\nToo many fatal errors...";
		}
		queueError(DOMError.SEVERITY_FATAL_ERROR, domain, key, exception);
	}

	/**
	 * Returns all recorded errors
	 *
	 * @return all the parsing errors
	 */
	public String getErrors() {
		return errors + fatalErrors + warnings;
	}

	/**
	 * Returns the number of recorded parse errors
	 *
	 * @return the number of parse errors
	 */
	public int getErrorCount() {
		return (errorCount);
	}

	/**
	 * Gets the number of recorded fatal error
	 *
	 * @return the number of fatal errors
	 */
	public int getFatalErrorCount() {
		return (fatalCount);
	}

	private String formatMessage(String domain, String key, XMLParseException exception) {

		String message = "Domain:      " + domain + "\n" + "Line:        " + exception.getLineNumber() + "\n" + "Column:      " + exception.getColumnNumber()
				+ "\n" + "Public Id:   " + exception.getPublicId() + "\n" + "System Id:   " + exception.getExpandedSystemId() + "\n" + "Message:     "
				+ exception.getMessage() + "\n";

		return (message);
	}

	public void deliverErrors(Node node, boolean postponedDelivery) {
		// ErrorInfo entries are cleared once an earlier delivery matched an attribute, so they
		// cannot redirect later errors.
		if (attributeMatched) {
			errorInfos.clear();
			attributeMatched = false;
		}

		if (pendingErrors != null) {
			for (Iterator<XmlError> it = pendingErrors.iterator(); it.hasNext();) {
				XmlError error = it.next();
				// With a node, pending errors are delivered and removed, and postponed delivery
				// limits this to errors marked postponed earlier. With a null node, every pending
				// error is marked postponed and kept for a later call.
				if (node != null) {
					if (postponedDelivery && !error.isPostponed()) {
						continue;
					}
					error.setRelatedNode(findErrorNode(node));
					userHandler.handleError(error);
					it.remove();
				} else {
					error.markPostponed();
				}
			}
			// An emptied list is dropped so queueError starts a new one.
			if (pendingErrors.size() == 0) {
				pendingErrors = null;
			}
		}
	}

	public void addErrorInfo(ErrorInfo info) {
		errorInfos.add(info);
	}

	/**
	 * Returns the attribute named by the first matching type-2 ErrorInfo, using the qualified name
	 * when present and the namespace URI plus local name otherwise. A match sets attributeMatched;
	 * a non-element node or no match returns baseNode itself.
	 */
	private Node findErrorNode(Node baseNode) {
		for (Iterator<ErrorInfo> it = errorInfos.iterator(); it.hasNext();) {
			ErrorInfo info = it.next();
			// error type 2 refers to an attribute of the element
			if (info.getErrorType() == 2 && baseNode.getNodeType() == Node.ELEMENT_NODE) {
				Element elt = (Element) baseNode;
				if (info.getQualifiedName() != null) {
					if (elt.hasAttribute(info.getQualifiedName())) {
						attributeMatched = true;
						return (elt.getAttributeNode(info.getQualifiedName()));
					}
					// When a qualified name is given but missing on the element, the namespace
					// lookup is not tried.
					continue;
				} else if (elt.hasAttributeNS(info.getNamespaceURI(), info.getLocalName())) {
					attributeMatched = true;
					return (elt.getAttributeNodeNS(info.getNamespaceURI(), info.getLocalName()));
				}
			}
		}
		return (baseNode);
	}

	private void queueError(short severity, String domain, String key, XMLParseException exception) {
		// Without a user handler nothing is queued; only the text log and counters change.
		if (userHandler != null) {
			String message = formatMessage(domain, key, exception);
			int lineNumber = exception.getLineNumber();
			int columnNumber = exception.getColumnNumber();
			String uri = exception.getExpandedSystemId();
			ErrorLocation location = new ErrorLocation(uri, lineNumber, columnNumber);
			XmlError error = new XmlError(severity, message, null, exception, null, location);
			if (pendingErrors == null) {
				pendingErrors = new ArrayList<XmlError>();
			}
			pendingErrors.add(error);
		}
	}

}
