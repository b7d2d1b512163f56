package com.solretia.mobi2gostorefrontapp.fragment;

import android.app.Fragment;

/**
 * Base fragment for screens that can refresh their content through reload.
 */
public class TSFragment extends Fragment {
	
	/**
	 * Does nothing here; subclasses override it to reload their content.
	 */
	protected void reload(){
		// do nothing in the base class
	}
}
