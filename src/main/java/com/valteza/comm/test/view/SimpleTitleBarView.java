/*
 * A horizontal bar of three LinearLayouts: the left menus, a middle group holding the title
 * TextView followed by the title menus, and the right menus. Each init call clears its group and
 * moves the given views into it, first detaching them from any current parent.
 */
package com.valteza.comm.test.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteza.comm.test.activity.i.TitleBar;

import java.util.List;

/**
 * A title bar for layouts: left menus, the title with its menus, then right menus. The activity's
 * titlebar_service finds it in the view tree and drives it.
 */
public class SimpleTitleBarView extends LinearLayout implements TitleBar.TitleBarView<SimpleTitleBarView> {
    private final LinearLayout leftMenu;
    private final LinearLayout titleMenu;
    private final LinearLayout rightMenu;
    private final TextView titleView;

    public SimpleTitleBarView(Context context) {
        this(context, null);
    }

    /**
     * The one-argument constructor passes null attrs here, so bars built in code and bars inflated
     * from a layout are set up the same way.
     */
    public SimpleTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xB8));
        leftMenu = new LinearLayout(context);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleMenu = new LinearLayout(context);
        titleMenu.setGravity(Gravity.CENTER);
        titleMenu.addView(titleView);
        rightMenu = new LinearLayout(context);
        addView(leftMenu);
        // Zero width with weight 1 lets the title group take all the space the two side menus
        // leave, which keeps those menus at the edges.
        addView(titleMenu, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        addView(rightMenu);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void initLeftMenu(List<View> views) {
        fill(leftMenu, views);
    }

    @Override
    public void initRightMenu(List<View> views) {
        fill(rightMenu, views);
    }

    @Override
    public void initTitleMenu(List<View> views) {
        // removeAllViews also drops titleView, so it is put back first and stays ahead of the menu
        // views.
        titleMenu.removeAllViews();
        titleMenu.addView(titleView);
        for (View view : views) {
            detach(view);
            titleMenu.addView(view);
        }
    }

    /**
     * Replaces rather than appends: an empty list leaves the menu empty.
     */
    private void fill(LinearLayout menu, List<View> views) {
        menu.removeAllViews();
        for (View view : views) {
            detach(view);
            menu.addView(view);
        }
    }

    /**
     * addView throws IllegalStateException for a view that already has a parent, so a view moved
     * from another menu or layout is removed from there first.
     */
    private void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
