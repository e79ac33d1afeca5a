/*
 * FragmentActivity that wraps its content in a FrameLayout with fitsSystemWindows enabled on API
 * 14 and later, and passes lifecycle callbacks to a ProxyActivity in the same order as
 * BaseActivity. The superclass goes first on create, start and resume, and the proxy goes first on
 * pause, stop, destroy and activity results. getResources and getSystemService try the proxy first
 * and fall back to the framework on null. setTitle also pushes the title to the TitleBar obtained
 * as "titlebar_service".
 */
package com.valteza.comm.test.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valteza.comm.test.activity.i.TitleBar;

public class BaseFragmentActivity extends FragmentActivity {
	FrameLayout frameLayout;
	ProxyActivity proxyActivity;

	public BaseFragmentActivity() {
		// Creating the proxy in the constructor means lookups made before onCreate already reach
		// it.
		proxyActivity = new ProxyActivity(this);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		proxyActivity.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			frameLayout = new FrameLayout(this);
			frameLayout.setFitsSystemWindows(true);
			// The superclass setter is called directly so the wrapper becomes the window content
			// instead of being added to itself.
			super.setContentView(frameLayout);
		}

	}

	@Override
	public void setContentView(int layoutResID) {
		// Until onCreate builds the wrapper, or on devices below API 14, content is set the
		// standard way.
		if (frameLayout != null) {
			frameLayout.removeAllViews();
			// Inflating with attachToRoot true adds the layout's root to the wrapper after the old
			// views have been cleared.
			getLayoutInflater().inflate(layoutResID, frameLayout, true);
		} else {
			super.setContentView(layoutResID);
		}
	}

	@Override
	public void setContentView(View view) {
		if (frameLayout != null) {
			frameLayout.removeAllViews();
			frameLayout.addView(view);
		} else {
			super.setContentView(view);
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (frameLayout != null) {
			frameLayout.removeAllViews();
			frameLayout.addView(view, params);
		} else {
			super.setContentView(view, params);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		proxyActivity.onAttachedToWindow();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TitleBar titleBar = (TitleBar) getSystemService("titlebar_service");

		titleBar.setTitle(title);
	}

	@Override
	public Resources getResources() {
		// A null from the proxy means it has no resources of its own, so the activity's usual
		// resources are used.
		Resources resources = this.proxyActivity.getResources();
		if (resources == null) {
			resources = super.getResources();
		}
		return resources;
	}

	@Override
	public Object getSystemService(String name) {
		Object obj = this.proxyActivity.getSystemService(name);
		if (obj == null) {
			obj = super.getSystemService(name);
		}
		return obj;
	}

	@Override
	protected void onStart() {
		super.onStart();
		proxyActivity.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		proxyActivity.onResume();
	}

	@Override
	protected void onPause() {
		proxyActivity.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		proxyActivity.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		proxyActivity.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		proxyActivity.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}



}
