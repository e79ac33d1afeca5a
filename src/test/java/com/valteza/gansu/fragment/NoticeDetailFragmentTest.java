/*
 * Drives the notice detail screen through ContainerActivity against the server that StandIn.start
 * returns. That server is logged into before each test and stopped after it. open builds the
 * launch intent from the fragment's class name and NoticeDetailFragment.getBundle. The shown
 * helpers search the window's view tree for a visible TextView with the given text, as a condition
 * handed to until. One test opens two notices one after the other and checks their text, author,
 * time and body, and that the body's link leads to an in-app web page; the other covers an unknown
 * id and a stopped server.
 */
package com.valteza.gansu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valteza.gansu.R;
import com.valteza.gansu.StandIn;
import com.valteza.gansu.activity.ContainerActivity;
import com.valteza.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.valteza.gansu.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeDetailFragmentTest {
    StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StandIn.start();
        StandIn.logIn("zhangsan", "123456");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the intent that ContainerActivity reads: the fragment's class name goes under
     * "className" and its arguments under "bundleExtra1". setup() takes the activity through
     * create, start and resume before it is returned.
     */
    Activity open(int messageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        intent.putExtra("className", NoticeDetailFragment.class.getName());
        intent.putExtra("bundleExtra1", NoticeDetailFragment.getBundle(messageId));
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    /** a TextView showing the text is on screen */
    static Callable<Boolean> shown(final Activity activity, final String text) {
        return () -> shown(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search. A match needs a TextView that isShown, meaning it and every ancestor are
     * visible, and whose text is exactly equal. A ViewGroup returns true at its first matching
     * child, and any other view gives false.
     */
    static boolean shown(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachNoticeShowsItsOwnTextAndItsLinkOpensInTheApp() throws Exception {
        // Notice 2 is opened before notice 1, so each activity must show the notice it was given
        // rather than the one loaded before it.
        Activity second = open(2);
        until("notice 2", shown(second, "寒假放假通知"));
        assertEquals("校办", ((TextView) second.findViewById(R.id.tv_author)).getText().toString());

        Activity first = open(1);
        until("notice 1", shown(first, "期末考试安排"));
        assertEquals("2026-12-01 09:00", ((TextView) first.findViewById(R.id.tv_time)).getText().toString());
        WebView content = (WebView) first.findViewById(R.id.wv_content);
        // The body reaches the WebView through loadDataWithBaseURL, so the shadow's record of the
        // last such call holds the HTML that is searched here.
        String body = shadowOf(content).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("期末考试于一月十日开始"));

        String link = "http://localhost:8089/files/exam.html";
        assertTrue(body.contains(link));
        // Plays a tap on the link through the WebViewClient. It must start a ContainerActivity
        // whose "title" extra is the notice_detail string, and that page's WebView, the first
        // child of R.id.container, must load the same URL.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, link);
        Intent web = shadowOf(first).getNextStartedActivity();
        assertEquals(first.getString(R.string.notice_detail), web.getStringExtra("title"));
        Activity page = Robolectric.buildActivity(ContainerActivity.class, web).setup().get();
        WebView pageView = (WebView) ((ViewGroup) page.findViewById(R.id.container)).getChildAt(0);
        assertEquals(link, shadowOf(pageView).getLastLoadedUrl());
    }

    @Test
    public void unknownNoticeAndUnreachableServer() throws Exception {
        Activity unknown = open(99);
        until("the empty state", shown(unknown, "网络错误，点击重试"));
        // An unknown id gives the retry empty-state text with no toast. A stopped server, below,
        // must give both the networkErr toast and that same text.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Stopping the server mid-test turns notice 1, which loads in the other test, into a
        // connection failure.
        server.stop();
        final Activity offline = open(1);
        until("the network error", () -> offline.getString(R.string.networkErr).equals(ShadowToast.getTextOfLatestToast()) && shown(offline, "网络错误，点击重试").call());
    }
}
