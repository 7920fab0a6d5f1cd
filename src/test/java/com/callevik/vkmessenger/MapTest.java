/*
 * Opens the Map activity with native graphics, which the pixel checks on the rendered map depend
 * on. In view mode, the LAT and LNG extras, or 0,0 without them, must land under the centre, the
 * pick controls stay hidden and the marker is painted there. In pick mode, a drag followed by the
 * pick button must return the coordinates now under the centre. Both back paths must finish with
 * RESULT_CANCELED, and every activity started through Host is closed after each test.
 */
package com.callevik.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.callevik.vkmessenger.ui.Map;
import com.callevik.vkmessenger.ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    /**
     * The marker's colour as an ARGB int, compared against single pixels of the drawn map.
     */
    private static final int MARKER = 0xFFD63031;

    @After
    public void close() {
        Host.closeAll();
    }

    private static Map open(Intent intent) {
        // setClass aims the caller's intent at Map, so tests only supply extras.
        return Host.start(Map.class, intent.setClass(RuntimeEnvironment.getApplication(), Map.class));
    }

    private static GeoPoint centre(MapView view) {
        // Converts the view's middle pixel back to a geo point, so a map centred on its opening
        // point returns those coordinates.
        return view.getMapController().getGeoPoint(new ScreenPoint(view.getWidth() / 2f, view.getHeight() / 2f));
    }

    @Test
    public void showsThePointItIsOpenedWithUnderItsMarker() {
        // The null entry opens the map with no extras, and the centre is then expected at 0,0.
        double[][] points = { { 55.7558, 37.6173 }, { -33.8688, 151.2093 }, null };
        for (double[] point : points) {
            Intent intent = new Intent();
            if (point != null)
                intent.putExtra("LAT", point[0]).putExtra("LNG", point[1]);
            Map map = open(intent);
            assertEquals(View.GONE, map.findViewById(R.id.btn_map_pick).getVisibility());
            assertEquals(View.GONE, map.findViewById(R.id.iv_map_center).getVisibility());

            MapView view = map.findViewById(R.id.mapview);
            GeoPoint centre = centre(view);
            assertEquals(point == null ? 0 : point[0], centre.getLat(), 1e-6);
            assertEquals(point == null ? 0 : point[1], centre.getLon(), 1e-6);

            Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(drawn));
            // The pixel 12 px above the centre must be the marker colour, and the pixel at 10,10
            // must differ, so a map filled with that colour fails.
            assertEquals(MARKER, drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2 - 12));
            assertTrue(drawn.getPixel(10, 10) != MARKER);
        }
    }

    @Test
    public void pickReturnsThePointUnderTheCentreOfTheDraggedMap() {
        Map map = open(new Intent().putExtra("PICK", true));
        assertEquals(View.VISIBLE, map.findViewById(R.id.btn_map_pick).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.iv_map_center).getVisibility());

        MapView view = map.findViewById(R.id.mapview);
        long now = SystemClock.uptimeMillis();
        // The drag starts at 200,300 and move i lands at 200 - i/2, 300 - i/4, so move 200 ends at
        // 100,250: 100 px left and 50 px up in total.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        // a slow drag: 200 moves of half a pixel across and a quarter down
        for (int i = 1; i <= 200; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200 - i / 2f, 300 - i / 4f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 250, 0));
        map.findViewById(R.id.btn_map_pick).performClick();

        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        // 100 px east and 50 px south of 0,0 at zoom 10, where the world is 256 * 2^10 px wide
        assertEquals(100 * 360.0 / (256 * 1024), result.getDoubleExtra("LNG", 0), 1e-4);
        // The map starts at 0,0 because no LAT or LNG is given. 100 px is 100 * 360 / 262144 ≈
        // 0.1373 degrees east, and 50 px south is about -0.0687 degrees, each within 1e-4.
        assertEquals(-50 * 360.0 / (256 * 1024), result.getDoubleExtra("LAT", 0), 1e-4);
    }

    @Test
    public void backByKeyOrHeaderIsCancelled() {
        Map map = open(new Intent().putExtra("PICK", true));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        assertTrue(map.isFinishing());

        // A fresh activity is needed because the first one is already finishing.
        Map other = open(new Intent().putExtra("PICK", true));
        other.findViewById(R.id.btn_header_back).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }
}
