package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

import javax.xml.namespace.QName;

/**
 * Interface for values returned by X[ML]query.
 * <p>
 * Implementors of this interface save the return values of the query evaluation.
 *
 */
public interface MinetraXQueryValueIf
{
	/** The type of this object is XS_BOOLEAN <b>(301)</b> */
	public static final short BOOLEAN = 301; 
	/** The type of this object is XS_FLOAT <b>(302)</b> */
	public static final short FLOAT = 302; 
	/** The type of this object is XS_DOUBLE <b>(303)</b> */
	public static final short DOUBLE = 303; 
	/** The type of this object is XS_DECIMAL <b>(304)</b> */
	public static final short DECIMAL = 304; 
	/** The type of this object is XS_INTEGER <b>(305)</b> */
	public static final short INTEGER = 305; 
	/** The type of this object is XS_LONG <b>(306)</b> */
	public static final short LONG = 306; 
	/** The type of this object is XS_INT <b>(307)</b> */
	public static final short INT = 307; 
	/** The type of this object is XS_SHORT <b>(308)</b> */
	public static final short SHORT = 308; 
	/** The type of this object is XS_BYTE <b>(309)</b> */
	public static final short BYTE = 309; 
	/** The type of this object is XS_NON_NEGATIVE_INTEGER <b>(310)</b> */
	public static final short NON_NEGATIVE_INTEGER = 310; 
	/** The type of this object is XS_UNSIGNED_LONG <b>(311)</b> */
	public static final short UNSIGNED_LONG = 311; 
	/** The type of this object is XS_UNSIGNED_INT <b>(312)</b> */
	public static final short UNSIGNED_INT = 312; 
	/** The type of this object is XS_UNSIGNED_SHORT <b>(313)</b> */
	public static final short UNSIGNED_SHORT = 313; 
	/** The type of this object is XS_UNSIGNED_BYTE <b>(314)</b> */
	public static final short UNSIGNED_BYTE = 314; 
	/** The type of this object is XS_POSITIVE_INTEGER <b>(315)</b> */
	public static final short POSITIVE_INTEGER = 315; 
	/** The type of this object is XS_NON_POSITIVE_INTEGER <b>(316)</b> */
	public static final short NON_POSITIVE_INTEGER = 316; 
	/** The type of this object is XS_NEGATIVE_INTEGER <b>(317)</b> */
	public static final short NEGATIVE_INTEGER = 317; 
	/** The type of this object is XS_STRING <b>(318)</b> */
	public static final short STRING = 318; 
	/** The type of this object is XS_NORMALIZED_STRING <b>(319)</b> */
	public static final short NORMALIZED_STRING = 319; 
	/** The type of this object is XS_TOKEN <b>(320)</b> */
	public static final short TOKEN = 320; 
	/** The type of this object is XS_LANGUAGE <b>(321)</b> */
	public static final short LANGUAGE = 321; 
	/** The type of this object is XS_NAME <b>(322)</b> */
	public static final short NAME = 322; 
	/** The type of this object is XS_NCNAME <b>(323)</b> */
	public static final short NCNAME = 323; 
	/** The type of this object is XS_ID <b>(324)</b> */
	public static final short ID = 324; 
	/** The type of this object is XS_IDREF <b>(325)</b> */
	public static final short IDREF = 325; 
	/** The type of this object is XS_IDREFS <b>(326)</b> */
	public static final short IDREFS = 326; 
	/** The type of this object is XS_ENTITY <b>(327)</b> */
	public static final short ENTITY = 327; 
	/** The type of this object is XS_ENTITIES <b>(328)</b> */
	public static final short ENTITIES = 328; 
	/** The type of this object is XS_NMTOKEN <b>(329)</b> */
	public static final short NMTOKEN = 329; 
	/** The type of this object is XS_NMTOKENS <b>(330)</b> */
	public static final short NMTOKENS = 330; 
	/** The type of this object is XS_ANY_URI <b>(331)</b> */
	public static final short ANY_URI = 331; 
	/** The type of this object is XS_QNAME <b>(332)</b> */
	public static final short QNAME = 332; 
	/** The type of this object is XS_NOTATION <b>(333)</b> */
	public static final short NOTATION = 333; 
	/** The type of this object is XS_BASE64_BINARY <b>(334)</b> */
	public static final short BASE64_BINARY = 334; 
	/** The type of this object is XS_HEX_BINARY <b>(335)</b> */
	public static final short HEX_BINARY = 335; 
	/** The type of this object is XS_DURATION <b>(336)</b> */
	public static final short DURATION = 336; 
	/** The type of this object is XS_DATE_TIME <b>(337)</b> */
	public static final short DATE_TIME = 337; 
	/** The type of this object is XS_TIME <b>(338)</b> */
	public static final short TIME = 338; 
	/** The type of this object is XS_DATE <b>(339)</b> */
	public static final short DATE = 339; 
	/** The type of this object is XS_G_YEAR_MONTH <b>(340)</b> */
	public static final short G_YEAR_MONTH = 340; 
	/** The type of this object is XS_G_YEAR <b>(341)</b> */
	public static final short G_YEAR = 341; 
	/** The type of this object is XS_G_MONTH_DAY <b>(342)</b> */
	public static final short G_MONTH_DAY = 342; 
	/** The type of this object is XS_G_DAY <b>(343)</b> */
	public static final short G_DAY = 343; 
	/** The type of this object is XS_G_MONTH <b>(344)</b> */
	public static final short G_MONTH = 344; 
	/** The type of this object is XDT_YEAR_MONTH_DURATION <b>(345)</b> */
	public static final short YEAR_MONTH_DURATION = 345; 
	/** The type of this object is XDT_DAY_TIME_DURATION <b>(346)</b> */
	public static final short DAY_TIME_DURATION = 346; 
	/** The type of this object is XDT_UNTYPED_ATOMIC <b>(347)</b> */
	public static final short UNTYPED_ATOMIC = 347; 
	/** The type of this object is XS_ANY_ATOMIC_TYPE <b>(348)</b> */
	public static final short ANY_ATOMIC_TYPE = 348; 
	/** The type of this object is XS_ANY_SIMPLE_TYPE <b>(349)</b> */
	public static final short ANY_SIMPLE_TYPE = 349;
	
	/** The type of this object is XS_ANY_TYPE <b>(350)</b> */
	public static final short ANY_TYPE = 350;
	
	/** The type of this object is XQ_UNTYPED <b>(351)</b> */
	public static final short UNTYPED = 351; 	


	/**
	 * The type of the MinetraXQueryValueIf as returned by Xquery.
	 * <p>
	 * Possible returnValues are:
	 * <li>DOCUMENT_NODE = {@link MinetraNodeIf#DOCUMENT_NODE}</li>
	 * <li>ELEMENT_NODE = {@link MinetraNodeIf#ELEMENT_NODE}</li>
	 * <li>ATTRIBUTE_NODE = {@link MinetraNodeIf#ATTRIBUTE_NODE}</li>
	 * <li>TEXT_NODE = {@link MinetraNodeIf#TEXT_NODE}</li>
	 * <li>CDATA_SECTION_NODE = {@link MinetraNodeIf#CDATA_SECTION_NODE}</li>
	 * <li>ENTITY_REFERENCE_NODE = {@link MinetraNodeIf#ENTITY_REFERENCE_NODE}</li>
	 * <li>ENTITY_NODE = {@link MinetraNodeIf#ENTITY_NODE}</li>
	 * <li>PROCESSING_INSTRUCTION_NODE = {@link MinetraNodeIf#PROCESSING_INSTRUCTION_NODE}</li>
	 * <li>COMMENT_NODE = {@link MinetraNodeIf#COMMENT_NODE}</li>
	 * <li>DOCUMENT_TYPE_NODE = {@link MinetraNodeIf#DOCUMENT_TYPE_NODE}</li>
	 * <li>DOCUMENT_FRAGMENT_NODE = {@link MinetraNodeIf#DOCUMENT_FRAGMENT_NODE}</li>
	 * <li>NOTATION_NODE = {@link MinetraNodeIf#NOTATION_NODE}</li>
	 * <li>BOOLEAN = {@link MinetraXQueryValueIf#BOOLEAN}</li>
	 * <li>FLOAT = {@link MinetraXQueryValueIf#FLOAT}</li>
	 * <li>DOUBLE = {@link MinetraXQueryValueIf#DOUBLE}</li>
	 * <li>DECIMAL = {@link MinetraXQueryValueIf#DECIMAL}</li>
	 * <li>INTEGER = {@link MinetraXQueryValueIf#INTEGER}</li> 
	 * <li>LONG = {@link MinetraXQueryValueIf#LONG}</li>
	 * <li>INT = {@link MinetraXQueryValueIf#INT}</li>
	 * <li>SHORT = {@link MinetraXQueryValueIf#SHORT}</li>
	 * <li>BYTE = {@link MinetraXQueryValueIf#BYTE}</li>
	 * <li>NON_NEGATIVE_INTEGER= {@link MinetraXQueryValueIf#NON_NEGATIVE_INTEGER}</li>
	 * <li>UNSIGNED_LONG= {@link MinetraXQueryValueIf#UNSIGNED_LONG}</li>
	 * <li>UNSIGNED_INT= {@link MinetraXQueryValueIf#UNSIGNED_INT}</li>
	 * <li>UNSIGNED_SHORT= {@link MinetraXQueryValueIf#UNSIGNED_SHORT}</li>
	 * <li>UNSIGNED_BYTE= {@link MinetraXQueryValueIf#UNSIGNED_BYTE}</li>
	 * <li>POSITIVE_INTEGER= {@link MinetraXQueryValueIf#POSITIVE_INTEGER}</li>
	 * <li>NON_POSITIVE_INTEGER= {@link MinetraXQueryValueIf#NON_POSITIVE_INTEGER}</li>
	 * <li>NEGATIVE_INTEGER= {@link MinetraXQueryValueIf#NEGATIVE_INTEGER}</li> 
	 * <li>STRING= {@link MinetraXQueryValueIf#STRING}</li>
	 * <li>NORMALIZED_STRING= {@link MinetraXQueryValueIf#NORMALIZED_STRING}</li> 
	 * <li>TOKEN= {@link MinetraXQueryValueIf#TOKEN}</li> 
	 * <li>LANGUAGE= {@link MinetraXQueryValueIf#LANGUAGE}</li> 
	 * <li>NAME= {@link MinetraXQueryValueIf#NAME}</li> 
	 * <li>NCNAME= {@link MinetraXQueryValueIf#NCNAME}</li> 
	 * <li>ID= {@link MinetraXQueryValueIf#ID}</li> 
	 * <li>IDREF= {@link MinetraXQueryValueIf#IDREF}</li> 
	 * <li>IDREFS= {@link MinetraXQueryValueIf#IDREFS}</li> 
	 * <li>ENTITY= {@link MinetraXQueryValueIf#ENTITY}</li> 
	 * <li>ENTITIES= {@link MinetraXQueryValueIf#ENTITIES}</li> 
	 * <li>NMTOKEN= {@link MinetraXQueryValueIf#NMTOKEN}</li> 
	 * <li>NMTOKENS= {@link MinetraXQueryValueIf#NMTOKENS}</li> 
	 * <li>ANY_URI= {@link MinetraXQueryValueIf#ANY_URI}</li>
	 * <li>QNAME= {@link MinetraXQueryValueIf#QNAME}</li> 
	 * <li>NOTATION= {@link MinetraXQueryValueIf#NOTATION}</li> 
	 * <li>BASE64_BINARY= {@link MinetraXQueryValueIf#BASE64_BINARY}</li> 
	 * <li>HEX_BINARY= {@link MinetraXQueryValueIf#HEX_BINARY}</li> 
	 * <li>DURATION= {@link MinetraXQueryValueIf#DURATION}</li> 
	 * <li>DATE_TIME= {@link MinetraXQueryValueIf#DATE_TIME}</li> 
	 * <li>TIME= {@link MinetraXQueryValueIf#TIME}</li> 
	 * <li>DATE= {@link MinetraXQueryValueIf#DATE}</li><li>G_YEAR_MONTH= {@link MinetraXQueryValueIf#G_YEAR_MONTH}</li> 
	 * <li>G_YEAR= {@link MinetraXQueryValueIf#G_YEAR}</li> 
	 * <li>G_MONTH_DAY= {@link MinetraXQueryValueIf#G_MONTH_DAY}</li> 
	 * <li>G_DAY= {@link MinetraXQueryValueIf#G_DAY}</li> 
	 * <li>G_MONTH= {@link MinetraXQueryValueIf#G_MONTH}</li> 
	 * <li>YEAR_MONTH_DURATION= {@link MinetraXQueryValueIf#YEAR_MONTH_DURATION}</li>
	 * <li>DAY_TIME_DURATION= {@link MinetraXQueryValueIf#DAY_TIME_DURATION}</li>
	 * <li>UNTYPED_ATOMIC= {@link MinetraXQueryValueIf#UNTYPED_ATOMIC}</li>
	 * <li>ANY_ATOMIC_TYPE= {@link MinetraXQueryValueIf#ANY_ATOMIC_TYPE}</li>
	 * <li>ANY_SIMPLE_TYPE= {@link MinetraXQueryValueIf#ANY_SIMPLE_TYPE}</li>
	 * 
	 * To check if the MinetraXQueryValueIf is a node,
	 * {@link MinetraXQueryValueIf#isNode() isNode()} can be used.
	 */
	public short getNodeType();
	
	/**
	 * Checks if this value is a node, returns <tt>false</tt> for built-in types
	 * and error values.
	 * 
	 * @return <tt>true</tt> if this value is a node, <tt>false</tt> if it is a
	 *         built-in type or an error value.
	 */
	public boolean isNode();
	
	/**
	 * Returns the MinetraNodeIf this object represents.
	 */
	public MinetraNodeIf asNode();

	/**
	 * Returns the boolean value this object represents.
	 */
	public boolean asBoolean();
	
	/**
	 * Returns the float this object represents.
	 */
	public float asFloat();

	/**
	 * Returns the double this object represents.
	 */
	public double asDouble();
	
	/**
	 * Returns the decimal value this object represents.
	 */
	public BigDecimal asDecimal();
	
	/**
	 * Returns the integer this object represents.
	 */
	public BigInteger asInteger();
	
	/**
	 * Returns the long value this object represents.
	 */
	public long asLong();
	
	/**
	 * Returns the integer value this object represents.
	 */
	public int asInt();

	/**
	 * Returns the string value this object represents.
	 */
	public String asString();
	
	/**
	 * Returns the QName (qualified name) this object represents.
	 */
	public QName asQName();
	
	/**
	 * Returns the Calendar that this object represents.
	 */
	public Calendar asCalendar();

	/**
	 * Returns the name of the type as defined in the XQuery w3c recommendation.
	 */
	public String getXQueryTypeName();
}
