package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BaseActivity extends Activity implements View.OnClickListener {
	public BaseActivity() {
	    super();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Call after setContentView, or the header lookup finds nothing.
	 */
	public void initHeader() {
    	TextView tvHeader = (TextView) findViewById(R.id.tv_header_text);
    	tvHeader.setTypeface(VKApplication.myriadPro_Bold);
    	// In layouts without a back button, the null lookup's exception is ignored.
    	try {
    		Button back = (Button) findViewById(R.id.btn_header_back);
    		back.setOnClickListener(this);
    	} catch (NullPointerException e) {}
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_header_back) {
			finish();
		}
	}
}
