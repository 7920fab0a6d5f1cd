package unnamed;

/**
 * Takes what XmlParser reads: start and end tags, and each element's whole text in one call to
 * readText.
 */
public abstract class XmlContentHandler {

    public void startElement(String tag, XmlAttributes attributes) {
    }

    public void endElement(String tag) {
    }

    public void readText(char[] buf, int len) {
    }
}
