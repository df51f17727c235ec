/*
 * Wraps the platform XmlPullParser so that every parser failure reaches callers as an IOException
 * whose cause is the original exception. The parser is the one cursor all methods share: setInput
 * must come first, advance moves it, and the other methods read the event it stands on.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Thin adapter on the platform pull parser for ConfigParser. Whitespace-only text is skipped, so
 * indented files parse, and reaching the end of the document fails instead of looping.
 */
final class XmlReader {
    /**
     * Each reader gets its own parser, so its position is never shared with another reader.
     */
    private final XmlPullParser parser = android.util.Xml.newPullParser();

    final void setInput(InputStream in, String encoding) throws IOException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException ex) {
            throw new IOException(ex);
        }
    }

    final int advance() throws IOException {
        try {
            // next() reports only start tags, end tags, text and the document end, so comments and
            // processing instructions never reach the loop below.
            int event = parser.next();
            while (event == XmlPullParser.TEXT && parser.isWhitespace()) {
                event = parser.next();
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("Unexpected end of document");
            }
            return event;
        } catch (XmlPullParserException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Reads the current event without moving, for example START_DOCUMENT right after setInput.
     */
    final int eventType() throws IOException {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException ex) {
            throw new IOException(ex);
        }
    }

    final String readTagName() {
        return parser.getName();
    }

    final int getAttributeCount() {
        return parser.getAttributeCount();
    }

    final String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    final String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    /**
     * True only on a self-closing tag such as <a/>, and the parser still reports its END_TAG on
     * the next advance. On any event other than a start tag the parser throws, which comes out
     * here as IOException.
     */
    final boolean isEmpty() throws IOException {
        try {
            return parser.isEmptyElementTag();
        } catch (XmlPullParserException ex) {
            throw new IOException(ex);
        }
    }
}
