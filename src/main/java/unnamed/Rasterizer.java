/*
 * Draws traffic tracks from a JamTileManager onto 128×128 RGB565 map tiles. renderTile copies a
 * tile's base image into a shared static pixel buffer, then for each track of the matching JamTile
 * picks a style, draws every visible segment with drawLine between round drawSoftDot joints,
 * optionally lays dashed arrows on top, and stores the result through MapTile.storeBitmap. All
 * drawing primitives write into the static pixels array using the static paintColor and
 * colorKeyEnabled, so setPaint must run before them and the buffer must already hold the base
 * image. refreshTile separately decides from a tile's paint markers and flags whether it needs a
 * full repaint.
 */
package unnamed;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public final class Rasterizer {

	/**
	 * When true, every fill and blend leaves pixels that isNeutralColor accepts untouched, so
	 * those greys of the base image show through the overlay.
	 */
	private static boolean colorKeyEnabled = false;

	/**
	 * Canvas shared by all instances: 128×128 RGB565 pixels in row-major order, allocated on first
	 * use by renderTile.
	 */
	private static ShortBuffer pixelBuffer;

	/**
	 * Backing array of pixelBuffer, so writes here land in the buffer; pixel (x, y) sits at (y <<
	 * 7) + x.
	 */
	private static short[] pixels;

	// lookup tables for alpha-blending RGB565 colours, indexed by the 5-bit alpha
	static final int[][][] blendTables = new int[33][][];

	static {
		// Entry i scales by i/32. Table [0] serves the low byte and [1] the high byte of a colour,
		// each spreading that byte's channels multiplied by i into separate bit fields (red from
		// bit 22, green from bit 0, blue from bit 11), so two weighted colours can be added field
		// by field before blendPixel masks and folds them back.
		for (int i = 0; i <= 32; i++) {
			blendTables[i] = new int[2][];
			blendTables[i][0] = new int[256];
			blendTables[i][1] = new int[256];
			for (int j = 0; j < 256; j++) {
				blendTables[i][1][j] = ((j & 248) * i << 19) + ((j & 7) * i << 3) + 33570824;
				blendTables[i][0][j] = ((j & 224) * i >>> 5) + (((j & 31) * i) << 11);
			}
		}
	}

	/**
	 * Supplies the jam tiles and style sets that renderTile draws.
	 */
	private final JamTileManager tileSource;

	/**
	 * Current colour in RGB565, written by setPaint and read by every fill and blend.
	 */
	private static short paintColor;

	public Rasterizer(final JamTileManager tileSource) {
		this.tileSource = tileSource;
	}

	/**
	 * Casting truncates toward zero, so negative non-integers are moved one lower: floor(-1.5)
	 * gives -1 - 1 = -2, while floor(-2.0) stays -2.
	 */
	public static int floor(float x) {
		return (int) x - (x < 0.0f && (x != (int) x) ? 1 : 0);
	}

	/**
	 * Draws an anti-aliased segment of the given width in paintColor, scanning columns when the
	 * segment is wider than tall and rows otherwise; each scan line gets a solid interior plus end
	 * pixels blended by their fractional coverage. Widths below 2.01 take a simplified path
	 * without end-cap clipping; wider lines clip both ends square to the segment.
	 */
	private static void drawLine(float aX, float aY, float bX, float bY, float width) {
		if (width < 2.01f) {
			final float left = ByteUtil.min(aX, bX);
			final float right = ByteUtil.max(aX, bX);
			final float up = ByteUtil.min(aY, bY);
			final float down = ByteUtil.max(aY, bY);

			float xDelta = (aX - bX);
			float yDelta = (aY - bY);
			// avoid division by zero
			if (xDelta == 0) {
				xDelta = 0.001f;
			}
			if (yDelta == 0) {
				yDelta = 0.001f;
			}
			float halfWidth = 0.5f * width;
			float slopeSquared = 0;
			final float halfHypX;
			final float halfHypY;
			if (xDelta == 0) {
				halfHypY = 0;
				halfHypX = halfWidth;
			} else if (yDelta == 0) {
				halfHypX = 0;
				halfHypY = halfWidth;
			} else {
				// halfHypY is halfWidth/√(1+m²) and halfHypX is halfWidth·|m|/√(1+m²), the y and x
				// parts of the perpendicular half-width, used to pad the scan range.
				final float slope = (yDelta / xDelta);
				slopeSquared = (slope * slope);
				halfHypY = halfWidth / approxSqrt(1 + slopeSquared);
				halfHypX = halfWidth / approxSqrt((1 + slopeSquared) / slopeSquared);
			}
			if (right - left > down - up) {
				if (xDelta != 0) {
					// The vertical half-thickness should be halfWidth·√(1+m²); 1 + m²/2
					// approximates that root for |m| ≤ 1, e.g. m = 0.5 gives 1.125 against 1.118.
					halfWidth = halfWidth * (slopeSquared + 2) * 0.5f;
				}

				final int startX = ceil(left - halfHypX);
				final int endX = floor(halfHypX + right);

				final float slope = (yDelta / xDelta);
				// y of the centre line at column startX; it advances by slope per column.
				float bIntercept = bY - slope * bX + startX * slope;

				for (int tX = startX; tX <= endX; tX++) {
					// Adding 0.5 shifts pixel centres onto integer boundaries before flooring; the
					// fractional parts then give the coverage of the first and last row, scaled to
					// 0..255.
					final float topVal = bIntercept - halfWidth + 0.5f;
					final float bottomVal = bIntercept + halfWidth + 0.5f;
					int top = (int) topVal;
					if (topVal < 0.0f && (topVal != top)) {
						top--;
					}
					int bottom = (int) bottomVal;
					if (bottomVal < 0.0f && (bottomVal != top)) {
						bottom--;
					}
					if (top <= bottom) {
						// Columns outside the tile are skipped, but bIntercept still advances,
						// keeping later columns on the line.
						if (tX >= 0 && tX < 128) {
							final int tStart = (int) (255f * (1f - (topVal - top)));
							final int bEnd = (int) (255f * (bottomVal - bottom));
							// A span of one row gets the product of both edge coverages scaled
							// back by >> 8: 200 and 128 give 100.
							if (top != bottom) {
								top += 1;
								for (int row = top; row < bottom; row++) {
									if (row >= 0 && row < 128 && (!colorKeyEnabled || !isNeutralColor(pixels[((row << 7) + tX)]))) {
										pixels[((row << 7) + tX)] = paintColor;
									}
								}
								blendPixel(tX, top - 1, tStart);
								blendPixel(tX, bottom, bEnd);
							} else {
								blendPixel(tX, top, (tStart * bEnd) >> 8);
							}
						}
						bIntercept += slope;
					}
				}
			} else {
				if (xDelta != 0) {
					// Same approximation for the horizontal half-thickness: (1+m²)/m² equals 1 +
					// s² for the x-per-y slope s, so this is halfWidth·(1 + s²/2).
					halfWidth = halfWidth * ((1 + slopeSquared) / slopeSquared + 1) * 0.5f;
					if (halfWidth < 0) {
						halfWidth = -halfWidth;
					}
				}
				final int startY = ceil(up - halfHypY);
				final int endY = floor(down + halfHypY);
				final float slope = (xDelta / yDelta);
				float bIntercept = bX - slope * bY + startY * slope;
				for (int tY = startY; tY <= endY; tY++) {
					final float leftVal = bIntercept - halfWidth + 0.5f;
					final float rightVal = bIntercept + halfWidth + 0.5f;
					int leftColumn = (int) leftVal;
					if (leftVal < 0.0f && (leftVal != leftColumn)) {
						leftColumn--;
					}
					int rightColumn = (int) rightVal;
					if (rightVal < 0.0f && (rightVal != leftColumn)) {
						rightColumn--;
					}
					if (leftColumn <= rightColumn) {
						if (tY >= 0 && tY < 128) {
							final int leftEdge = (int) (255f * (1f - (leftVal - leftColumn)));
							final int rightEdge = (int) (255f * (rightVal - rightColumn));
							if (leftColumn != rightColumn) {
								int rowStart = (tY << 7);
								leftColumn++;
								for (int column = leftColumn; column < rightColumn; column++) {
									if (column >= 0 && column < 128 && (!colorKeyEnabled || !isNeutralColor(pixels[(rowStart + column)]))) {
										pixels[(rowStart + column)] = paintColor;
									}
								}
								blendPixelXY(leftColumn - 1, tY, leftEdge);
								blendPixelXY(rightColumn, tY, rightEdge);
							} else {
								blendPixelXY(rightColumn, tY, (leftEdge * rightEdge) >> 8);
							}
						}
						bIntercept += slope;
					}
				}
			}
			return;//circumvent general case
		}

		final float left = Math.min(aX, bX);
		final float right = Math.max(aX, bX);
		final float up = Math.min(aY, bY);
		final float down = Math.max(aY, bY);

		float xDelta = (aX - bX);
		float yDelta = (aY - bY);
		if (xDelta == 0) {
			xDelta = 0.001f;
		}
		if (yDelta == 0) {
			yDelta = 0.001f;
		}
		final float halfWidth = width * 0.5f;

		// Segment length, used for the perpendicular offsets below and for the exact band
		// half-thickness halfWidth·length/|delta|.
		final float hypotenuse = (float) Math.sqrt(xDelta * xDelta + yDelta * yDelta);
		final float scale = halfWidth / hypotenuse;

		// perpendicular offsets of the line's outline corners
		float halfHypX = yDelta * scale;
		float halfHypY = scale * xDelta;
		if (!(halfHypX >= 0)) {
			halfHypX = -halfHypX;
		}
		if (!(halfHypY >= 0)) {
			halfHypY = -halfHypY;
		}

		final float capA1X, capA1Y, capA2X, capA2Y;
		final float capB1X, capB1Y, capB2X, capB2Y;
		if (right - left > down - up) {
			// Vertical half-thickness of the band in each column: a segment 3 wide along (4, 3)
			// gives 1.5·5/4 = 1.875.
			float halfExtent = halfWidth * hypotenuse / xDelta;
			if (halfExtent < 0) {
				halfExtent = -halfExtent;
			}
			// The scan range is padded by the perpendicular offset so the cap corners are reached,
			// then clamped; endX may be 128, which the per-column check drops.
			final int startX = Math.max(0, ceil(left - halfHypX));
			final int endX = Math.min(128, floor(right + halfHypX));
			final float slope = (yDelta / xDelta);
			final float bIntercept = bY - slope * bX;

			// corners of both end caps
			final boolean lVertical;
			// Cap A is the end with the smaller x. lVertical is set when that end is also the
			// upper one, so y grows with x, and it decides which edge each cap cuts.
			if (aX == left) {
				if (aY == up) {
					capA1X = aX - halfHypX;
					capA1Y = aY + halfHypY;
					capA2X = aX + halfHypX;
					capA2Y = aY - halfHypY;
					capB1X = bX - halfHypX;
					capB1Y = bY + halfHypY;
					capB2X = bX + halfHypX;
					capB2Y = bY - halfHypY;
					lVertical = true;
				} else {
					capA1X = aX - halfHypX;
					capA1Y = aY - halfHypY;
					capA2X = aX + halfHypX;
					capA2Y = aY + halfHypY;
					capB1X = bX - halfHypX;
					capB1Y = bY - halfHypY;
					capB2X = bX + halfHypX;
					capB2Y = bY + halfHypY;
					lVertical = false;
				}
			} else if (bY == up) {
				capA1X = bX - halfHypX;
				capA1Y = bY + halfHypY;
				capA2X = bX + halfHypX;
				capA2Y = bY - halfHypY;
				capB1X = aX - halfHypX;
				capB1Y = aY + halfHypY;
				capB2X = aX + halfHypX;
				capB2Y = aY - halfHypY;
				lVertical = true;
			} else {
				capA1X = bX - halfHypX;
				capA1Y = bY - halfHypY;
				capA2X = bX + halfHypX;
				capA2Y = bY + halfHypY;
				capB1X = aX - halfHypX;
				capB1Y = aY - halfHypY;
				capB2X = aX + halfHypX;
				capB2Y = aY + halfHypY;
				lVertical = false;
			}
			// Columns left of pTop are where the start cap can cut the band; columns right of
			// pBottom are where the end cap can.
			final int pTop = floor(left + halfHypX);
			final int pBottom = ceil(right - halfHypX);

			// end caps are clipped along the lines through their corner points
			float upSlope = 0;
			float padTop = 0;
			final float startCapSpan = capA2X - capA1X;
			if (startCapSpan != 0) {
				upSlope = (capA2Y - capA1Y) / startCapSpan;
				padTop = capA2Y - capA2X * upSlope;
			}
			final float endCapSpan = capB2X - capB1X;
			final float downSlope;
			final float padBottom;
			if (endCapSpan != 0) {
				downSlope = (capB2Y - capB1Y) / endCapSpan;
				padBottom = capB2Y - capB2X * downSlope;
			} else {
				padBottom = 0;
				downSlope = 0;
			}
			// Centre of the band at column startX, advanced by slope once per column that yields a
			// span.
			float center = startX * slope + bIntercept;
			for (int tX = startX; tX <= endX; tX++) {
				if (tX >= 0 && tX < 128) {
					float top = center - halfExtent;
					float bottom = center + halfExtent;
					// Near the left end the start cap line replaces the top edge when lVertical,
					// else the bottom edge; near the right end the end cap replaces the other
					// edge, giving squared ends.
					if (tX < pTop) {
						if (lVertical) {
							top = tX * upSlope + padTop;
						} else {
							bottom = tX * upSlope + padTop;
						}
					}
					if (tX > pBottom) {
						if (lVertical) {
							bottom = tX * downSlope + padBottom;
						} else {
							top = tX * downSlope + padBottom;
						}
					}
					top += 0.5f;
					bottom += 0.5f;
					int topRow = (int) top;
					if (top < 0.0f && (top != topRow)) {
						topRow--;
					}
					int bottomRow = (int) bottom;
					if (bottom < 0.0f && (bottom != topRow)) {
						bottomRow--;
					}
					if (topRow <= bottomRow) {
						if (tX >= 0 && tX < 128) {
							final int tStart = (int) (255f * (1f - (top - topRow)));
							final int bEnd = (int) (255f * (bottom - bottomRow));
							if (topRow != bottomRow) {
								if (topRow >= 0 && bottomRow < 128) {
									// span lies inside the tile, no per-pixel bounds check needed
									for (int row = topRow + 1; row < bottomRow; row++) {
										if (!colorKeyEnabled || !isNeutralColor(pixels[((row << 7) + tX)])) {
											pixels[((row << 7) + tX)] = paintColor;
										}
									}
								} else {
									for (int row = topRow + 1; row < bottomRow; row++) {
										if (row >= 0 && row < 128 && (!colorKeyEnabled || !isNeutralColor(pixels[((row << 7) + tX)]))) {
											pixels[((row << 7) + tX)] = paintColor;
										}
									}
								}
								// blendPixel checks only the row, since the column was already
								// limited to 0..127 above.
								blendPixel(tX, topRow, tStart);
								blendPixel(tX, bottomRow, bEnd);
							} else {
								blendPixel(tX, topRow, (tStart * bEnd) >> 8);
							}
						}
						center += slope;
					}
				}
			}
		} else {
			// Row-scanned mirror of the branch above: the band's horizontal half-thickness per
			// row, centred on x = slope·y + bIntercept.
			float halfExtent = halfWidth * hypotenuse / yDelta;
			if (halfExtent < 0) {
				halfExtent = -halfExtent;
			}
			final int startY = Math.max(0, ceil(up - halfHypY));
			final int endY = Math.min(128, floor(down + halfHypY));
			final float slope = (xDelta / yDelta);
			final float bIntercept = bX - slope * bY;

			// corners of both end caps
			final boolean vertical;
			// vertical plays the part of lVertical for rows, picking which column edge each cap
			// line replaces.
			if (aX == left) {
				if (aY == up) {
					capA1X = aX + halfHypX;
					capA1Y = aY - halfHypY;
					capA2X = aX - halfHypX;
					capA2Y = aY + halfHypY;
					capB1X = bX + halfHypX;
					capB1Y = bY - halfHypY;
					capB2X = bX - halfHypX;
					capB2Y = bY + halfHypY;
					vertical = true;
				} else {
					capA1X = bX - halfHypX;
					capA1Y = bY - halfHypY;
					capA2X = bX + halfHypX;
					capA2Y = bY + halfHypY;
					capB1X = aX - halfHypX;
					capB1Y = aY - halfHypY;
					capB2X = aX + halfHypX;
					capB2Y = aY + halfHypY;
					vertical = false;
				}
			} else if (bY == up) {
				capA1X = bX + halfHypX;
				capA1Y = bY - halfHypY;
				capA2X = bX - halfHypX;
				capA2Y = bY + halfHypY;
				capB1X = aX + halfHypX;
				capB1Y = aY - halfHypY;
				capB2X = aX - halfHypX;
				capB2Y = aY + halfHypY;
				vertical = true;
			} else {
				capA1X = aX - halfHypX;
				capA1Y = aY - halfHypY;
				capA2X = aX + halfHypX;
				capA2Y = aY + halfHypY;
				capB1X = bX - halfHypX;
				capB1Y = bY - halfHypY;
				capB2X = bX + halfHypX;
				capB2Y = bY + halfHypY;
				vertical = false;
			}
			// Rows before pDown can be cut by the start cap, rows after pTop by the end cap.
			final int pTop = floor(down - halfHypY);
			final int pDown = ceil(halfHypY + up);

			// end caps are clipped along the lines through their corner points
			final float startCapSpan = capA2Y - capA1Y;
			final float leftSlope;
			final float padTop;
			if (startCapSpan != 0) {
				leftSlope = (capA2X - capA1X) / startCapSpan;
				padTop = capA2X - capA2Y * leftSlope;
			} else {
				padTop = 0;
				leftSlope = 0;
			}
			float rightSlope = 0;
			float padBottom = 0;
			final float endCapSpan = capB2Y - capB1Y;
			if (endCapSpan != 0) {
				rightSlope = (capB2X - capB1X) / endCapSpan;
				padBottom = capB2X - capB2Y * rightSlope;
			}
			float center = startY * slope + bIntercept;
			for (int tY = startY; tY <= endY; tY++) {
				float leftVal = center - halfExtent;
				float rightVal = center + halfExtent;
				// Rows whose band ends left of the tile are skipped, still advancing the centre.
				if (rightVal < 0) {
					center += slope;
					continue;
				}
				if (tY < pDown) {
					if (vertical) {
						leftVal = tY * leftSlope + padTop;
					} else {
						rightVal = tY * leftSlope + padTop;
					}
				}
				if (tY > pTop) {
					if (vertical) {
						rightVal = tY * rightSlope + padBottom;
					} else {
						leftVal = tY * rightSlope + padBottom;
					}
				}
				leftVal += 0.5f;
				rightVal += 0.5f;
				int leftColumn = (int) leftVal;
				if (leftVal < 0.0f && (leftVal != leftColumn)) {
					leftColumn--;
				}
				int rightColumn = (int) rightVal;
				if (rightVal < 0.0f && (rightVal != leftColumn)) {
					rightColumn--;
				}
				if (leftColumn > rightColumn) {
					center += slope;
					continue;
				}
				if (tY >= 0 && tY < 128) {
					final int leftEdge = (int) (255f * (1f - (leftVal - leftColumn)));
					final int rightEdge = (int) (255f * (rightVal - rightColumn));
					if (leftColumn != rightColumn) {
						int rowStart = (tY << 7);
						leftColumn++;
						for (int column = leftColumn; column < rightColumn; column++) {
							if (column >= 0 && column < 128 && (!colorKeyEnabled || !isNeutralColor(pixels[(rowStart + column)]))) {
								pixels[(rowStart + column)] = paintColor;
							}
						}
						// blendPixelXY checks only the column, as the row was limited to 0..127
						// just above.
						blendPixelXY(leftColumn - 1, tY, leftEdge);
						blendPixelXY(rightColumn, tY, rightEdge);
					} else {
						blendPixelXY(rightColumn, tY, (leftEdge * rightEdge) >> 8);
					}
				}
				center += slope;
			}
		}
	}

	/**
	 * Fills a solid disc of the given radius around (cX, cY) with one fillSpan per row, serving as
	 * a round joint at segment ends. startRange skips rows off the tile on the side of the centre:
	 * cY = -5 starts at offset 5, i.e. row 0, and cY = 130 starts at offset 3, i.e. row 127.
	 */
	private static void drawSoftDot(final int cX, final int cY, final float radius) {
		int startRange;
		if ((cY + radius) < 0 || (cY - radius) >= 128) {
			return;
		}
		startRange = cY < 0 ? -cY : cY >= 128 ? (cY - 128 + 1) : 0;

		int fill = 0;
		for (int relDY = startRange; relDY <= radius; relDY++) {
			// Half-width of the disc at this row offset: radius 4 and offset 2 give
			// 4·approxSqrt(0.75) ≈ 3.46, truncated to 3, filling columns cX-3 to cX+2 because
			// fillSpan excludes its end.
			fill = (int) (radius * approxSqrt(1 - ((relDY * relDY) / (radius * radius))));

			// The centre row is filled once; every other offset fills the row above and the row
			// below.
			if (relDY == 0) {
				fillSpan((cX - fill), cX + fill, cY + relDY);
			} else {
				fillSpan((cX - fill), (fill + cX), cY + relDY);
				fillSpan((cX - fill), (fill + cX), cY - relDY);
			}

		}
	}

	/**
	 * Paints columns sX up to but excluding eX of one row, skipping columns outside 0..127 and,
	 * with colour keying on, neutral pixels; rows off the tile are ignored.
	 */
	private static void fillSpan(final int sX, final int eX, final int rowY) {
		if (rowY < 0 || rowY >= 128) {
			return;
		}
		int curX = (rowY << 7) + sX;
		for (int relX = sX; relX < eX; relX++, curX++) {
			if (relX >= 0 && relX < 128 && (!colorKeyEnabled || !isNeutralColor(pixels[curX]))) {
				pixels[curX] = paintColor;
			}
		}
	}

	/**
	 * Widens each RGB565 channel to 8 bits and accepts only pixels whose channels are all at most
	 * 0xC3 and within 8 of each other, i.e. dark to mid greys. 0x8410 yields 128 for all three and
	 * is neutral; 0xFFFF fails at once with red 248.
	 */
	private static final boolean isNeutralColor(final short sample) {
		final int red = (sample & 0xF800) >>> 8;
		if (red > 0xC3) {
			return false;
		}
		final int green = (sample & 0x07E0) >>> 3;
		if (green > 0xC3) {
			return false;
		}
		if (Math.abs(red - green) > 8) {
			return false;
		}
		final int blue = (sample & 0x001F) << 3;
		if (blue > 0xC3) {
			return false;
		}
		if (Math.abs(green - blue) > 8) {
			return false;
		}
		if (Math.abs(blue - red) > 8) {
			return false;
		}
		return true;
	}

	/**
	 * Packs the top 5, 6 and 5 bits of red, green and blue from 0xRRGGBB into RGB565, ignoring the
	 * alpha byte: 0xFF8000 gives 0xF800 | 0x0400 = 0xFC00. key sets colour keying for all drawing
	 * until the next call.
	 */
	public static void setPaint(int color, boolean key) {
		int rgb = color & 0x00FFFFFF;
		paintColor = (short) ((rgb >> 3 & 0x1F) | ((rgb >> 19 & 0x1F) << 11 | (rgb >> 10 & 0x3F) << 5));
		colorKeyEnabled = key;
	}

	/**
	 * Reports whether t needs a full repaint. With the source enabled and a jam tile found, it
	 * does when the painted id is older or the painted zoom is farther from t.zoom than the tile's
	 * zoom: t.zoom 12, paintedZoom 10, tile zoom 12 gives 2 - 0 > 0. Without a jam tile only deep
	 * with bit 2 set clears and repaints; with the source disabled bit 2 alone decides, and deep
	 * also clears.
	 */
	public static boolean refreshTile(JamTileManager tiles, final MapTile t, final boolean deep) {
		boolean fullyPaint = false;
		if (tiles.isEnabled()) {
			final JamTile tile = tiles.findTile(t);

			if (tile != null) {
				if (t.paintedTileId < tile.tileId || (Math.abs(t.paintedZoom - t.zoom) - Math.abs(tile.zoom - t.zoom)) > 0) {
					fullyPaint = true;
				}
			} else if (deep && (t.flags & 2) == 2) {
				// Clearing releases the bitmap to the cache and sets both markers to -1, so any
				// later jam tile id above -1 counts as newer.
				t.flags = 0;
				if (t.bitmap != null) {
					TileWriter.writer.getCache().releaseTile(t);
				}
				t.bitmap = null;
				t.paintedZoom = -1;
				t.paintedTileId = -1;
				fullyPaint = true;
			}
		} else {
			boolean needPaint = (t.flags & 2) == 2;
			if (deep && needPaint) {
				t.flags = 0;
				if (t.bitmap != null) {
					TileWriter.writer.getCache().releaseTile(t);
				}
				t.bitmap = null;
				t.paintedZoom = -1;
				t.paintedTileId = -1;
			}
			fullyPaint = needPaint;
		}
		return fullyPaint;
	}

	public static int ceil(final float x) {
		// Truncation rounds positive non-integers down, so one is added: ceil(1.2) = 2, while
		// ceil(-1.2) = -1 needs no change.
		return ((int) x) + (x > 0.0f && (x != (int) x) ? 1 : 0);
	}

	/**
	 * Blends paintColor over pixel (x, y) with weight alpha/255 quantised to 32 steps; only the
	 * row is range-checked, so callers must pass a column in 0..127. alpha 255 gives weights 31
	 * and 1 for paint and pixel, alpha 0 gives 0 and 32.
	 */
	private static void blendPixel(final int addressX, final int addressY, final int alpha) {
		if (addressY < 0 || addressY >= 128) {
			return;
		}
		final int address = (addressY << 7) + addressX;
		final int alphaHigh = alpha >>> 3;
		final int outHigh = 32 - alphaHigh;
		final short paint = paintColor;
		final short pixel = pixels[address];
		if (colorKeyEnabled && isNeutralColor(pixel)) {
			return;
		}
		// alpha-blend the paint colour over the pixel using the RGB565 lookup tables
		final int[][] paintTable = blendTables[alphaHigh];
		final int[][] pixelTable = blendTables[outHigh];
		// The mask keeps the three scaled channel fields, and adding the top half onto the bottom
		// half lines red and blue up with green again as one RGB565 value.
		final int lowSum = paintTable[0][paint & 0xFF] + pixelTable[0][pixel & 0xFF];
		final int sum = paintTable[1][(paint >>> 8) & 0xFF] + lowSum + pixelTable[1][(pixel >>> 8) & 0xFF] & 0xf81f07e0;
		pixels[address] = (short) ((sum >>> 16) + (0xFFFF & sum));
	}

	// two Newton iterations for the square root, starting from (1 + x) / 2
	private static float approxSqrt(final float x) {
		// Accurate near 1 and coarser away from it: x = 4 steps 2.5, then 2.05, then about 2.0006.
		final float guess = (1 + x) * 0.5f;

		final float better = 0.5f * (guess + x / guess);
		return (better + x / better) * 0.5f;
	}

	/**
	 * Same blend as blendPixel but range-checks the column instead, for row-scanned spans whose
	 * row is already known to lie on the tile.
	 */
	private static void blendPixelXY(final int addressX, final int addressY, final int alpha) {
		if (addressX < 0 || addressX >= 128) {
			return;
		}

		final int address = (addressY << 7) + addressX;
		final int alphaHigh = alpha >>> 3;
		final int outHigh = 32 - alphaHigh;
		final short paint = paintColor;
		final short pixel = pixels[address];
		if (colorKeyEnabled && isNeutralColor(pixel)) {
			return;
		}
		// alpha-blend the paint colour over the pixel using the RGB565 lookup tables
		final int[][] paintTable = blendTables[alphaHigh];
		final int[][] pixelTable = blendTables[outHigh];
		final int lowSum = paintTable[0][paint & 0xFF] + pixelTable[0][pixel & 0xFF];
		final int sum = paintTable[1][(paint >>> 8) & 0xFF] + lowSum + pixelTable[1][(pixel >>> 8) & 0xFF] & 0xf81f07e0;
		pixels[address] = (short) ((sum >>> 16) + (0xFFFF & sum));
	}

	/**
	 * Draws the jam overlay for t and stores it, returning true when at least one track got past
	 * the style and bounds checks. Returns false when the source is disabled, no jam tile matches,
	 * or anything throws before storing.
	 */
	public boolean renderTile(MapTile t, boolean forceAll) {

		boolean modified;

		boolean jamsEnabled = tileSource.isEnabled();

		try {

			if (jamsEnabled) {

				final JamTile tile = tileSource.findTile(t);
				if (tile != null) {

					Bitmap base = t.bitmap;
					// flags is read once so the result is stored only if nothing changed t.flags
					// during drawing.
					final byte flags = t.flags;

					// With bit 2 or 8 set the base image comes from MapTile.renderBitmap rather
					// than the bitmap t holds.
					if ((flags & 2) == 2 || (flags & 8) == 8) {
						base = MapTile.renderBitmap(t);
					}

					// Allocated once and reused for every tile; pixels aliases the buffer's array,
					// so drawing updates the buffer directly.
					if (pixels == null || pixelBuffer == null) {
						pixelBuffer = ShortBuffer.allocate(128 * 128);
						pixels = pixelBuffer.array();
					}

					// A missing base falls back to the empty bitmap; the copy moves the buffer
					// position, which rewind resets for later reading.
					if (base == null) {
						MapTileRenderer.emptyBitmap.copyPixelsToBuffer(pixelBuffer);
					} else {
						base.copyPixelsToBuffer(pixelBuffer);
					}
					((Buffer) pixelBuffer).rewind();

					// Track coordinates are at zoom 23 resolution and shift right by subzoom into
					// tile pixels: zoom 15 gives subzoom 8, tileX 3 starts at 3 << 15 = 98304, so
					// world x 98816 lands on column 2.
					final int subzoom = (23 - t.zoom);

					final int tileStartX = t.tileX << (7 + subzoom);
					final int tileStartY = t.tileY << (7 + subzoom);

					final TileStyleSet styleSet = tileSource.getStyles();
					final int trackCount = tile.trackCount;
					modified = false;
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						JamTrack cur = tile.tracks[trackIndex];
						ScaleParams[] styles = styleSet.findStyles(cur.mode, subzoom, cur.speed);
						if (styles == null) {
							continue;
						}
						ScaleParams style = styles[subzoom];
						if (style == null) {
							continue;
						}

						// Tracks whose box, widened by halfSpan on every side, ByteUtil.overlaps
						// rejects are skipped before any drawing.
						final int flaredSize = style.halfSpan << 1;
						if (!ByteUtil.overlaps((cur.minX - tileStartX >> subzoom) - style.halfSpan, (cur.minY - tileStartY >> subzoom) - style.halfSpan, (cur.maxX - cur.minX >> subzoom) + flaredSize, flaredSize + (cur.maxY - cur.minY >> subzoom))) {
							continue;
						}
						// Width narrows by streetModifier per lane beyond the first: lineWidth 6,
						// modifier 1 and 3 lanes give 4, so halfWidth is 2 and the joint radius 2.
						float trackWidth = style.lineWidth - style.streetModifier * (cur.lanes - 1);
						int halfWidth = ByteUtil.floor(trackWidth) >> 1;
						int doubleHalfWidth = halfWidth << 1;
						int[] points = cur.coords;
						int pointsLen = cur.coordCount;
						float radius = trackWidth * 0.5f;

						// forceAll turns colour keying on for this track, protecting neutral base
						// pixels.
						setPaint(style.lineColor, forceAll);
						int preX = ((points[0] - tileStartX) >> subzoom);
						int preY = ((points[1] - tileStartY) >> subzoom);

						// coords holds x, y pairs; repeated points are skipped, and segments off
						// the tile only move the start point on.
						for (int i = 2; i < pointsLen; i += 2) {
							final int destX = (points[i] - tileStartX) >> subzoom;
							final int destY = (points[i + 1] - tileStartY) >> subzoom;
							if ((preX == destX) && (preY == destY)) {
								continue;
							}
							final int left = (destX > preX) ? preX : destX;
							final int top = (destY > preY) ? preY : destY;
							if (!ByteUtil.overlaps(left - halfWidth, top - halfWidth, ByteUtil.abs(destX - preX) + doubleHalfWidth, ByteUtil.abs(destY - preY) + doubleHalfWidth)) {
								preX = destX;
								preY = destY;
								continue;
							}
							// Discs at both ends round off the joints between consecutive
							// segments.
							drawSoftDot(preX, preY, radius);
							drawLine(preX, preY, destX, destY, trackWidth);
							drawSoftDot(destX, destY, radius);

							preX = destX;
							preY = destY;

						}
						// render arrows
						if (style.arrows) {
							// The arrow pass walks the same points again with style.thickness as
							// bounds margin and arrowColor as paint.
							halfWidth = ByteUtil.floor(style.thickness) >> 1;
							doubleHalfWidth = halfWidth << 1;
							points = cur.coords;
							pointsLen = cur.coordCount;

							setPaint(style.arrowColor, forceAll);
							preX = ((points[0] - tileStartX) >> subzoom);
							preY = ((points[1] - tileStartY) >> subzoom);

							// distance along the polyline carried over from the previous segment
							float remainder = 0;

							for (int i = 2; i < pointsLen; i += 2) {
								final int destX = (points[i] - tileStartX) >> subzoom;
								final int destY = (points[i + 1] - tileStartY) >> subzoom;
								if ((preX == destX) && (preY == destY)) {
									continue;
								}
								final int left = (destX > preX) ? preX : destX;
								final int top = (destY > preY) ? preY : destY;

								if (!ByteUtil.overlaps(left - halfWidth, top - halfWidth, ByteUtil.abs(destX - preX) + doubleHalfWidth, ByteUtil.abs(destY - preY) + doubleHalfWidth)) {
									preX = destX;
									preY = destY;
									continue;
								}

								final int stepX = destX - preX;
								final int stepY = destY - preY;
								if (stepX != 0 || stepY != 0) {
									final float fromX = preX;
									final float fromY = preY;
									final float deltaX = destX - fromX;
									final float deltaY = destY - fromY;
									final float segmentLength = (float) Math.sqrt(stepX * stepX + stepY * stepY);
									final float dirX = deltaX / segmentLength;
									final float dirY = deltaY / segmentLength;
									final float space = style.space;
									final float dash = style.dash;
									final float period = dash + space;
									final float arrowHeight = style.arrowHeight;
									final float arrowLength = style.arrowLength;
									final float thickness = style.thickness;
									// The barb offset is perpendicular to the segment: direction
									// (1, 0), arrowHeight 2 and arrowLength 3 with a tip at (10,
									// 5) draw barbs to (7, 7) and (7, 3).
									final float barbX = -dirY * arrowHeight;
									final float barbY = arrowHeight * dirX;
									// remainder is the distance to the start of the next dash
									// period. When it exceeds the space, the previous dash
									// was cut off at the end of the last segment and is finished
									// here, arrowhead included.
									if (remainder > space) {
										if (segmentLength >= remainder - space) {
											final float dashRest = remainder - space;
											final float tipX = dirX * dashRest + fromX;
											final float tipY = dashRest * dirY + fromY;
											final float arrowBaseX = tipX - dirX * arrowLength;
											final float arrowBaseY = tipY - dirY * arrowLength;
											drawLine(fromX, fromY, tipX, tipY, thickness);
											drawLine(tipX, tipY, arrowBaseX + barbX, arrowBaseY + barbY, thickness);
											drawLine(tipX, tipY, arrowBaseX - barbX, arrowBaseY - barbY, thickness);
										} else {
											// A segment shorter than the rest of the dash is drawn
											// whole, leaving the arrowhead to a later segment.
											drawLine(fromX, fromY, destX, destY, thickness);
										}
									}

									// The segment ends before the next period starts, so only the
									// distance still to go shrinks.
									if (segmentLength <= remainder) {
										remainder -= segmentLength;
									} else {
										final float restLength = segmentLength - remainder;
										final float periodStartX = dirX * remainder + fromX;
										final float periodStartY = fromY + remainder * dirY;

										// With dash 6, space 4 and 23 units left, this gives 2
										// whole periods and a leftover of 3. A partial dash is
										// drawn from 20 to 23, and remainder becomes 7, so the
										// next segment draws the missing 3 units.
										int periodCount = (int) (restLength / period);
										final float leftover = restLength - periodCount * period;
										remainder = period - leftover;

										// A leftover as long as a dash still holds one full dash,
										// which the loop then draws.
										if (leftover >= dash) {
											// remainder was taken before this increment: dash 6,
											// space 4 and 28 units give 2 periods and leftover 8,
											// so three dashes are drawn and remainder 2 starts the
											// next segment inside a gap.
											periodCount++;
										}
										float offset = 0;
										for (int n = 0; n < periodCount; n++) {
											final float dashEnd = offset + dash;
											final float tipX = dirX * dashEnd + periodStartX;
											final float tipY = dashEnd * dirY + periodStartY;
											final float arrowBaseX = tipX - dirX * arrowLength;
											final float arrowBaseY = tipY - dirY * arrowLength;
											drawLine(tipX, tipY, arrowBaseX + barbX, arrowBaseY + barbY, thickness);
											drawLine(tipX, tipY, arrowBaseX - barbX, arrowBaseY - barbY, thickness);
											drawLine(dirX * offset + periodStartX, dirY * offset + periodStartY, tipX, tipY, thickness);
											offset += period;
										}
										if (leftover < dash) {
											final float tailOffset = periodCount * period;
											drawLine(dirX * tailOffset + periodStartX, tailOffset * dirY + periodStartY, destX, destY, thickness);
										}
									}
								}

								preX = destX;
								preY = destY;
							}
						}
						// A track counts as modified once it passed its checks, even if no pixel
						// changed; yielding between tracks lets other threads run.
						modified = true;
						Thread.yield();
					}

					try {
						// If t.flags moved since the snapshot, nothing is stored and the markers
						// stay as they were.
						if (flags == t.flags) {
							if (modified) {
								// The no-map bitmap is passed on as null; the markers are recorded
								// only when the stored tile carries bit 2, and refreshTile
								// compares against them.
								MapTile.storeBitmap(t, (base == MapTileRenderer.noMapBitmap) ? null : base, pixelBuffer, (byte) 2);

								if ((t.flags & 2) == 2) {
									t.paintedTileId = tile.tileId;
									t.paintedZoom = tile.zoom;
								}
								return modified;
							}
							// With no track drawn the bitmap is kept and only the markers are
							// updated, so refreshTile asks for no repaint for this jam tile.
							t.paintedTileId = tile.tileId;
							t.paintedZoom = tile.zoom;
						}
						return modified;
					} catch (final Throwable e) {
						// A failure while storing still reports whether drawing happened.
						return modified;
					}
				}
			}
			modified = false;
		} catch (final Throwable u) {
			modified = false;
		}

		return modified;
	}
}
