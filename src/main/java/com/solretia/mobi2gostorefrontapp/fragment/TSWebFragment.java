/*
 * Contract for fragments that build their content into a given root view.
 */
package com.solretia.mobi2gostorefrontapp.fragment;

import android.view.View;

public interface TSWebFragment {

	public View getView();

	public void setUpView(View rootView);

}
