package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * XPath function resolve-uri.
 */
public class ResolveUriFunction extends ItemFunction {

	private static final SequenceType[] SIGNATURES = new SequenceType[] {
			SequenceType.withCardinality((short) 318, (short) 3),
			SequenceType.of((short) 318) };

	public boolean acceptsArgumentCount(int nargs) {
		return nargs == 1 || nargs == 2;
	}

	@Override
	public Item evaluate(ExpressionInfo info, DynamicContext context,
			Item[] args) {
		String s1 = args[0].asString();
		URI uri1 = null;
		try {
			uri1 = new URI(s1);
		} catch (URISyntaxException e) {
			throw new MinetraXQueryTypeException(info, "FORG0002",
					"Invalid first argument to resolve-uri: " + e.getMessage());
		}
		// An absolute first argument is returned as it is, and the base is ignored.
		if (uri1.isAbsolute()) {
			return args[0].toAnyUri();
		}
		// first argument is relative
		String s2 = null;
		URI uri2 = null;
		// An explicit base is used verbatim. The slash is added only to a base taken from the
		// static context.
		if (args.length == 2) {
			s2 = args[1].asString();
		} else {
			// If uri2 not given, take base URI from static evaluation context.
			s2 = context.getStaticContext().getBaseURI();
			// No base uri available: error:
			if (s2 == null) {
				throw new MinetraXQueryTypeException(info, "FONS0005",
						"Base uri undefined in the static context");
			}
			// If uri1 is not the empty string, then uri2 should end with a
			// slash. If it doesn't,
			// then the we construct the resolved URI by adding a slash first.
			if (s1.length() > 0 && !s2.endsWith("/")) {
				s2 += "/";
			}
		}
		try {
			uri2 = new URI(s2);
		} catch (URISyntaxException e) {
			throw new MinetraXQueryTypeException(info, "FORG0002",
					"Invalid second argument to resolve-uri: " + e.getMessage());
		}
		// after which verify that uri2 is absolute or starts with a slash.
		if (!uri2.isAbsolute() && !s2.startsWith("/")) {
			throw new MinetraXQueryTypeException(info, "FORG0002",
					"Relative URI base argument to resolve-uri");
		}
		URI result = uri2.resolve(uri1);
		String s3 = result.toString();
		StringBuilder sb = new StringBuilder();
		// Every "%20" in the result becomes a space again, so "a%20b" gives "a b". The i <
		// length-2 bound keeps charAt(i + 2) in range.
		for (int i = 0; i < s3.length(); i++) {
			if ((i < (s3.length() - 2))
					&& (s3.charAt(i) == '%' && s3.charAt(i + 1) == '2' && s3
							.charAt(i + 2) == '0')) {
				sb.append(' ');
				i = i + 2;
			} else {
				sb.append(s3.charAt(i));
			}
		}
		return new AnyUriValue(sb.toString());
	}

	public SequenceType getSignature() {
		return SequenceType.withCardinality((short) 331, (short) 3);
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		return SIGNATURES;
	}

}
