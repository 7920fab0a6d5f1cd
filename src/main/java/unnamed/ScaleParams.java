package unnamed;

/**
 * Immutable set of scale settings; every field is fixed in the constructor.
 */
public final class ScaleParams {

    final boolean wrap;
    final int minZoom;
    final float zoomStep;
    final float scaleX;
    final float marginRight;
    final float marginLeft;
    final float marginTop;
    final float marginBottom;
    final int halfSpan;
    final float pivot;
    final int sizeCode;
    final float originY;
    final float originX;

    ScaleParams(final float originX, final float originY,
                final int minZoom, final float zoomStep, float scaleX,
                final boolean wrap,
                final int sizeCode,
                final float marginLeft, final float marginTop, final float marginRight, final float marginBottom,
                final float pivot) {

        this.originX = originX;
        this.originY = originY;
        this.wrap = wrap;
        this.minZoom = minZoom;
        this.zoomStep = zoomStep;
        this.scaleX = scaleX;
        this.sizeCode = sizeCode;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.pivot = pivot;
        // Half the span for one zoom step above 1.0, rounded down by the shift.
        this.halfSpan = Geometry.tileSpan(1.0f + zoomStep) >> 1;
    }
}
