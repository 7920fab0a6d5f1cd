/*
 * Draws the map's base tiles onto an Android Canvas and runs a worker thread that loads and
 * renders the tiles queued for it. update() reads zoom, center and motion state from the map under
 * its lock, builds the grid of 128-pixel cells covering the view (or the bounding box of the
 * rotated view corners when tilted), prepares the tiles, possibly enqueueing them, and swaps the
 * new grid into prevTiles, which draw() paints. snapshotTiles() copies that grid into fadeTiles so
 * that, while zooming, the old tiles are drawn scaled as ghosts and later faded out or dropped as
 * new tiles arrive. The task queue is a ring buffer guarded by queueLock and shared by enqueue()
 * on callers' threads and run() on the worker. setSize() must be called before update() or draw()
 * do anything; start() launches the worker and shutdown() stops it.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.MapLayer;

/**
 * Компонента рисования тайлов в окне. Предназначена для вывода картографической подложки в окно приложения. Собирает имедж из тайлов и обеспечивает
 * эффект "призраков" при зуме.
 */
public final class MapTileRenderer implements Runnable {

    /**
     * Очередь тайлов на обработку.
     */
    private MapTile[] taskQueue = new MapTile[50];
    /**
     * Хвост очереди загрузки.
     */
    private int queueTail;
    /**
     * Голова очереди загрузки.
     */
    private int queueHead;
    /**
     * Рабочий поток.
     */
    private Thread thread;
    /**
     * Текущие параметры масштабирования.
     */
    private int zoom, zoomShift;
    /**
     * Изображение пустого тайла.
     */
    public static Bitmap emptyBitmap;
    /**
     * Изображение отсутствующей карты.
     */
    public static Bitmap noMapBitmap;
    /**
     * Флаг остановки рендерера.
     */
    private boolean stopped;
    /**
     * X центра карты в пикселях текущего масштаба.
     */
    private int tileX;
    /**
     * Y центра карты в пикселях текущего масштаба.
     */
    private int tileY;
    /**
     * Ширина видимой области.
     */
    private int viewWidth;
    /**
     * Высота видимой области.
     */
    private int viewHeight;
    /**
     * Количество тайлов по ширине и высоте окна.
     */
    private int tileCols, tileRows;
    /**
     * Количество колонок и строк сетки отрисовки.
     */
    private int gridSize, gridSpan;
    /**
     * Кэш тайлов.
     */
    private final TileCache tileCache;
    
    /**
     * The most recently constructed renderer, assigned at the end of the constructor;
     * getInstance() returns null until one has been built.
     */
    private static MapTileRenderer instance;
    public static MapTileRenderer getInstance() {
		return instance;
	}

    /**
     * Координаты центра окна.
     */
    private int mapCenterX, mapCenterY;

    /**
     * Номер текущего слоя.
     */
    private int layerId;

    /**
     * update() reads zoom, center, motion flags and projection difference from this object inside
     * one synchronized block on it.
     */
    public final MapController.Map map;

    private MapController mapController;

    /* Матрица масштабирования фрагментов призраков. */
	private final Matrix scaleMatrix;
    /**
     * Вычисленное значение диагонали, которое нужно для определения размера массива под тайлы.
     */
    private int viewDiagonal;

    /* Нужно, чтобы рисовать "призраки" */
    private Rect tileRect;
    /**
     * Destination rectangle reused by draw() for every ghost tile, so drawing allocates no rect
     * per tile.
     */
    private RectF tileRectF;
    
	private float angle;
	private int mapX;
	private int mapY;
    /**
     * Copied from map.e() and map.i() on each update(); draw() paints only a white background plus
     * ghosts while moving is set.
     */
    private boolean moving, animating;
	/**
	 * Remembers the previous update's moving flag so update() can act once, on the first call
	 * after motion stops.
	 */
	private boolean wasMoving;
    private boolean fading;
    /** Режим призраков fadeTiles:
     * fadeState == 0 //призраков нет
     * fadeState == 1 //масштаб не увеличивался
     * fadeState == 2 //масштаб увеличивался
     * */
    private int fadeState;
    /** текущие отображаемые тайлы */
    private MapTile[] prevTiles;
    /** буфер для нового набора тайлов */
    private MapTile[] pendingTiles;
    /** тайлы-призраки предыдущего масштаба */
    private MapTile[] fadeTiles;
    /**
     * Per grid slot, the PlaceholderTile found on the second layer during update(); sized gridSpan
     * squared in setSize().
     */
    private PlaceholderTile[] subTiles;
    /** предыдущий зум */
    private int lastZoom;
    /** Время начала затухания призраков. */
    private long fadeStartTime;
    /* переменные, нужные для отрисовки призраков. */
	private int drawOffsetX;
	private int drawOffsetY;
	/**
	 * Grid width and height saved together with fadeTiles, so ghosts are walked with their own row
	 * width even after the live grid changes size.
	 */
	private int cachedCols;
	private int cachedRows;
    /** Точка отсчёта. */
    private long anchorX, anchorY;

    /** Текущие параметры масштабирования. */
    private float scale;
    /** Размер тайла в текущем масштабе. */
    private float scaledTileSize;
    
    /** Признак, что рендерер готов к отрисовке - получил размеры окна. */
    private boolean ready;
    /** Отступы изображения. */
    private float offsetX, offsetY;
    /** Кисть для основного изображения */
    private final Paint bitmapPaint;
    /** Кисть для "призраков". */
    private final Paint overlayPaint;



    /**
     * Конструктор компоненты.
     * 
     * @param mapController
     *            Контроллер карты.
     * @param map
     *            Карта, которая рисуется в компоненте.
     * @param tileCache
     *            Кэш тайлов.
     */
    public MapTileRenderer(MapController mapController, MapController.Map map, TileCache tileCache) {
    	// Bitmap filtering smooths main tiles drawn at fractional or transformed positions.
    	this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        overlayPaint.setAntiAlias(false);
        
    	this.mapController = mapController;
    	this.wasMoving = false;
        this.fading = false;
        this.fadeState = 0;
    	// Length-one arrays keep the grids non-null until setSize() allocates grid-sized ones.
    	this.prevTiles = new MapTile[1];
        this.pendingTiles = new MapTile[1];
        this.fadeTiles = null;
        this.subTiles = new PlaceholderTile[1];
    	this.queueTail = 0;
    	this.queueHead = 0;
    	this.queueLock = new Object();
        // -1 until snapshotTiles() records the zoom of the ghost grid.
        this.lastZoom =-1;
        // Source rectangle covering a whole 128-pixel tile bitmap; ghosts are stretched from it.
        // All grid arithmetic assumes 128-pixel tiles (shifts by 7, masks with 0x7F).
        this.tileRect = new Rect(0, 0, 128, 128);
        this.tileRectF = new RectF();
        this.tileCache = tileCache;
        this.map = map;

    	// Must follow the mapController assignment, because loading reads the controller's context
    	// and resources.
    	loadEmptyBitmaps();

        this.scaleMatrix = new Matrix();

        /* Номер слоя подкладки. */
        synchronized (this.mapController.d){
            // The layer id comes from the first entry of mapController.d, read while holding that
            // collection's monitor; an empty collection falls back to TileCache.BASE_LAYER.
            this.layerId = this.mapController.d.size() > 0 ? ((MapLayer) this.mapController.d.get(0)).layerId
                    : TileCache.BASE_LAYER;
        }

        // Published before any size is known; draw() and update() stay inert until setSize() sets
        // ready.
        instance = this;

        this.ready = false;
    }

    /**
     * draw() tests all four corners of each cell with this; a point passes when its projectToPlane
     * result has y of at least -275, so a cell with any corner projected below that is skipped.
     */
    private boolean isPointVisible(float x, float y) {
        /* Точка видна, если её проекция не выше порога. */
        return mapController.e().projectToPlane(x,  y).y >= -275.0F;
    }


    /**
     * Подготовка тайла и постановка его в очередь.
     * @param tile
     * @return признак того, что тайл потерял изображение
     */
    private boolean prepareTile(MapTile tile, JamTileManager ds, boolean fromCacheOnly) {
    	// Result is true only when the tile had a bitmap after the load step and has none after
    	// the enqueue decision; out-of-range tiles are left untouched and return false.
    	boolean isOld = false;
    	if (Geometry.isInRange(tile.tileX, tile.tileY, tile.zoom)) {
	    	// && binds tighter than ||, so a tile in state 0 is always handed to tileCache.load,
	    	// even from the prefetch calls that pass fromCacheOnly; states 3, 4 and 5 are loaded
	    	// only for visible tiles with loadMode 0 when fromCacheOnly is false.
	    	if ( tile.state == 0
	    		|| (tile.state == 5 || tile.state == 3 || tile.state == 4)
	    				&& (tile.loadMode == 0) && tile.visible
	    				&& !fromCacheOnly) {
	    		tileCache.load(tile);
	    	}
	    	// Captured after the load so that a bitmap supplied by the cache counts as present.
	    	isOld = tile.bitmap != null;
	    	// Busy tiles are never queued. Otherwise the conditions short-circuit in order, so
	    	// Rasterizer.refreshTile is asked only when forceLoad, the missing-bitmap and the
	    	// fading conditions all fail.
	    	if ( ! tile.busy && (
	    			tile.forceLoad
	    			|| tile.bitmap == null && (tile.state == 3 || tile.state == 5)
	    			|| fading && (tile.loadMode == 0) && !((tile.flags & 4) == 4)
	    			|| Rasterizer.refreshTile(ds, tile, true)
	    			) ) {
	    		this.enqueue(tile);
	    	}
	
	    	isOld = isOld && tile.bitmap == null;
    	}
    	return isOld;
    }

    /** Перевод экранных координат в координаты карты. */
    public MapPoint screenToTile(float x, float y, MapPoint result) {
        if ( result == null ) result = new MapPoint();
        // Shift has lower precedence than + and -, so the whole pixel sum is shifted. For example,
        // x=100, viewWidth=480, tileX=5000, zoomShift=13 give (100-240+5000)<<13 = 39813120.
        result.x = (int) x - (this.viewWidth >> 1) + this.tileX << zoomShift;
        result.y = (int) y - (this.viewHeight >> 1) + this.tileY << zoomShift;
        return result;
    }


    /**
     * Запуск рабочего потока рендерера.
     */
    public void start() {
        // Cleared before the thread starts so run() does not leave its loop at once; each call
        // creates a new Thread.
        this.stopped = false;
        this.thread = new Thread(this);
        this.thread.setName("ymm-img-creator");
        this.thread.start();
    }

    /**
     * Задание нового слоя для отрисовки.
     * 
     * @param layerId
     *            Номер слоя.
     */
    synchronized public void setLayerId(int layerId) {
        this.layerId = layerId;
    }


    /**
     * Установка размеров окна приложения. Кроме этого, вычисляются размеры сетки тайлов по диагонали окна.
     * 
     * @param width
     *            Ширина.
     * @param height
     *            Высота.
     */
    synchronized public void setSize(int width, int height) {

        /* Фиксация новых размеров. */
        this.viewWidth = width;
        this.viewHeight = height;

        /* Вычисление новой диагонали. */
        this.viewDiagonal = (int) Math.round(Math.sqrt(this.viewWidth * this.viewWidth + this.viewHeight * this.viewHeight));

        /* Вычисление количества тайлов. */
        this.tileCols = (width >>> 7) + 1;
        if ((width & 0x7F) > 0) {
            this.tileCols++;
        }
        this.tileRows = (height >>> 7) + 1;
        if ((height & 0x7F) > 0) {
            this.tileRows++;
        }
        // The diagonal gets one further cell of slack: 933 gives 7+1+1+1 = 10, so the grid arrays
        // below hold 100 slots.
        this.gridSpan = (this.viewDiagonal >>> 7) + 1;
        this.gridSpan++;
        if ((this.viewDiagonal & 0x7F) > 0) {
            this.gridSpan++;
        }

        // Provisional; update() replaces gridSize and gridSpan with the real grid dimensions.
        gridSize = Math.max(tileCols, tileRows);

        /* Выделение новых массивов. */
        if (this.prevTiles == null) {
            this.prevTiles = new MapTile[this.gridSpan * this.gridSpan];
        }
        // pendingTiles is always reallocated here; update() then reallocates prevTiles at the swap
        // when the two lengths differ.
        this.pendingTiles = new MapTile[this.gridSpan * this.gridSpan];
        this.subTiles = new PlaceholderTile[this.gridSpan * this.gridSpan];

        /* Если массив для задач слишком маленький, он пересоздаётся. */
        synchronized (this.queueLock) {
            // The queue is kept at four times the grid area: a 10x10 span needs 400 slots, more
            // than the initial 50, so the array is replaced and head and tail reset, dropping
            // queued tasks.
            if (this.gridSpan * this.gridSpan << 2 > this.taskQueue.length) {
                this.taskQueue = new MapTile[this.gridSpan * this.gridSpan << 2];
                this.queueTail = 0;
                this.queueHead = 0;
            }
        }

        // Must be set before update(), which does nothing while ready is false.
        this.ready = true;

        this.update();

        mapController.notifyRepaint();
    }

    /**
     * Отрисовка всего с учётом прозрачности, панорамирования и зуммирования.
     * 
     * @param c
     *            Контекст отрисовки.
     */
    synchronized public void draw(Canvas c) {
        if (this.ready) {
            // During motion the regular grid is not painted; only the scaled ghosts below appear
            // over white.
            if (moving) {
                c.drawColor(Color.WHITE);
            } else {
                // Walks prevTiles row-major with gridSize cells per row, the same order update()
                // filled it, moving 128 pixels per cell.
                int tileX = this.drawOffsetX,
                    tileY = this.drawOffsetY;
                int cols = this.gridSize;
                int rows = this.gridSpan;
                MapTile[] tiles = this.prevTiles;
                int tileOffset = 0;
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < cols; x++) {
                        MapTile mapTile = tiles[tileOffset];
                        float ix = tileX, iy = tileY;
                        boolean visibility = isPointVisible(ix, iy)
                                && isPointVisible(ix + 128, iy)
                                && isPointVisible(ix, iy + 128)
                                && isPointVisible(ix + 128, iy + 128);
                        // Empty slots and tiles without a bitmap show emptyBitmap, but only where
                        // the cell passes the corner test.
                        if ((mapTile == null || mapTile.bitmap == null)) {
                            if( visibility ) {
                                c.drawBitmap(emptyBitmap, tileX, tileY, bitmapPaint);
                            }
                        } else {
                            // Tiles that update() marked not visible are skipped even when they
                            // hold a bitmap.
                            if( visibility && mapTile.visible )
                                c.drawBitmap(mapTile.bitmap, tileX, tileY, bitmapPaint);
                        }

                        tileOffset++;
                        tileX += 128;
                    }
                    tileX = this.drawOffsetX;
                    tileY += 128;
                }
            }
            // призраки
            if (fadeState != 0) {
                float tileSize = this.scaledTileSize;

                float tileX = this.offsetX,
                      tileY = this.offsetY;

                int tileOffset = 0;
                RectF toRect = tileRectF;
                for (int y = 0; y < this.cachedRows; y++) {
                    for (int x = 0; x < this.cachedCols; x++) {
                        MapTile mapTile = this.fadeTiles[tileOffset];
                        if (mapTile != null && mapTile.bitmap != null) {
                            toRect.top = tileY;
                            toRect.left = tileX;
                            toRect.bottom = toRect.top + tileSize;
                            toRect.right = toRect.left + tileSize;
                            // Each ghost drawn is marked visible and touched in the cache on every
                            // frame it is painted.
                            mapTile.visible = true;
                            tileCache.touch(mapTile);
                            boolean visibility = isPointVisible(toRect.left, toRect.top)
                                    && isPointVisible(toRect.right, toRect.top)
                                    && isPointVisible(toRect.left, toRect.bottom)
                                    && isPointVisible(toRect.right, toRect.bottom);
                            if( visibility )
                                c.drawBitmap(mapTile.bitmap, tileRect, toRect, overlayPaint);
                        }
                        tileOffset++;
                        tileX += tileSize;
                    }
                    tileX = this.offsetX;
                    tileY += tileSize;
                }
            }
        }
    }

    /**
     * Rejects a tile already queued (same reference) by scanning head to tail. Setting i to -1 at
     * the array end makes the loop's i++ wrap it to 0. The tile is written at the old tail, the
     * tail advances with wrap-around, and notifyAll wakes the worker waiting in run().
     */
    public void enqueue(MapTile tile) {
        synchronized (this.queueLock) {
            int tail = this.queueTail;
            MapTile[] queue = this.taskQueue;
            int qlen = queue.length;
            for (int i = this.queueHead; i != tail; i++) {
                if (i == qlen) {
                    i = -1;
                } else if (tile == queue[i]) {
                    return;
                }
            }
            tail++;
            queue[this.queueTail] = tile;
            if (tail == qlen) {
                this.queueTail = 0;
            } else {
                this.queueTail = tail;
            }
            this.queueLock.notifyAll();
        }
    }

    /**
     * Проверка наличия незавершённых заданий в очереди.
     * 
     * @return status Статус очереди.
     */
    private boolean hasPendingTasks() {
        synchronized (this.queueLock) {
            // Head equal to tail means either empty or full; a non-null slot at the head tells
            // them apart. run() leaves a task at the head until it finishes, so a task being
            // worked on still counts as pending.
            return this.queueTail != this.queueHead || this.taskQueue[this.queueHead] != null;
        }
    }

    /**
     * Загрузка изображений пустого тайла и отсутствующей карты.
     */
    synchronized public void loadEmptyBitmaps() {
        // Both drawables are looked up by resource name in the application's own package.
        Resources res = this.mapController.getContext().getResources();
        emptyBitmap = BitmapFactory.decodeResource(res, res.getIdentifier("empty_image", "drawable", this.mapController.getContext().getPackageName()),
                MapTile.decodeOptions);
        // Bitmap.getConfig() returns null for formats with no public Config; such bitmaps are
        // converted to an immutable RGB_565 copy.
        if (emptyBitmap.getConfig() == null) {
            emptyBitmap = emptyBitmap.copy(Bitmap.Config.RGB_565, false);
        }
        noMapBitmap = BitmapFactory.decodeResource(res, res.getIdentifier("no_map_image", "drawable", this.mapController.getContext().getPackageName()),
                MapTile.decodeOptions);
        if (noMapBitmap.getConfig() == null) {
            noMapBitmap = noMapBitmap.copy(Bitmap.Config.RGB_565, false);
        }

        // The shared no-map tile gets the freshly decoded image so it stays in step with
        // noMapBitmap.
        if (TileCache.noMapTile != null) {
            TileCache.noMapTile.bitmap = noMapBitmap;
        }
    }

    /**
     * Проверка нахождения тайла в видимой зоне.
     * 
     * @param gridX
     *            Номер тайла по горизонтали.
     * @param gridY
     *            Номер тайла по вертикали.
     * @return inView Признак наличия тайла в видимой зоне.
     */
    public boolean isTileInView(int gridX, int gridY) {
        // Negative grid coordinates and a stopped renderer always report not in view.
        if (gridX < 0 || gridY < 0 || stopped) {
            return false;
        }
        // left and top are the cell's pixel offset from the view's top-left corner: gridX 40 is
        // pixel 5120; with center 5000 and width 480 that gives 5120 - 4760 = 360.
        int centerX = mapCenterX >> zoomShift;
        int centerY = mapCenterY >> zoomShift;
        int left = (gridX << 7) - (centerX - (viewWidth >> 1));
        int top = (gridY << 7) - (centerY - (viewHeight >> 1));
        /* Проверяются все четыре угла тайла. */
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 2; dy++) {
                if (stopped) {
                    return false;
                }
                // Each corner is mapped through mapController.e().mapToScreen, and the first
                // corner inside the rectangle built from -64 and the view size plus 128 makes the
                // tile count as visible; stopped is rechecked before each corner.
                PointF point = mapController.e().mapToScreen((dx << 7) + left, (dy << 7) + top);
                if (ByteUtil.isInRect(-64, -64, viewWidth + 128, viewHeight + 128, Math.round(point.x), Math.round(point.y))) {
                    return true;
                }
            }
        }
        return false;
    }

    /* Конвейер. */
    @Override
    public void run() {
    	// r2 records that some task produced output needing a repaint; last is the time of the
    	// last repaint, used to throttle them.
    	JamTileManager ds = mapController.f();
    	Rasterizer r = ds.getRasterizer();
    	boolean r2 = false;
    	long now = 0, last = 0;
        while (true) {
        	try {
                while (!this.stopped && this.hasPendingTasks()) {
                    // The task is only peeked; it stays at the head while processed, so enqueue()
                    // sees it as already queued.
                    MapTile task = peekTask();
                    
                    if (task != null) {
                    	// загрузить тайл
                    	boolean modified = false;
                    	byte flags = task.flags;
                    	byte loadMode = task.loadMode;
                    	// MapTile.refresh runs when any of these flag and loadMode combinations
                    	// holds, and a refresh always clears forceLoad.
                    	if (((flags & 4) == 4)
                    			&& loadMode == 1
                    			|| ((flags & 1) != 1 && task.loadMode != 0)
                    			|| (flags & 2) == 2 && !ds.isEnabled()
                    			|| (flags & 8) == 8) {
	                        modified = MapTile.refresh(task);
	                        task.forceLoad = false;
	                    }
                    	
                    	// While fading, a base-layer tile not yet marked with flag bit 4 gets a
                    	// provisional image cut from the matching ghost of the old zoom.
                    	if (fading && (task.loadMode == 0) && ! ((task.flags & 4) == 4)) {
                    		/* пока тайл не загружен, вырезать его из увеличенного тайла-призрака */
                    		MapTile[] list = this.fadeTiles;
                    		// Only zoom-ins of fewer than 8 levels are sliced, so the slice is at
                    		// least 128>>7 = 1 pixel wide.
                    		int deltaZoom = task.zoom - this.lastZoom;
                    		if (deltaZoom < 8) {
                    			// The parent tile at the old zoom: tile 13 two levels deeper lies
                    			// in parent 13>>2 = 3.
                    			int parentTileX = task.tileX >> deltaZoom;
                    			int parentTileY = task.tileY >> deltaZoom;

                                if( list != null ) {
                                    for (int i = list.length - 1; i >= 0; i--) {
                                        MapTile src = list[i];
                                        if (src == null || src.tileX != parentTileX || src.tileY != parentTileY) {
                                            continue;
                                        }

                                        // A ghost with flag bit 2 and data is refreshed before its
                                        // bitmap is used.
                                        if ( ((src.flags & 2) == 2) && src.getData() != null) {
                                            MapTile.refresh(src);
                                        }

                                        Bitmap sourceSlice = src.bitmap;
                                        // The first ghost matching the parent coordinates ends the
                                        // search; without a real bitmap, nothing is sliced.
                                        if ( sourceSlice == null || sourceSlice == emptyBitmap ) {
                                            break;
                                        }
                                        // For deltaZoom 2: 4 parts per side, 32-pixel slices, mask
                                        // 3, so tile 13 starts at x0 = 32 * (13 & 3) = 32.
                                        int partsCount = 1 << deltaZoom;
                                        int sliceSize = 128 >> deltaZoom;
                                        int imask = partsCount - 1;
                                        int x0 = sliceSize * (task.tileX & imask);
                                        int y0 = sliceSize * (task.tileY & imask);

                                        /* кроп */
                                        Bitmap bitmap = null;
                                        // Scaling by 2^deltaZoom (4 in the example) brings the
                                        // 32-pixel slice back to a full 128-pixel tile.
                                        float factor = (float) Math.pow(2, deltaZoom);
                                        this.scaleMatrix.setScale(factor, factor);
                                        try {
                                            bitmap = Bitmap.createBitmap(sourceSlice, x0, y0, sliceSize, sliceSize, this.scaleMatrix, true);
                                        } catch (Exception e) {
                                            // ignore
                                        }
                                        try {
                                            // The slice is stored as an immutable RGB_565 copy.
                                            bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
                                        } catch (Exception e) {
                                        }
                                        if (bitmap != null) {
                                            // The cache handler is told about the tile only when
                                            // it had no bitmap before the slice was assigned.
                                            if (task.bitmap == null) {
                                                TileCache cache = TileCache.instance;
                                                TileHandler handler;
                                                if( cache != null && (handler = cache.getHandler()) != null ) {
                                                    handler.process(task);
                                                }
                                            }
                                            task.bitmap = bitmap;
                                            // The slice sets flag bit 4 and clears bits 1 and 2;
                                            // bit 4 then keeps the tile out of further slicing
                                            // here and out of prepareTile's fading enqueue.
                                            task.flags = (byte) (((src.flags | 4) & ~3));
                                            task.stamp = src.stamp;
                                            task.loadTime = src.loadTime;
                                        }
                                        break;
                                    }
                                }// if list != null

                            }
                        }


                        // Local copy that also counts map.e(), used only for the render decision
                        // below; the field fading is unchanged.
                        boolean fading = this.fading || map.e();

    					// отрендерить тайл
                        r2 |= Rasterizer.refreshTile(ds, task, false) ? fading ? true : r.renderTile(task, false) | modified : modified;

						if (r2) {
							now = System.currentTimeMillis();
							// Repaints are limited to one per 250 ms; r2 stays set until one is
							// issued, and both branches end in a notifyRepaint call.
							if (now - last > 250L) {
								last = now;
								if (!map.e() && ! map.i()) {
									repaint();
								} else {
									mapController.notifyRepaint();
								}
								r2 = false;
							}
						}
                    }
                    // сделано. удалить из очереди
					synchronized (this.queueLock)
					{
						// Removal happens only after processing, under the lock, wrapping the head
						// at the array end.
						this.taskQueue[this.queueHead++] = null;
						if (this.queueHead == this.taskQueue.length) {
							this.queueHead = 0;
						}
					}
                }
            } catch (Throwable e1) {
                // The failing task is dropped like a processed one, so the tasks behind it still
                // run.
                synchronized (this.queueLock) {
                    // Only the head task is dropped, and only if it is still there, so a task that
                    // fails is not retried.
                    if (this.taskQueue[this.queueHead] != null) {
                        this.taskQueue[this.queueHead++] = null;
                        if (this.queueHead == this.taskQueue.length) {
                            this.queueHead = 0;
                        }
                    }
                }
            }

        	synchronized ( queueLock )
            {
    			// The emptiness test and the wait share the lock that enqueue() and shutdown()
    			// notify on, so a notification between them cannot be lost.
    			if (!hasPendingTasks() && !this.stopped) {

    				// перерисовка перед ожиданием
    				if (r2) {
    					r2 = false;
                        if (!map.e() && ! map.i()) {
                            repaint();
                        } else {
                            mapController.notifyRepaint();
                        }
                        last = System.currentTimeMillis();
    				}
    				try {
    				    queueLock.wait();
    				} catch ( Exception ignore ) {
                        // ignorable
    				}
    			}
    		}

        	// On stop the worker drops every tile reference it can reach and ends the thread.
        	if (this.stopped) {
                if (fadeTiles != null) {
                    for (int i = 0; i < fadeTiles.length; i++) {
                        fadeTiles[i] = null;
                    }
                }
                for (int i = 0; i < prevTiles.length; i++) {
                    prevTiles[i] = null;
                }
                for (int i = 0; i < pendingTiles.length; i++) {
                    pendingTiles[i] = null;
                }
                for (int i = 0; i < taskQueue.length; i++) {
                    taskQueue[i] = null;
                }
                return;
            }
        }
    }

    public int getLayerId() {
        return this.layerId;
    }


    public void repaint() {
    	if (mapController != null) {
    		mapController.notifyRepaint();
    	}
        
    }


    static public final byte[] placeholderBytes = {0x0F, 0x0F, 0x0F};

    /** Синхронизация задач */
    private final Object queueLock;

    /**
     * stopped is set before the notify so the woken worker sees it and exits; returns the worker
     * thread, null if start() was never called.
     */
    public Thread shutdown() {
        this.stopped = true;
        synchronized (this.queueLock) {
            this.queueLock.notifyAll();
        }
        tileCache.close();
        return this.thread;
    }
    
    /** Снапшот тайлов */
    public void snapshotTiles() {
        // Nothing is snapshotted while map.e() is true.
        if (!map.e()) {
            this.fading = false;
            
            // The grid is rebuilt first so the snapshot matches the current view.
            update();
            
            MapTile[] tiles = this.prevTiles;

            // Tiles of an earlier snapshot are hidden before being replaced.
            if (this.fadeTiles != null) {
                for (int i = 0; i < this.fadeTiles.length; i++) {
                    if (this.fadeTiles[i] != null) {
                        this.fadeTiles[i].visible = false;
                    }
                }
            }
            // A copy is taken because update() reuses and clears the grid arrays at its swap.
            this.fadeTiles = new MapTile[tiles.length];
            System.arraycopy(tiles, 0, this.fadeTiles, 0, tiles.length);

            this.cachedCols = this.gridSize;
            this.cachedRows = this.gridSpan;
            this.lastZoom = this.zoom;
            // Map coordinates of the grid's top-left cell corner. For example, tileX 5000, width
            // 480, drawOffsetX -104, shift 13 give (5000-240-104)<<13.
            this.anchorX = (this.tileX - ((this.viewWidth) >> 1) + this.drawOffsetX) << this.zoomShift;
            this.anchorY = (this.tileY - ((this.viewHeight) >> 1) + this.drawOffsetY) << this.zoomShift;
            
            this.mapX = this.tileX << this.zoomShift;
            this.mapY = this.tileY << this.zoomShift;
        }
    }
    
    /** Обновление параметров тайлов */
    public synchronized boolean update() {
    	// Returns true when any visible tile lost its bitmap during prepareTile.
    	boolean updated = false;
    	if (ready) {

            float projectionDiff;
            synchronized (this.map) {
                this.zoom = this.map.k();
                this.mapCenterX = this.map.l();
                this.mapCenterY = this.map.m();
                this.moving = this.map.e();
                projectionDiff = this.map.f();

                this.animating = this.map.i();
                this.angle = this.map.j();
            }

            // Map coordinates use 23 levels of precision: at zoom 10 the shift is 13, so center
            // 40960000 becomes pixel 5000.
            this.zoomShift = 23 - this.zoom;

            this.tileX = this.mapCenterX >> this.zoomShift;
            this.tileY = this.mapCenterY >> this.zoomShift;

            this.mapX = this.mapCenterX;
            this.mapY = this.mapCenterY;

			if (this.fadeState != 0 || this.moving) {
				// paint ghost oldies
				this.scale = (float) Math.pow(2, projectionDiff);
				this.scaledTileSize = 128.0F * scale;
				int mmex = (int) ((mapX - anchorX) >> (23 - lastZoom));
				int mmey = (int) ((mapY - anchorY) >> (23 - lastZoom));
				offsetX = (viewWidth >> 1) - mmex * scale;
				offsetY = (viewHeight >> 1) - mmey * scale;
			}

            if (this.moving) {
            	
            	this.overlayPaint.setAlpha(0xFF);
            	this.overlayPaint.setFilterBitmap(true);
            	// A projection difference above 0.1 marks the motion as zooming in (state 2);
            	// otherwise state 1. Ghosts are opaque while moving.
            	if (projectionDiff >  0.1f) {
            		this.fadeState = 2;
            	} else {
            		this.fadeState = 1;
            	}
            	
            	this.wasMoving = true;
            } else {
            	
            	// On the first call after motion, a zoom-in starts the timed fade; otherwise
            	// ghosts are dropped if map.f() is above -0.1.
            	if (this.wasMoving) {
            		this.wasMoving = false;
            		if (this.fadeState == 2) { 
            			this.fading = true;
            			this.fadeStartTime = System.currentTimeMillis();
            		} else {
            			this.fading = false;

                        if (this.map.f() > -0.1f) {
                            if (this.fadeTiles != null) {
                                for (int i = this.fadeTiles.length - 1; i >= 0; i--) {
                                    MapTile v = this.fadeTiles[i];
                                    if (v == null) {
                                        continue;
                                    }
                                    v.visible = false;
                                    this.fadeTiles[i] = null;
                                }
                            }

                            this.fadeState = 0;
                        }
                    }
            	} else
            		if (this.fadeState != 0){
	                    // While not animating in state 1, ghosts are dropped once the whole ghost
	                    // grid lies off screen.
	                    if (! this.animating) { /* отрисовка призраков */
	                        if (this.fadeState == 1
	                                && (this.offsetX > (this.viewWidth) || this.offsetX < -this.cachedCols * this.scaledTileSize || this.offsetY < -this.cachedRows
	                                        * this.scaledTileSize || this.offsetY > this.viewHeight)) {
	                            for (int i = this.fadeTiles.length - 1; i >= 0; i--) {
	                                MapTile v = this.fadeTiles[i];
	                                if (v == null) {
	                                    continue;
	                                }
	                                v.visible = false;
	                                this.fadeTiles[i] = null;
	                            }
	
	                            this.fadeState = 0;
	                            this.fading = false;
	                        }
	                    } else {
	                        // The fade lasts 200 ms, then map.h() is called and the ghosts
	                        // cleared. Alpha falls linearly: after 100 ms it is 255 - 255*100/200
	                        // = 128.
	                        long now = System.currentTimeMillis();
	
	                        if (now - this.fadeStartTime > 200L) {
	                            this.map.h();
	                            this.fadeState = 0;
	                            this.fading = false;
	
	                            for (int i = this.fadeTiles.length - 1; i >= 0; i--) {
	                                MapTile v = this.fadeTiles[i];
	                                if (v == null) {
	                                    continue;
	                                }
	                                v.visible = false;
	                                this.fadeTiles[i] = null;
	                            }
	                        } else {
	                            int a = (int) (255 - 255 * (now - this.fadeStartTime) / 200L);
	                            this.overlayPaint.setAlpha(a);
	                        }
	                    }
            		}
            	
                // Top-left of the view in current-zoom pixels.
                int tx = this.tileX - (this.viewWidth >> 1);
                int ty = this.tileY - (this.viewHeight >> 1);

                // When getTilt() is nonzero, the grid covers the bounding box of the four projected
                // screen corners instead of the plain view rectangle.
                if ( ! stopped && mapController.e().getTilt() != 0.0f ) {
            		// границы видимой области по проекции углов экрана
            		
                    int tx1 = tx + this.viewWidth, ty1 = ty + this.viewHeight;

                    // The four view corners are rotated around the pivot offset from the top-left
                    // corner; their bounding box becomes the covered area.
                    float srcX = tx + mapController.e().getPivotX(), srcY = ty + mapController.e().getPivotY();
                    PointF point0 = mapController.e().rotatePoint(tx, ty, srcX, srcY);
                    PointF point1 = mapController.e().rotatePoint(tx1, ty, srcX, srcY);
                    PointF point2 = mapController.e().rotatePoint(tx, ty1, srcX, srcY);
                    PointF point3 = mapController.e().rotatePoint(tx1, ty1, srcX, srcY);
                    tx = Math.round(Math.min(Math.min(point0.x, point1.x), Math.min(point2.x, point3.x)));
                    tx1 = Math.round(Math.max(Math.max(point0.x, point1.x), Math.max(point2.x, point3.x)));
                    ty = Math.round(Math.min(Math.min(point0.y, point1.y), Math.min(point2.y, point3.y)));
                    ty1 = Math.round(Math.max(Math.max(point0.y, point1.y), Math.max(point2.y, point3.y)));

                    // Screen x of the cell containing the box's left edge: the edge's screen
                    // position minus its offset within its 128-pixel cell.
                    this.drawOffsetX = (this.viewWidth >> 1) - (this.tileX - tx) - (tx & 0x7F);
                    this.drawOffsetY = (this.viewHeight >> 1) - (this.tileY - ty) - (ty & 0x7F);
                    tx1 = (this.viewWidth >> 1) + (tx1 - this.tileX) + (tx1 & 0x7F);
                    ty1 = (this.viewHeight >> 1) + (ty1 - this.tileY) + (ty1 & 0x7F);
                    // Grid width is the box span in cells, rounded up.
                    this.gridSize = (int) Math.ceil((tx1 - this.drawOffsetX) / 128.0F);
                    this.gridSpan = (int) Math.ceil((ty1 - this.drawOffsetY) / 128.0F);
                } else {
                    // Untilted example: tx = 1000 sits 1000 & 127 = 104 pixels into cell 7, so the
                    // grid starts at screen x -104.
                    this.drawOffsetX = -(tx & 0x7F);
                    this.drawOffsetY = -(ty & 0x7F);
                    this.gridSize = this.tileCols;
                    this.gridSpan = this.tileRows;
                }


                // The arithmetic shift floors negative values: tx = -10 starts at cell -1.
                int sx = tx >> 7, sy = ty >> 7;
                int sx1 = sx + this.gridSize, sy1 = sy + this.gridSpan;

                if (this.tileCache == null) return false;

                int tileIndex = 0;
                // Fills pendingTiles row-major, gridSize per row, the order draw() reads; each
                // tile's visible flag comes from isTileInView.
                for (int y0 = sy; y0 < sy1; y0++) {
                    for (int x0 = sx; x0 < sx1; x0++) {
                        MapTile mapTile = tileCache.get(x0, y0, this.zoom, layerId);
                    	mapTile.visible = isTileInView(x0, y0);
                        this.pendingTiles[tileIndex] = mapTile;
                        tileIndex++;
                    }
                }

            	// allReady stays true only if every visible tile has flag bit 1 or bit 4.
            	boolean allReady = true;
                JamTileManager dataSource = this.mapController.f();
                MapLayer layer = this.mapController.m();
                int len = this.pendingTiles.length;
                for (int i = 0; i < len; i++) {
                    MapTile tile = this.pendingTiles[i];
					if (tile == null || ! tile.visible) {
                    	continue;
                    }
                    if ((tile.flags & 1) != 1
                            && (tile.flags & 4) != 4) {
                        allReady = false;
                    }
                    updated |= prepareTile(tile, dataSource, false);
                    // The same cell is also fetched from the layer of mapController.m(), forced
                    // visible and prepared; placeholders are kept in subTiles.
                    MapTile tile2 = tileCache.get(tile.tileX, tile.tileY, this.zoom, layer.layerId);
                    tile2.visible = true;
                    prepareTile(tile2, dataSource, false);
                    if (tile2 instanceof PlaceholderTile) {
                    	this.subTiles[i] = (PlaceholderTile) tile2;
                    }
                }
                tileCache.release();


            	// Once motion and animation have ended: with all tiles ready, state 1 calls
            	// map.g() and state 2 simply ends the ghosts.
            	if (this.fadeState != 0 && !this.animating && !this.moving) {
                    if (allReady) {
            			this.fadeStartTime = System.currentTimeMillis();
        				this.fading = false;
            			if (this.fadeState == 1) {
                            this.map.g();
            			} else {
            				this.fadeState = 0;
            			}
            		} else
            		if (this.fadeState == 1) { /* режим рисования "призраков" */
            			// A ghost is dropped when, inset by 2 pixels on each side, it lies
            			// strictly inside a cell whose new tile has flag bit 1.
            			int px = this.drawOffsetX, py = this.drawOffsetY;

                        int iIt = 0;
                        for (int y = sy; y < sy1; y++) {
                            for (int x = sx; x < sx1; x++) {
                                if ((this.pendingTiles[iIt].flags & 1) != 1) {
                                    px += 128;
                                    iIt++;
                                    continue;
                                }
                                float fx = this.offsetX, fy = this.offsetY;
                                int ghostIndex = 0;
                                int x1 = px + 128, y1 = py + 128;
                                if (this.fadeTiles != null) {
                                    for (int y0 = 0; y0 < this.cachedRows; y0++) {
                                        for (int x0 = 0; x0 < this.cachedCols; x0++) {
                                            MapTile v = this.fadeTiles[ghostIndex];
                                            if (v != null && v.bitmap != null) {
                                                int fy0 = (int) (fy + 2), fx0 = (int) (fx + 2);
                                                int fy1 = (int) (fy0 + this.scaledTileSize - 4), fx1 = (int) (fx0 + this.scaledTileSize - 4);

                                                // Ghosts reaching a cell edge are kept, so a ghost
                                                // is removed only once a single ready tile fully
                                                // covers it.
                                                if (fy0 <= py || fx0 <= px || fy1 >= y1 || fx1 >= x1) {
                                                    ghostIndex++;
                                                    fx += this.scaledTileSize;
                                                    continue;
                                                }
                                                v.visible = false;
                                                this.fadeTiles[ghostIndex] = null;
                                            }
                                            ghostIndex++;
                                            fx += this.scaledTileSize;
                                        }
                                        fy += this.scaledTileSize;
                                        fx = this.offsetX;
                                    }
                                }

                                px += 128; 
                                iIt++;
                            }
                            px = this.drawOffsetX;
                            py += 128;
                        }

            			// When no ghost with a bitmap remains, ghost mode ends.
            			boolean clear = true;
                        if (this.fadeTiles != null) {
                            for (int i = this.fadeTiles.length - 1; i >= 0; i--) {
                                MapTile v = this.fadeTiles[i];
                                if (v != null && v.bitmap != null) {
                                    clear = false;
                                    break;
                                }
                            }
                        }
        		        if (clear) {
            		        this.fadeState = 0;
            		        this.fading = false;
            	        }
                    }
            	}
            	
            	// скрытие тайлов, которые больше не попадают в сетку
            	for (int i = this.prevTiles.length - 1; i >= 0; i--) {
            		// Tiles without bitmaps and the shared no-map tile are skipped.
            		MapTile oldTile = this.prevTiles[i];
            		if (oldTile == null || oldTile.bitmap == null || oldTile == TileCache.noMapTile) {
            			continue;
            		}
            		boolean found = true;
            		// Matches by coordinates, zoom and type rather than by reference; a previous
            		// tile with no match in the new grid is hidden.
            		for (int j = len-1; j >= 0; j--) {
            			MapTile tile0 = this.pendingTiles[j];
            			if (tile0 == null) {
            				continue;
            			}
            				if (oldTile.tileX == tile0.tileX
                    				&& oldTile.tileY == tile0.tileY
                    				&& oldTile.zoom == tile0.zoom
                    				&& oldTile.type == tile0.type) {
                    				found = false;
            					break;
                    		}
            		}
            		if (found) {
            			oldTile.visible = false;
            		}
            	}
            	
            	
                /* Предзакачка - "тайлы на вырост", заказываются на тайл левее и правее основных. */
                for (int y0 = sy - 1; y0 < sy1 + 1; y0++) {
                    // The prefetch ring uses fromCacheOnly, so only state-0 tiles trigger a cache
                    // load here.
                    prepareTile(tileCache.get(sx - 1, y0, this.zoom, this.layerId), dataSource, true);
                    prepareTile(tileCache.get(sx1, y0, this.zoom, this.layerId), dataSource, true);
                }

                /* Предзакачка - "тайлы на вырост", заказываются на тайл выше и ниже основных. */
                for (int x0 = sx; x0 < sx1; x0++) {
                    prepareTile(tileCache.get(x0, sy - 1, this.zoom, this.layerId), dataSource, true);
                    prepareTile(tileCache.get(x0, sy1, this.zoom, this.layerId), dataSource, true);
                }

                this.tileCache.release();

                // After a resize the lengths differ and a fresh array is allocated; otherwise the
                // old grid is cleared and reused as the next buffer.
                if (this.prevTiles.length != this.pendingTiles.length) {
                    this.prevTiles = new MapTile[this.pendingTiles.length];
                } else {
                    for (int i = this.prevTiles.length - 1; i >= 0; i--) {
                        this.prevTiles[i] = null;
                    }
                }
                // The new grid becomes prevTiles for draw(); the old array becomes pendingTiles.
                MapTile[] swap = this.prevTiles;
                this.prevTiles = this.pendingTiles;
                this.pendingTiles = swap;
            }
    	}
    	return updated;
    }

    /**
     * X центра карты в пикселях текущего масштаба.
     * @return
     */
    public int getTileX() {
        return tileX;
    }

    /**
     * Y центра карты в пикселях текущего масштаба.
     * @return
     */
    public int getTileY() {
        return tileY;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Сдвиг между координатами карты и пикселями текущего масштаба.
     *
     * @return
     */
    public int getZoomShift() {
        // Equals 23 minus the current zoom; shifting a map coordinate right by it gives
        // current-zoom pixels.
        return zoomShift;
    }

    private MapTile peekTask()
    {
        synchronized (this.queueLock)
        {
            return this.taskQueue[this.queueHead];
        }
    }

    public float getScale() {
        return scale;
    }

    public int getMapX() {
        // Returns the center read from map.l(), not the mapX field.
        return mapCenterX;
    }

    public int getMapY() {
        return mapCenterY;
    }

    /**
     * Value copied from map.e() at the last update().
     */
    public boolean isMoving() {
        return moving;
    }
}
