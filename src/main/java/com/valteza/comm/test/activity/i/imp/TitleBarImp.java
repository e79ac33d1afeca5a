/*
 * Keeps a title and three lists of menu views (left, right, title) for an activity and pushes them
 * onto the first TitleBarView found among the activity's views. The view is looked up by the
 * constructor and looked up again by setTitle or getTitleBarView while none has been found. Title
 * and menus set before a view exists are kept and applied when setTitleBarView runs. Each add or
 * remove sends the whole changed list to the view again, and only when the list really changed.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.view.View;

import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TitleBarImp implements TitleBar{
	List<View> leftViews = new ArrayList<View>();
	List<View> rightViews = new ArrayList<View>();
	List<View> titleViews = new ArrayList<View>();
	/**
	 * Null until init finds a view or setTitleBarView is called; every method checks for null
	 * before using it.
	 */
	TitleBarView<?> titleBarView;
	CharSequence title;
	Activity activity;

	public TitleBarImp(Activity activity) {
		this.activity = activity;
		init();
	}

	public void init(){
		// The filter keeps only TitleBarView instances; when several match the first one returned
		// is used, and when none match the field is left unchanged.
		List<View> allchildren = ViewUtils.getAllChildViews(activity, new ViewUtils.Filter() {
			@Override
			public boolean accept(View v) {
				if(v instanceof TitleBarView){
					return true;
				}
				return false;
			}
		});
		if(allchildren.size() > 0){
			setTitleBarView((TitleBarView)allchildren.get(0));
		}
	}
	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		if(titleBarView != null){
			titleBarView.setTitle(title);
		}else{
			// The title is stored before init searches again, so if init now finds a view,
			// setTitleBarView applies this title without a second call.
			init();
		}
	}

	@Override
	public void setTitleBarView(TitleBarView<?> titleBarView) {
		this.titleBarView = titleBarView;
		// The title is pushed only if one was set earlier, but all three menu lists are always
		// pushed, even when empty.
		if(title != null)titleBarView.setTitle(title);
		titleBarView.initLeftMenu(leftViews);
		titleBarView.initRightMenu(rightViews);
		titleBarView.initTitleMenu(titleViews);
	}

	@Override
	public TitleBarView<?> getTitleBarView() {
		if(titleBarView == null)init();
		return titleBarView;
	}

	@Override
	public void addLeftMenu(View view) {
		// Duplicates are rejected, so adding a view that is already listed neither adds it twice
		// nor rebuilds the menu.
		boolean exist = leftViews.contains(view);
		if(!exist)leftViews.add(view);
		if(!exist && titleBarView != null)titleBarView.initLeftMenu(leftViews);
	}

	@Override
	public void removeLeftMenu(View view) {
		// remove returns false when the view was not listed, which skips the rebuild.
		if(leftViews.remove(view)){
			if(titleBarView != null)titleBarView.initLeftMenu(leftViews);
		}
	}

	@Override
	public void addRightMenu(View view) {
		boolean exist = rightViews.contains(view);
		if(!exist)rightViews.add(view);
		if(!exist && titleBarView != null)titleBarView.initRightMenu(rightViews);
	}

	@Override
	public void removeRightMenu(View view) {
		if(rightViews.remove(view)){
			if(titleBarView != null)titleBarView.initRightMenu(rightViews);
		}
	}

	@Override
	public void addTitleMenu(View view) {
		boolean exist = titleViews.contains(view);
		if(!exist)titleViews.add(view);
		if(!exist && titleBarView != null)titleBarView.initTitleMenu(titleViews);
	}

	@Override
	public void removeTitleMenu(View view) {
		if(titleViews.remove(view)){
			if(titleBarView != null)titleBarView.initTitleMenu(titleViews);
		}
	}

}
