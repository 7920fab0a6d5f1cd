package com.callevik.vkmessenger.ui;

import android.app.Activity;
import android.app.Fragment;

/**
 * attached is true from onAttach to onDetach; handlers check it before touching the views.
 */
public class BaseFragment extends Fragment {
	public boolean attached = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attached = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		attached = false;
	}
}
