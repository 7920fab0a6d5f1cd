package unnamed;

/**
 * Takes what XmlParser reads: start and end tags, and each element's whole text in one call.
 * The text arrives in characters, which hands it to readText unless overridden.
 */
public abstract class XmlContentHandler {

    public void startElement(String tag, XmlAttributes attributes) {
    }

    public void endElement(String tag) {
    }

    public void readText(char[] buf, int len) {
    }

    public void characters(char[] buf, int len) {
        readText(buf, len);
    }
}
