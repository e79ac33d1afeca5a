/*
 * Activity that places the content inside a FrameLayout with fitsSystemWindows enabled on API 14
 * and later, and forwards its lifecycle to a ProxyActivity. On creation, start and resume the
 * superclass runs before the proxy; on pause, stop, destroy and activity result the proxy runs
 * first. Resources and system services are requested from the proxy first, and the framework
 * supplies them only when the proxy returns null. setTitle fetches the "titlebar_service" object
 * through that lookup.
 */
package com.valteza.comm.test.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valteza.comm.test.activity.i.TitleBar;

/** activity添加了标题 */
public class BaseActivity extends Activity {
	FrameLayout frameLayout;
	ProxyActivity proxyActivity;

	public BaseActivity() {
		// The proxy exists from construction, so getResources and getSystemService go through it
		// even before onCreate.
		proxyActivity = new ProxyActivity(this);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		proxyActivity.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			 
			// The wrapper is passed straight to super.setContentView, since the overrides below
			// would try to put it inside itself.
			frameLayout = new FrameLayout(this);
			frameLayout.setFitsSystemWindows(true);
			super.setContentView(frameLayout);
		}

	}

	@Override
	public void setContentView(int layoutResID) {
		// frameLayout is null before onCreate and below API 14, in which case the plain framework
		// behaviour is used.
		if (frameLayout != null) {
			// Clearing first keeps exactly one content tree in the wrapper when setContentView is
			// called again.
			frameLayout.removeAllViews();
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
		// The cast relies on the proxy or the framework supplying a TitleBar for this name.
		TitleBar titleBar = (TitleBar) getSystemService("titlebar_service");

		titleBar.setTitle(title);
	}

	@Override
	public Resources getResources() {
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
