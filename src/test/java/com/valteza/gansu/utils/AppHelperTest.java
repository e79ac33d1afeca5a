/*
 * Checks three AppHelper utilities under Robolectric: the empty-data view with its default and
 * given icon and text, date and file-size formatting, and a progress dialog whose cancelable
 * setting survives show().
 */
package com.valteza.gansu.utils;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteza.gansu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    @Test
    public void nullDataViewShowsTheGivenIconAndText() {
        Application app = RuntimeEnvironment.getApplication();
        View plain = AppHelper.getNullDataView(app);
        assertEquals("暂无数据", ((TextView) plain.findViewById(R.id.tv_content)).getText().toString());

        View view = AppHelper.getNullDataView(app, R.mipmap.mine_face, "没有下载记录");
        assertEquals("没有下载记录", ((TextView) view.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(R.mipmap.mine_face,
                shadowOf(((ImageView) view.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void datesAndSizesAreFormatted() {
        // GregorianCalendar months start at 0, so month 2 is March. The expected string writes it
        // as 03 and puts two spaces before the time.
        long time = new GregorianCalendar(2018, 2, 5, 9, 7).getTimeInMillis();
        assertEquals("2018.03.05  09:07", AppHelper.dateFormat(time));
        // Sizes step by 1024. 1023 stays in bytes, 1536/1024 gives 1.5KB, 1048576 is exactly 1MB
        // with no decimals, and 5/2 of 1024³ shows as 2.5G with no B.
        assertEquals("1023B", AppHelper.formatFileSize(1023));
        assertEquals("1.5KB", AppHelper.formatFileSize(1536));
        assertEquals("1MB", AppHelper.formatFileSize(1048576));
        assertEquals("2.5G", AppHelper.formatFileSize(1024L * 1024 * 1024 * 5 / 2));
    }

    @Test
    public void progressDialogKeepsItsCancelableOnShow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog dialog = AppHelper.getProgressDialog(activity, false);
        dialog.show();
        assertTrue(dialog.isShowing());
        // The shadow reads the flag after show(), so a dialog made with false must still not be
        // cancelable.
        assertFalse(shadowOf(dialog).isCancelable());
    }
}
