package com.valteza.comm.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

	public interface Filter {
		boolean accept(View view);
	}

	/**
	 * Walks the activity's whole view tree, depth first, and returns the views the filter accepts.
	 */
	public static List<View> getAllChildViews(Activity activity, Filter filter) {
		List<View> views = new ArrayList<View>();
		// peekDecorView: before the window has a decor there are no views, and none is forced into being
		View decor = activity.getWindow() == null ? null : activity.getWindow().peekDecorView();
		if (decor != null) {
			addChildViews(decor, filter, views);
		}
		return views;
	}

	private static void addChildViews(View view, Filter filter, List<View> views) {
		if (filter.accept(view)) {
			views.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				addChildViews(group.getChildAt(i), filter, views);
			}
		}
	}
}
