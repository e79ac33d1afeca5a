/*
 * Adapts the pull-to-refresh base to a StickyListHeadersListView, which it creates as the
 * refreshable view. It tells the base when the list is at its top or bottom, so that a pull may
 * start there. A list with no adapter or an empty adapter counts as ready at both ends.
 */
package com.valteza.comm.test.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PullToRefreshStickyListHeadersListView extends
        PullToRefreshBase<StickyListHeadersListView> {

    public PullToRefreshStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshStickyListHeadersListView(Context context, Mode mode,
            AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    public PullToRefreshStickyListHeadersListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshStickyListHeadersListView(Context context) {
        super(context);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
        StickyListHeadersListView lv;
        lv = new StickyListHeadersListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected boolean isReadyForPullEnd() {

        Adapter adapter = getRefreshableView().getAdapter();

        if (null == adapter || adapter.isEmpty()) {
            return true;
        }

        int lastItemPosition = getRefreshableView().getCount() - 1;
        int lastVisiblePosition = getRefreshableView().getLastVisiblePosition();

        // Allows the last item or the one before it: with 10 items, a last visible position of 8
        // or 9 passes. That child's bottom edge must then be no lower than the list's bottom.
        if (lastVisiblePosition >= lastItemPosition - 1) {
            // getListChildAt takes an index among the visible children, so the adapter position is
            // converted by subtracting the first visible position.
            final int childIndex = lastVisiblePosition - getRefreshableView().getFirstVisiblePosition();
            final View lastVisibleChild = getRefreshableView().getListChildAt(childIndex);
            if (lastVisibleChild != null) {
                return lastVisibleChild.getBottom() <= getRefreshableView().getBottom();
            }
        }

        return false;
    }

    @Override
    protected boolean isReadyForPullStart() {
        Adapter adapter = getRefreshableView().getAdapter();

        if (null == adapter || adapter.isEmpty()) {
            return true;
        }

        // Mirrors the end check: the first visible position must be 0 or 1, and the first visible
        // child's top must not be above the list's top.
        if (getRefreshableView().getFirstVisiblePosition() <= 1) {
            View firstVisibleChild = getRefreshableView().getListChildAt(0);
            if (firstVisibleChild != null) {
                return firstVisibleChild.getTop() >= getRefreshableView().getTop();
            }
        }

        return false;
    }
}
