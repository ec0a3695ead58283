/*
 * Base for pull parsers that turn one XML response into a T, with readTag for text elements and
 * skip for unwanted ones.
 */
package org.codechimp.mifistatus;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the XML parsers: parses one response, with helpers that read or pass one element.
 */
public abstract class XmlParserBase<T>
{
	// Namespaces are not used
	protected static final String ns = null;

	public abstract T parse(InputStream in) throws XmlPullParserException, IOException;

	/**
	 * Returns the text of the element the parser is on, and leaves the parser on its end tag.
	 */
	protected String readTag(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, ns, name);
		String result = "";
		// An empty element gives no text event, so it reads as the empty string.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// If a child element follows the text, the require below throws.
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, ns, name);
		return result;
	}

	/**
	 * Passes the element the parser is on, nested children included.
	 */
	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Expects the parser on a start tag: for <a><b/></a> depth goes 1, 2, 1, 0 and stops on
		// </a>.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
