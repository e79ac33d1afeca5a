/*
 * Checks MyDialog shown in a bare FragmentActivity. With a title and content plus positive and
 * negative buttons, the content is rendered as HTML and the clicked button's listener runs and
 * removes the dialog. With only content and a neutral button, the title and button row are hidden
 * and the content is shown verbatim. One Clicks object records which callbacks ran.
 */
package com.valteza.gansu.activity;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.valteza.gansu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyDialogTest {
    /**
     * Each callback appends its name, so a single call gives exactly "negative" or "neutral",
     * while a missed or repeated call fails the equality.
     */
    static class Clicks implements MyDialog.OnClickPositiveListener, MyDialog.OnClickNegativeListener,
            MyDialog.OnClickNeutralListener {
        String clicked = "";

        public void onClickPositive() {
            clicked += "positive";
        }

        public void onClickNegative() {
            clicked += "negative";
        }

        public void onClickNeutral() {
            clicked += "neutral";
        }
    }

    final Clicks clicks = new Clicks();

    /**
     * Positive and negative are set on every dialog, including the neutral one, so the neutral
     * test proves that neutral mode hides them even when set. Idling runs the fragment transaction
     * so the dialog shows and its view exists.
     */
    private View show(MyDialog dialog) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dialog.setPositive("确定", clicks).setNegative("取消", clicks)
                .show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        return dialog.getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pairModeShowsHtmlAndRunsTheClickedListener() {
        // The expected content is the text with its bold tags removed.
        MyDialog dialog = new MyDialog().setTitle("提示").setContent("<b>确定</b>删除？");
        View view = show(dialog);
        assertEquals("提示", text(view, R.id.dialog_title));
        assertEquals("确定删除？", text(view, R.id.dialog_content));
        assertEquals(View.VISIBLE, view.findViewById(R.id.llty_dialog_title).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dialog_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.dialog_neutral).getVisibility());
        assertEquals("取消", text(view, R.id.dialog_negative));

        view.findViewById(R.id.dialog_negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("negative", clicks.clicked);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void neutralModeShowsPlainTextAndOnlyTheNeutralButton() {
        // '<' and '>' that form no tag are expected to be shown unchanged.
        MyDialog dialog = new MyDialog().setContent("a<b 且 b>c").setNeutral("知道了", clicks);
        View view = show(dialog);
        assertEquals(View.GONE, view.findViewById(R.id.llty_dialog_title).getVisibility());
        assertEquals("a<b 且 b>c", text(view, R.id.dialog_content));
        assertEquals(View.GONE, view.findViewById(R.id.dialog_button).getVisibility());
        assertEquals("知道了", text(view, R.id.dialog_neutral));

        // The hidden positive button is clicked first, and only "neutral" is expected, so that
        // click must not reach its listener in this mode.
        view.findViewById(R.id.dialog_positive).performClick();
        view.findViewById(R.id.dialog_neutral).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("neutral", clicks.clicked);
        assertFalse(dialog.isAdded());
    }
}
