/*
 * Shows a map in one of two modes, chosen by the intent that launches it. With a "PICK" extra, the
 * user pans the map and the pick button returns the centre point's latitude and longitude as "LAT"
 * and "LNG" extras with RESULT_OK. Without that extra, the pick button and the centre image are
 * hidden. A single marker is then placed at the "LAT"/"LNG" coordinates passed in, and the map
 * animates to it. Leaving through the header back button or the hardware back key reports
 * RESULT_CANCELED.
 */
package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Map extends BaseActivity implements OnClickListener
{
	private MapController mapController;
	private MapView mapView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		initHeader();
		
		Button btnPick = (Button) findViewById(R.id.btn_map_pick);
		
		mapView = (MapView) findViewById(R.id.mapview);
		// The controller is fetched before the branch because both the pick listener and the
		// marker overlay use it.
		mapController = mapView.getMapController();
		// Only the presence of the extra selects pick mode; its value is never read.
		if (getIntent().hasExtra("PICK"))
		{
			btnPick.setTypeface(VKApplication.myriadPro_Bold);
			btnPick.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Intent i = new Intent();
					// Picked location is the point under the center of the map view
					GeoPoint p = mapController.getGeoPoint(new ScreenPoint (mapController.getMapViewWidth()/2, mapController.getMapViewHeight()/2));
					i.putExtra("LAT", p.getLat());
					i.putExtra("LNG", p.getLon());
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			});
		}
		else
		{
			btnPick.setVisibility(View.GONE);
			findViewById(R.id.iv_map_center).setVisibility(View.GONE);
			
			double lat;
			double lng;
			
			// Missing extras default to 0, so without coordinates the marker lands at latitude 0,
			// longitude 0.
			lat = getIntent().getDoubleExtra("LAT", 0);
			lng = getIntent().getDoubleExtra("LNG", 0);
			
			Overlay overlay = new Overlay(mapController);
			OverlayItem overlayItem = new OverlayItem(new GeoPoint(lat, lng), BitmapFactory.decodeResource(getResources(), R.drawable.map_location));
			overlay.addOverlayItem(overlayItem);
			mapController.getOverlayManager().addOverlay(overlay);
			
			mapController.setPositionAnimationTo(new GeoPoint(lat, lng));
			
		}
	}

	@Override
	public void initHeader()
	{
		((TextView)findViewById(R.id.tv_header_text)).setTypeface(VKApplication.myriadPro_Bold);
		((Button)findViewById(R.id.btn_header_back)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_header_back:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
			setResult(Activity.RESULT_CANCELED);
		return super.onKeyDown(keyCode, event);
	}
}
