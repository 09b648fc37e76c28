/*
 * Holds an xs:hexBinary value as a byte array, either parsed from text two hex digits at a time or
 * taken directly as an array. Values compare and hash by byte contents, and toString prints
 * uppercase hex. Malformed text raises FORG0001.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Arrays;

import org.w3c.dom.TypeInfo;

public class HexBinary extends AbstractValue {

	private final byte[] value;

	public HexBinary(String val) {
		this(null, val);
	}

	public HexBinary(TypeInfo schemaTypeInfo, String val) {
		super(schemaTypeInfo);
		val = val.trim();
		int length = val.length();
		if (length % 2 != 0) {
			throw new MinetraXQueryTypeException(null, "FORG0001",
					"malformed xs:hexBinary, contains an odd number of characters: "
							+ val);
		}
		// Integer.valueOf with radix 16 accepts a leading sign, as in "-1" or "+1". A pair like
		// that would parse instead of failing, so '-' and '+' are rejected up front.
		if (val.indexOf('-') != -1 || val.indexOf('+') != -1) {
			throw new MinetraXQueryTypeException(null, "FORG0001",
					"malformed xs:hexBinary, contains a non-hex sign character: "
							+ val);
		}
		try {
			value = new byte[length / 2];
			for (int i = 0; i < length; i = i + 2) {
				// Each pair becomes one byte: "0aFF" gives {0x0A, (byte) 0xFF}, that is {10, -1}.
				value[i / 2] = Integer.valueOf(val.substring(i, i + 2), 16)
						.byteValue();
			}
		} catch (NumberFormatException t) {
			throw new MinetraXQueryTypeException(null, "FORG0001",
					"malformed xs:hexBinary, contains non hex character pairs: "
							+ val);
		}
	}

	public HexBinary(byte[] val) {
		super();
		// The array is stored as given, and getByteArray returns that same array, so changes
		// through either reference alter this value.
		this.value = val;
	}

	public short getDataModelType() {
		return 335;
	}

	public String getXQueryTypeName() {
		return "xs:hexBinary";
	}

	public short getNodeType() {
		return 335;
	}

	public byte[] getByteArray() {
		return value;
	}

	@Override
	public int compareValue(Item v, StringCollator collator) {
		if (v.getDataModelType() == 335) {
			if (v instanceof HexBinary) {
				HexBinary hex = (HexBinary) v;
				if (Arrays.equals(this.value, hex.value)) {
					return 0;
				} else {
					// Unequal contents are ordered by their uppercase hex text, so {0x0A} ("0A")
					// sorts before {0x10} ("10").
					return this.toString().compareTo(v.toString());
				}
			} else {
				// Another implementation of the same type compares the other way round, and its
				// sign is flipped.
				return -1 * v.compareValue(this, collator);
			}
		} else {
			return super.compareValue(v, collator);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(value.length * 2);
		for (byte b : value) {
			// The byte is sign-extended before >>> 4, and & 0xF keeps only the high nibble: byte
			// -1 prints as "FF".
			sb.append("0123456789ABCDEF".charAt((b >>> 4) & 0xF));
			sb.append("0123456789ABCDEF".charAt(b & 0xF));
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.value);
	}

}
