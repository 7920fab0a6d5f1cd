package unnamed;

import java.util.HashMap;

/**
 * The attributes of one start tag.
 */
public final class XmlAttributes {
    private final HashMap<String, String> values = new HashMap<String, String>();

    void put(String name, String value) {
        values.put(name, value);
    }

    /** The attribute's value, or null when the tag has none. */
    public String getValue(String name) {
        return values.get(name);
    }
}
