package xDB.core;

import javax.xml.namespace.QName;

/**
 * Helper class that contains utilities to perform operations on matching QNames
 * including support for wildcards ("*" as namespace URI or local part).
 */
public final class QNameMatcher {

  /**
   * Private constructor, this class only has static methods
   */
  private QNameMatcher() {
    // no instances
  }

  /**
   * Decide if a QName is a concrete QName, that is if it has a non-wildcard
   * namespace URI and localname part.
   * @param qname The QName to test
   * @return True if qname has a non-wildcard namespace URI and local name part
   */
  public static boolean isConcrete(QName qname) {
    // Only the literal "*" counts as a wildcard here; any other value, including an empty string,
    // is concrete.
    return !"*".equals(qname.getNamespaceURI()) && !"*".equals(qname.getLocalPart());
  }

  /**
   * Decide if a QName is a wildcard QName, that is if it matches any possible XML node.
   * @param qname The QName to test
   * @return True if qname is a wildcard QName
   */
  public static boolean isWildcard(QName qname) {
    // Both parts must be "*"; a pattern with exactly one wildcard part is neither concrete nor a
    // full wildcard.
    return "*".equals(qname.getNamespaceURI()) && "*".equals(qname.getLocalPart());
  }

  /**
   * Decide if the QName qname matches the pattern pattern. 
   * If pattern is concrete, this only holds if they are equal.
   * If pattern has a wildcard somewhere, then only its non-wildcard parts must be equal.
   * 
   * @param qname The QName which may or may not match the pattern
   * @param pattern The pattern (possibly containing wildcards) to match against
   * @return True if qname matches pattern
   */
  public static boolean matches(QName qname, QName pattern) {
    // first handle special case: no pattern
    if (pattern == null) {
      // A missing pattern accepts every name.
      return true;
    }

    // second: pattern is wildcard
    if (isWildcard(pattern)) {
      return true;
    }

    // check namespace URI
    if ("*".equals(pattern.getNamespaceURI()) || pattern.getNamespaceURI() == null) {
      // any namespaceURI is acceptable
    } else if (qname.getNamespaceURI() == null || "*".equals(qname.getNamespaceURI())) {
      // pattern has a namespaceURI, qname does not: no match
      return false;
    } else if (qname.getNamespaceURI().equals(pattern.getNamespaceURI())) {
      // concrete namespaceURIs which are equal
    } else {
      // concrete namespaceURIs which are unequal
      return false;
    }

    // check localname
    if ("*".equals(pattern.getLocalPart()) || pattern.getLocalPart() == null) {
      // any local part is ok
    } else if (qname.getLocalPart() == null || "*".equals(qname.getLocalPart())) {
      // pattern has a localname, qname does not: no match
      return false;
    } else if (qname.getLocalPart().equals(pattern.getLocalPart())) {
      // concrete localnames which are equal
    } else {
      // concrete localnames which are unequal
      return false;
    }

    // if we arrive here, namespaceURI and localname both match
    return true;
  }
}
