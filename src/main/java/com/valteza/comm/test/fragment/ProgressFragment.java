package com.valteza.comm.test.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A fragment whose content waits behind a progress state. Its frame also holds an empty state and
 * a network-error state; a click on the latter calls refresh.
 */
public class ProgressFragment extends Fragment {
    private View progressView;
    private FrameLayout contentContainer;
    private View emptyView;
    private View networkErrorView;
    private boolean contentShown;
    private boolean contentEmpty;
    private boolean networkError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        progressView = new ProgressBar(getActivity());
        contentContainer = new FrameLayout(getActivity());
        emptyView = message("暂无数据");
        networkErrorView = message("网络错误，点击重试");
        networkErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        frame.addView(contentContainer);
        frame.addView(emptyView);
        frame.addView(networkErrorView);
        frame.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        updateStates();
        return frame;
    }

    private TextView message(String text) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    public void setContentView(View view) {
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    /** false shows the progress state */
    public void setContentShown(boolean shown) {
        contentShown = shown;
        updateStates();
    }

    /** while empty, the empty state shows in place of the content */
    public void setContentEmpty(boolean empty) {
        contentEmpty = empty;
        updateStates();
    }

    /** the network-error state shows over the others until refresh */
    public void setNetworkError(boolean error) {
        networkError = error;
        updateStates();
    }

    /**
     * Loads the content again; subclasses override it and call through, which clears the
     * network-error state.
     */
    public void refresh() {
        setNetworkError(false);
    }

    private void updateStates() {
        if (progressView == null) {
            return;
        }
        boolean showError = networkError;
        boolean showProgress = !showError && !contentShown;
        boolean showEmpty = !showError && !showProgress && contentEmpty;
        progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        networkErrorView.setVisibility(showError ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        contentContainer.setVisibility(!showError && !showProgress && !showEmpty ? View.VISIBLE : View.GONE);
    }
}
