package xDB.core;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Column indexes are 1-based, as in JDBC.
 */
public class DocumentRowLoader implements com.minetra.util.interfaces.MinetraExternalDataLoaderIf {
/*******************************************************************************
 * Variables
 */
  /** Member vars */
  public Document targetDocument;
  public Element targetElement;
  public int rowCounter = 1;
  private String rowName;
  public String[] columnNames;
  private boolean[] ignoreColumnFlags,
                    attributeColumnFlags;
  public boolean ignoreHeader;

/*******************************************************************************
 *  Utility
 */
  /** Check if name is valid an works in XML */
  public boolean isValidName(String name) {
    return XmlNameValidator.isValidName(name, true);
  }

/*******************************************************************************
 *  Methods to access value defaults
 */
  /** Get name of rowelement */
  public String getRowName() {
    // Falls back to "row" when the name is unset or not a valid XML name.
    if (rowName == null) return "row";
    else                 return isValidName(rowName) ? rowName : "row";
  }

  /** Get a default name for the given column index */
  private String defaultColumnName(int i) { return "column" + String.valueOf(i); }

  /** Return name, or default name based on index */
  private String columnNameOrDefault(String name, int index) {
    return isValidName(name) ? name : defaultColumnName(index);
  }

  /** Return the name for a given columnnumber or a default if unavailable */
  public String getColumnName(int index) {
    // An index beyond columnNames falls back to "columnN". An index of 0 throws. An invalid
    // supplied name is replaced too; for example, "1st" at index 3 becomes "column3".
    String colName = (columnNames != null  &&  index <= columnNames.length) ? columnNames[index - 1]
                                                                            : defaultColumnName(index);
    return columnNameOrDefault(colName, index);
  }

  /** Give the name for a given columnnumber */
  public String resolveColumnName(int index, ResultSetMetaData metadata) {
    String colName;
    // With ignoreHeader set, the result-set names are never used. When columnNames is set, index
    // must not exceed its length, because there is no fallback here.
    if (ignoreHeader)
      colName = (columnNames == null) ? defaultColumnName(index) : columnNames[index - 1];
    else {
      try {
        colName = (columnNames == null) ? metadata.getColumnName(index) : columnNames[index - 1];
      }
      catch (SQLException sqlex) {
        // If the metadata lookup fails, the default name is used.
        return defaultColumnName(index);
      }
    }
    return columnNameOrDefault(colName, index);
  }

/*******************************************************************************
 *  Special field predicates
 */
  /** Got a column to ignore ? */
  public boolean isIgnoredColumn(int index) {
    // Converts the 1-based index to 0-based. A missing array or an index past its end means the
    // column is not ignored.
    index--;
    int length = (ignoreColumnFlags == null) ? 0 : ignoreColumnFlags.length;
    return (length == 0  ||  index >= length) ? false : ignoreColumnFlags[index];
  }

  /** Got a column shared to attribute ? */
  public boolean isAttributeColumn(int index) {
    // Converts the 1-based index to 0-based. A missing array or an index past its end means the
    // column is not an attribute.
    index--;
    // Make sure we dont break the number of attributecolumnflags vs length
    int length = (attributeColumnFlags == null) ? 0 : attributeColumnFlags.length;
    return (length == 0  ||  index >= length) ? false : attributeColumnFlags[index];
  }

/*******************************************************************************
 *  Utility regarding documents
 */
  public Element appendElement(Element parent, String name) {
    // setTargetDocument must have been called first, because nodes are created in targetDocument.
    Element elem = targetDocument.createElement(name);
    parent.appendChild(elem);
    return elem;
  }

  public void appendText(Element parent, String text) {
    Text textelem = targetDocument.createTextNode(text);
    parent.appendChild(textelem);
  }

  /**
   * Returns the array itself, so changes made by the caller show up here.
   */
  public String[] getColumnNames() { return columnNames; }

/*******************************************************************************
 * MinetraExternalDataLoaderIf methods
 */
  /** Set target document to which to append the rows as elements */
  public void setTargetDocument(Document aDocument, Element element) {
    // Both arguments are required, because appended rows need the document and the parent element.
    if (aDocument == null  ||  element == null) throw new IllegalArgumentException("Param 'document' or 'element' is null");
    targetDocument = aDocument;
    targetElement  = element;
  }

  /** Set the name for the row elements */
  public void setRowName(String rowName) { this.rowName = rowName; }

  /** Set the names of the columns */
  public void setColumnNames(String[] columnNames) { this.columnNames = columnNames; }

  /** Set boolean array that determines which columns should be ignored */
  public void setIgnoreColumns(boolean[] ignoreColumns) { this.ignoreColumnFlags = ignoreColumns; }

  /** Set boolean array that determines which columns should result in an attribute instead of an element */
  public void setColumn2Attribute(boolean[] column2Attribute) { this.attributeColumnFlags = column2Attribute; }

  /** Set if first row should be seen as header or not */
  public void setIgnoreHeader(boolean ignoreHeader) { this.ignoreHeader = ignoreHeader; }
}
