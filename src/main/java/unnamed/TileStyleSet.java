/*
 * Parses the style XML into ScaleParams tables, one 24-slot array per style id indexed by zoom. A
 * style element sets the id and speed range, and a zoom element opens a range of zoom levels. Its
 * children set line and arrow values, which readText stores through pendingField. Closing zoom
 * writes one ScaleParams into every zoom of the range. Ids below 20 go into zoomStyles and larger
 * ones into overflowStyles. findStyles later chooses a table by a track's speed, or else by its
 * style id.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class TileStyleSet extends XmlContentHandler {

    private float dash;
    private float thickness;
    /**
     * 2 inside a zoom element, 5 inside its arrows block, 0 otherwise; it decides which child tags
     * are recognized.
     */
    private int mode;
    private int styleId;
    private float arrowHeight;
    private boolean arrows;
    /**
     * Each inner array has 24 slots, so a zoom used in findStyles must be below 24.
     */
    public final ScaleParams[][] zoomStyles = new ScaleParams[20][];
    public final TreeMap overflowStyles = new TreeMap();
	private int fromZoom;
	private int toZoom;
	private int lineColor;
	private float lineWidth;
	private int color;
	private float space;
	private float arrowLength;
	private float streetModifier;
	private float speedFrom;
	private float speedTo;
	/**
	 * Code telling readText which value the next text holds: 3, 4 and 12 for line values and 6–11
	 * for arrow values.
	 */
	private int pendingField;

    @Override
    public void endElement(String tag) {

        if (tag.equals("arrows")) {
            mode = 0;

        } else if (tag.equals("zoom")) {
            mode = 0;

            // ids that do not fit into the array go to the map
            ScaleParams[] arr;
            // For example, id 25 is stored under key 25 in the map, while id 3 goes to
            // zoomStyles[3]; arrays are created on first use and reused by later zoom elements.
            if (styleId >= zoomStyles.length) {
                arr = (ScaleParams[]) overflowStyles.get(styleId);
                if (arr == null)
                    overflowStyles.put(styleId, arr = new ScaleParams[24]);
            } else {
                if (zoomStyles[styleId] == null)
                    zoomStyles[styleId] = new ScaleParams[24];
                arr = zoomStyles[styleId];
            }

            // Color, dash, space, thickness, arrow sizes, line color and width carry over from
            // earlier elements when this one omits them; only arrows and streetModifier are reset
            // per zoom.
            for (int i = fromZoom; i <= toZoom; i++)
                arr[i] = new ScaleParams(speedFrom, speedTo, lineColor, lineWidth, streetModifier,
					arrows, color, dash, space, thickness, arrowHeight, arrowLength);
        }
    }

    @Override
    public void startElement(String tag, XmlAttributes attrs) {
        pendingField = 0;

        if (tag.equals("style")) {
            pendingField = 1;

            try {
                // A missing or bad id keeps the previous style's id, so its zoom entries go to
                // that style.
                styleId = Integer.parseInt(attrs.getValue("id"));
            } catch (Exception ex) {
            }

            try {
                String s = attrs.getValue("speed_from");
                if((s == null) || s.equals(""))
                    speedFrom = -2.0f;
                else
                    speedFrom = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                speedFrom = -2.0f;
            }

            try {
                String s = attrs.getValue("speed_to");
                if((s == null) || s.equals(""))
                    speedTo = -2.0f;
                else
                    speedTo = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                speedTo = -2.0f;
            }

        } else if (tag.equals("zoom")) {
            arrows = false;
			streetModifier = 0.0f;
            mode = 2;
            pendingField = 2;
            // Defaults cover zooms 0–23 when the attributes are absent. If from parses but to
            // fails, the range runs from that value to 23, and a from above to writes nothing.
            fromZoom = 0;
            toZoom = 23;

            try {
                fromZoom = Integer.parseInt(attrs.getValue("from"));
                toZoom = Integer.parseInt(attrs.getValue("to"));

                if (fromZoom < 0)
                    fromZoom = 0;
                if (toZoom > 23)
                    toZoom = 23;
            } catch (Exception e) {
            }

        } else if (mode == 2) {
            if (tag.equals("line_color"))
                pendingField = 3;
            else if (tag.equals("line_width"))
                pendingField = 4;
            else if(tag.equals("line_width_street_modifier"))
                pendingField = 12;
            else if (tag.equals("arrows")) {
                mode = 5;
                pendingField = 5;
                arrows = true;
            }
        } else if (mode == 5) {
            if (tag.equals("color"))
                pendingField = 6;
            else if (tag.equals("dash"))
                pendingField = 7;
            else if (tag.equals("space"))
                pendingField = 8;
            else if (tag.equals("thickness"))
                pendingField = 9;
            else if (tag.equals("arrow_height"))
                pendingField = 10;
            else if (tag.equals("arrow_length"))
				pendingField = 11;
        }
    }

    @Override
    public void readText(char[] buf, int len) {
        switch (pendingField) {
            case 6:
                // Parsed as Long and cast so eight hex digits keep the top bits, e.g. "ff00ff00"
                // gives the negative int 0xff00ff00.
                color = (int) Long.parseLong(new String(buf, 0, len), 16);
                break;
            case 7:
                dash = ByteUtil.parseFloat(buf, 0, len);
                break;
            case 8:
                space = ByteUtil.parseFloat(buf, 0, len);
                break;
            case 9:
                thickness = ByteUtil.parseFloat(buf, 0, len);
                break;
            case 10:
                arrowHeight = ByteUtil.parseFloat(buf, 0, len);
                break;
			case 11:
				arrowLength = ByteUtil.parseFloat(buf, 0, len);
				break;
            case 3:
                lineColor = (int) Long.parseLong(new String(buf, 0, len), 16);
                break;
            case 4:
                lineWidth = ByteUtil.parseFloat(buf, 0, len);
                break;
            case 12:
				streetModifier = ByteUtil.parseFloat(buf, 0, len);
				break;
        }
        // Cleared so further text before the next tag is not stored again.
        pendingField = 0;
    }

    /**
     * A positive speed takes the first table, in ascending id and then ascending map key, whose
     * entry at this zoom has speedFrom ≤ speed < speedTo. For example, with a range of 0 to 20,
     * speed 15 matches and 20 does not. Otherwise, or with no match, the track's own style id
     * selects the table, which may be null.
     */
    ScaleParams[] findStyles(int tileStyleId, int zoom, float speed) {
        ScaleParams[] arr = null;

        // a positive speed picks the style whose speed range contains it
        if (speed > 0) {
            int i = 0;
            for (; i < zoomStyles.length; i++) {
                ScaleParams[] zs = zoomStyles[i];
                if (zs != null && zs[zoom] != null && speed >= zs[zoom].speedFrom && speed < zs[zoom].speedTo) {
                    arr = zs;
                    break;
                }
            }

            if (arr == null) {
                for (Iterator iter = overflowStyles.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry ent = (Map.Entry) iter.next();
                    ScaleParams[] os = (ScaleParams[]) ent.getValue();
                    if (os != null && os[zoom] != null && speed >= os[zoom].speedFrom && speed < os[zoom].speedTo) {
                        arr = os;
                        break;
                    }
                }
            }
        }

        if (arr == null) {
            if (tileStyleId >= zoomStyles.length)
                arr = (ScaleParams[]) overflowStyles.get(tileStyleId);
            else
                arr = zoomStyles[tileStyleId];
        }

		return arr;
    }
}
