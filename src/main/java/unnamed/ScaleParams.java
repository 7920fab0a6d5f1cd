package unnamed;

/**
 * One line style of a jam style at one zoom, as TileStyleSet reads it: the speed range it takes,
 * the line's colour and width, and its arrows. Every field is fixed in the constructor.
 */
public final class ScaleParams {

    final boolean arrows;
    final int lineColor;
    final float lineWidth;
    final float streetModifier;
    final float thickness;
    final float dash;
    final float space;
    final float arrowHeight;
    final int halfSpan;
    final float arrowLength;
    final int arrowColor;
    final float speedTo;
    final float speedFrom;

    ScaleParams(final float speedFrom, final float speedTo,
                final int lineColor, final float lineWidth, float streetModifier,
                final boolean arrows,
                final int arrowColor,
                final float dash, final float space, final float thickness, final float arrowHeight,
                final float arrowLength) {

        this.speedFrom = speedFrom;
        this.speedTo = speedTo;
        this.arrows = arrows;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.streetModifier = streetModifier;
        this.arrowColor = arrowColor;
        this.dash = dash;
        this.space = space;
        this.thickness = thickness;
        this.arrowHeight = arrowHeight;
        this.arrowLength = arrowLength;
        // Half the line width plus one, in whole pixels, rounded down by the shift.
        this.halfSpan = Geometry.tileSpan(1.0f + lineWidth) >> 1;
    }
}
