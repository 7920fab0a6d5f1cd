/*
 * Parses one traffic response into a tile covering a fixed map rectangle at one zoom: the meta
 * block gives timing values, track elements become JamTrack polylines, and informer elements
 * become JamInformer points. The parser calls startElement first, which records in section which
 * block is open and in parseState what the next text chunk means. readText then consumes
 * parseState and resets it to 0. endElement closes blocks, and closing meta builds TileMeta from
 * metaTime. JamTileManager reads tracks, informers, errorCode and meta after parsing, and calls
 * isExpired and isStale later to decide on reloads.
 */
package unnamed;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class JamTile extends XmlContentHandler {
    /**
     * Shared counter across all instances, so ids run 0, 1, 2 … in construction order.
     */
    private static int nextTileId = 0;
    public final int tileX;
    public final int tileY;
    public final int tileWidth;
    public final int tileHeight;
    public final int tileId;
    /**
     * Stays -1 unless tjam_tracks carries a non-blank error attribute; the manager keeps only
     * tiles whose code is still -1.
     */
    public int errorCode = -1;
    public long loadedAt;
    /**
     * Zero until a next_update value arrives; isExpired measures from loadedAt with this span.
     */
    private int refreshMillis;
    public int expiryMillis;
    public TileMeta meta;
	/**
	 * Arrays start at 50 tracks and 20 informers and double when full; trackCount and
	 * informerCount give the filled prefix, and later slots are null.
	 */
	public JamTrack[] tracks;
	public JamInformer[] informers;
	public byte zoom;
	private long metaTime;
	/**
	 * 0 means ignore text, 3–7 pick a meta field, and 9 means the text is a track's coordinate
	 * list; the values 1, 2 and 8 mark block starts and readText ignores them.
	 */
	private int parseState;
	private int styleId;
	public int trackCount;
	private float avgSpeed;
	public int informerCount;
	private int streetCategory;
	/**
	 * 0 outside any block, 1 inside meta, 2 inside tracks, 8 inside jam_informers; the value
	 * decides which child tags startElement recognizes.
	 */
	private int section;

	public JamTile(int iZoom,int x, int y,  int w, int h) {
		zoom = (byte) iZoom;
		tileX = x;
		tileY = y;
		tileWidth = w;
		tileHeight = h;
		tileId = nextTileId++;
		tracks = new JamTrack[50];
		informers = new JamInformer[20];

		// metaTime starts at load time, so a meta block without a time element still yields a
		// TileMeta with a timestamp.
		metaTime = loadedAt = System.currentTimeMillis();
	}

	@Override
	public void endElement(String tag) {
		if (tag.equals("meta")) {
			section = 0;
			// Building meta only on close lets the time child set metaTime first; the manager
			// treats a null meta as an incomplete response.
			meta = new TileMeta(metaTime);
		} else if (tag.equals("jam_informers")) {
			section = 0;
		}
	}

	@Override
	public void startElement(String tag, XmlAttributes attrs) {
		// Reset so text under tags that are not recognized below is ignored by readText.
		parseState = 0;
		if (section == 2) {
			if (tag.equals("track")) {
				parseState = 9;
				try {
					// A missing or bad style_id keeps the previous track's value.
					styleId = Integer.parseInt(attrs.getValue("style_id"));
				} catch (Exception e) {
				}

				String s = attrs.getValue("avg_speed");
				if ((s == null) || s.equals("")) {
					// -1 is not positive, so TileStyleSet.findStyles skips the speed match and
					// falls back to the style id.
					avgSpeed = -1.0f;
				} else {
					try {
						avgSpeed = Float.parseFloat(s);
					} catch (NumberFormatException e) {
						avgSpeed = -1.0f;
					}
				}

				s = attrs.getValue("street_category");
				if ((s == null) || s.equals("")) {
					streetCategory = 1;
				} else {
					try {
						streetCategory = Integer.parseInt(s);
					} catch (NumberFormatException e) {
						streetCategory = 1;
					}
				}
			}

		} else {
			if (tag.equals("tracks")) {
				section = 2;
				parseState = 2;
			} else {
				if (tag.equals("tjam_tracks")) {
					try {
						String s = attrs.getValue("error");
						// A blank or missing attribute gives -1, while an unparsable one leaves
						// the earlier value in place.
						errorCode = (s != null) && (s.trim().length() > 0) ? Integer.parseInt(s) : -1;
					} catch (Exception e) {
					}

				} else {
					if (tag.equals("meta")) {
						section = 1;
						parseState = 1;

					} else {
						if (section == 1) {
							if (tag.equals("time")) {
								parseState = 3;
							} else {
								if (tag.equals("next_update")) {
									parseState = 4;
								} else {
									if (tag.equals("informer_expire_in")) {
										parseState = 5;
									} else {
										if (tag.equals("jams_expire_in")) {
											parseState = 6;
										} else {
											if (tag.equals("retry_timeout")) {
												parseState = 7;
											} else if (tag.equals("jam_informers")) {
												section = 8;
												parseState = 8;
											}
										}
									}

								}
							}
						} else if (section == 8) {
							if (tag.equals("informer")) {
								try {
									double lat = Double.parseDouble(attrs.getValue("lat"));
									double lon = Double.parseDouble(attrs.getValue("lon"));
									int value = Integer.parseInt(attrs.getValue("value"));
									String color = attrs.getValue("color");
									JamInformer ji = new JamInformer(lat, lon, value, color);
									// Grows by doubling, e.g. the 21st informer turns 20 slots
									// into 40 and copies the first 20 over.
									if (informerCount >= informers.length) {
										final JamInformer[] oa = informers;
										informers = new JamInformer[oa.length << 1];
										System.arraycopy(oa, 0, informers, 0, oa.length);
									}
									informers[informerCount] = ji;
									informerCount++;
								} catch (Exception e) {
								}
							}

						}
					}
				}
			}
		}

	}

	@Override
	public void readText(char[] buf, int len) {
		String s = null;
		// Track text is parsed straight from the char buffer, so no String is built for it.
		if (parseState != 9) {
			s = new String(buf, 0, len);
		}
		switch (parseState) {
			case 3:
				metaTime = Long.parseLong(s);
				break;
			case 4:
				try {
					// Seconds become milliseconds, e.g. "90" gives 90000; unreadable text falls
					// back to 120000.
					refreshMillis = Integer.parseInt(s) * 1000;
				} catch (Exception e) {
					refreshMillis = 120000;
				}
				break;
			case 5:
				try {
					Integer.parseInt(s);
				} catch (Exception e) {
				}
				break;
			case 6:
				try {
					// Same conversion; unreadable text falls back to 600000.
					expiryMillis = Integer.parseInt(s) * 1000;
				} catch (Exception e) {
					expiryMillis = 600000;
				}
				break;
			case 7:
				try {
					Integer.parseInt(s);
				} catch (Exception e) {
				}
				break;
			case 9:
				try {
					Thread.yield();
					final JamTrack track = new JamTrack(styleId, avgSpeed, streetCategory,
							len / 7);
					final GeoPoint pt = new GeoPoint();
					// space separated lat/lon pairs
					boolean isLon = false;
					int start = 0;
					for (int i = 0; i < len; i++) {
						if (buf[i] != ' ') {
							continue;
						}
						double d = ByteUtil.parseFloat(buf, start, i);

						if (isLon) {
							pt.setLon(d);
							track.addPoint(pt);
							isLon = false;
						} else {
							pt.setLat(d);
							isLon = true;
						}
						start = i + 1;
					}

					if (trackCount >= tracks.length) {
						final JamTrack[] oa = tracks;
						tracks = new JamTrack[oa.length << 1];
						System.arraycopy(oa, 0, tracks, 0, oa.length);
					}
					track.points = null;
					tracks[trackCount] = track;
					trackCount++;
				} catch (Throwable th) {
				}
				break;
		}
		// Cleared so further text chunks under the same element are not applied again.
		parseState = 0;
	}

    /**
     * True once refreshMillis has passed since construction; JamTileManager.refresh then requests
     * a new tile.
     */
    boolean isExpired() {
		final long now = System.currentTimeMillis();
		return (now > loadedAt + refreshMillis);
	}

    /**
     * True once expiryMillis has passed; JamTileManager.refresh removes such tiles from its
     * layers.
     */
    boolean isStale() {
		final long now = System.currentTimeMillis();
		return (now > loadedAt + expiryMillis);
	}
}
