package com.valteza.comm.test;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valteza.comm.skin.imp.SimpleSkinManager;

/**
 * Sets up what the library needs before any screen: the image loader and the skin manager.
 */
public class BaseCommInit {
	public void init(Context context) {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		new SimpleSkinManager(context);
	}
}
