/*
 * Shows one notice in detail: its title, time, author and HTML body loaded from the server by
 * message id. The fetch can't start until the local current-user query has emitted a user, so each
 * emission reruns refresh. The field createView records whether views are bound, and updateView
 * uses it to decide whether results can be shown. Links tapped inside the body open in a separate
 * web screen rather than in this WebView.
 */
package com.valteza.gansu.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.sqlbrite.BriteDatabase;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.gansu.R;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.gansu.api.ClientApiProvider;
import com.valteza.gansu.api.GlobalSession;
import com.valteza.gansu.bean.NoticeDetailResult;
import com.valteza.gansu.db.MySQLiteManager;
import com.valteza.gansu.db.User;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NoticeDetailFragment extends ProgressFragment {

    @BindView(R.id.tv_title)
    TextView tv_title;
    @BindView(R.id.tv_time)
    TextView tv_time;
    @BindView(R.id.wv_content)
    WebView wv_content;
    @BindView(R.id.tv_author)
    TextView tv_author;
    private View mContentView;
    private NoticeDetailResult mResult;
    private int messageId;
    /**
     * True only between onActivityCreated and onDestroyView; while it is false, updateView does
     * nothing, so a result that arrives then is not shown.
     */
    private boolean createView = false;
    static final String MESSAGE_ID = "messageId";
    /**
     * Builds the argument bundle that onCreate reads back; getBundle(42) makes this fragment
     * request notice 42.
     */
    public static Bundle getBundle(int messageId) {
        Bundle bundle = new Bundle();
        bundle.putInt(MESSAGE_ID, messageId);
        return bundle;
    }

    //users
    private User mUser;
    private Subscription QueryCurrentUserSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a null arguments bundle gives -1; a bundle that lacks the key yields 0 from getInt,
        // and 0 is requested as a real id.
        messageId = getArguments() == null ? -1 : getArguments().getInt(MESSAGE_ID);
        BriteDatabase db = MySQLiteManager.getInstance().getBriteDatabase();
        // Each emission stores the user and reruns refresh, so the notice is first requested once
        // a user is known and again on every later emission.
        QueryCurrentUserSubscription = User.createQueryCurrentUser(db).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mUser = user;
                        refresh();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_noticedetail, container, false);
        ButterKnife.bind(this, mContentView);
        WebSettings settings = wv_content.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        wv_content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from following the link itself; every link is
                // handed to jumpWebPager instead.
                jumpWebPager(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after each page load, because the image rule has to act on the elements the
                // new HTML just created.
                imgReset();
            }
        });
        // The inflated layout is not returned here; the superclass's view is, and mContentView is
        // passed to setContentView later in onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 防止图片在webview中显示过大
     */
    private void imgReset() {
        // Runs inline JavaScript in the page that sets each img to at most the page width with
        // proportional height; it depends on the JavaScript setting enabled in onCreateView.
        wv_content.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "var img = objs[i];   " +
                "    img.style.maxWidth = '100%'; img.style.height = 'auto';  " +
                "}" +
                "})()");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentView);
        createView = true;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Before a fetch, bound views with no valid result are switched to the empty state.
        if (createView && !hasData()) {
            setContentEmpty(true);
            setContentShown(false);
        }
        // Without a message id there is nothing to fetch, so updateView shows the empty and
        // network-error state straight away.
        if (messageId < 0) {
            updateView();
            return;
        }
        // The request needs the user id; the user query calls refresh again once it emits.
        if (mUser == null) {
            return;
        }
        // Runs on the io thread and delivers on the main thread; onNext only stores the result,
        // and the screen is updated once, on completion or on error.
        ClientApiProvider.getInstance()
                .getClientApi()
                .getNoticeById((int) mUser.userId(), GlobalSession.getSessionId(), messageId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<NoticeDetailResult>() {
                    @Override
                    public void onCompleted() {
                        updateView();
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateView();
                        Toast.makeText(getActivity(), getString(R.string.networkErr), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(NoticeDetailResult result) {
                        mResult = result;
                    }
                });
    }

    private void updateView() {
        if (!createView) {
            return;
        }
        if (hasData()) {
            tv_title.setText(mResult.title);
            tv_time.setText(mResult.createTime);
            tv_author.setText(mResult.author);
            // The body is loaded as a string with a null base URL, so there is no page address for
            // relative links or images to resolve against.
            wv_content.loadDataWithBaseURL(null, mResult.body, "text/html", "UTF-8", null);
            setContentEmpty(false);
            setContentShown(true);
        } else {
            // Reached when no result was stored or its resultCode is not 0, for example a result
            // carrying resultCode 1.
            setContentEmpty(true);
            setNetworkError(true);
        }
    }

    private boolean hasData() {
        return !(mResult == null || mResult.resultCode != 0);
    }

    private void jumpWebPager(String url) {
        // ContainerActivity receives the NoticeWebFragment class name, a title, and the tapped URL
        // inside the bundle under bundleExtra1.
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra("className", NoticeWebFragment.class.getName());
        intent.putExtra("title", getString(R.string.notice_detail));
        Bundle mBundle = new Bundle();
        mBundle.putString(NoticeWebFragment.WEBURL, url);
        intent.putExtra("bundleExtra1", mBundle);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Cleared first so that network callbacks still pending stop touching views that are being
        // torn down.
        createView = false;
        if (QueryCurrentUserSubscription != null && !QueryCurrentUserSubscription.isUnsubscribed()) {
            QueryCurrentUserSubscription.unsubscribe();
        }
        super.onDestroyView();
    }
}
