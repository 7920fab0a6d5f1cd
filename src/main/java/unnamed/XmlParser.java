/*
 * Runs an XmlPullParser over a Reader and turns its events into XmlContentHandler calls. Text
 * events are collected in one buffer, which flush hands over only when a tag or the document's end
 * comes, so text split over several TEXT events still reaches the handler once. With namespaces
 * off, tag and attribute names come as written, prefixes included.
 */
package unnamed;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an XML document into a content handler. The text of an element reaches the handler in one
 * call, unchanged, before the next tag; text of only white space is left out.
 */
public final class XmlParser {

    public static void parse(XmlContentHandler handler, Reader reader) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);
        StringBuilder text = new StringBuilder();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG: {
                    // Text met before a tag is sent first: in <a>x<b/>y</a>, "x" goes before
                    // startElement(b) and "y" before endElement(a).
                    flush(handler, text);
                    XmlAttributes attributes = new XmlAttributes();
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    handler.startElement(parser.getName(), attributes);
                    break;
                }
                case XmlPullParser.END_TAG:
                    flush(handler, text);
                    handler.endElement(parser.getName());
                    break;
                case XmlPullParser.TEXT:
                    text.append(parser.getText());
                    break;
                default:
                    break;
            }
        }
        flush(handler, text);
    }

    private static void flush(XmlContentHandler handler, StringBuilder text) {
        // Whitespace-only text is dropped, while text with content keeps its surrounding spaces;
        // the buffer is emptied either way so nothing carries into the next element.
        if (text.toString().trim().length() > 0) {
            char[] buf = text.toString().toCharArray();
            handler.readText(buf, buf.length);
        }
        text.setLength(0);
    }
}
