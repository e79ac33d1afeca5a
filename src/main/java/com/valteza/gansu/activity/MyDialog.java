/*
 * Builds a custom dialog from R.layout.layout_my_dialog whose title, body text and up to three
 * buttons come from values stored by chained setters. The setters only save fields, so they must
 * be called before the dialog's view is created, because onCreateView reads them to fill the
 * layout and decide which buttons appear. A click on any wired button calls its listener, if one
 * was given, and then dismisses the dialog.
 */
package com.valteza.gansu.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valteza.comm.util.StringUtils;
import com.valteza.gansu.R;

public class MyDialog extends DialogFragment implements View.OnClickListener {
    private TextView mTitle;
    private TextView mContent;
    private Button mPositive;
    private Button mNegative;
    private Button mNeutral;

    /**
     * 标题文本
     */
    private String mTitleString;
    /**
     * 内容文本
     */
    private String mContentString;
    /**
     * 积极按钮文本 和 积极按钮事件
     */
    private String mPositiveString;
    private OnClickPositiveListener mPositiveListener;
    /**
     * 消极按钮文本 和 消极按钮事件
     */
    private String mNegativeString;
    private OnClickNegativeListener mNegativeListener;
    /**
     * 中立按钮文本 和 中立按钮事件
     */
    private String mNeutralString;
    private OnClickNeutralListener mNeutralListener;

    private View mContentView;

    /**
     * Each setter returns this so calls can be chained; none of them touches the views.
     */
    public MyDialog setTitle(String title) {
        mTitleString = title;
        return this;
    }

    public MyDialog setContent(String content) {
        mContentString = content;
        return this;
    }

    public MyDialog setPositive(String positive, OnClickPositiveListener listener) {
        mPositiveListener = listener;
        mPositiveString = positive;
        return this;
    }

    public MyDialog setNegative(String negative, OnClickNegativeListener listener) {
        mNegativeString = negative;
        mNegativeListener = listener;
        return this;
    }

    public MyDialog setNeutral(String neutral, OnClickNeutralListener listener) {
        mNeutralString = neutral;
        mNeutralListener = listener;
        return this;
    }

    /**
     * Delegates to DialogFragment.setCancelable, which decides whether back presses and cancel
     * events can close the dialog.
     */
    public MyDialog setCancelEnable(boolean isCancelable) {
        this.setCancelable(isCancelable);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the window's own title bar and makes its background transparent, so only the
        // inflated layout is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 填充Dialog的内容View
        mContentView = inflater.inflate(R.layout.layout_my_dialog, container, false);

        mTitle = (TextView) mContentView.findViewById(R.id.dialog_title);
        mContent = (TextView) mContentView.findViewById(R.id.dialog_content);
        mPositive = (Button) mContentView.findViewById(R.id.dialog_positive);
        mNegative = (Button) mContentView.findViewById(R.id.dialog_negative);
        mNeutral = (Button) mContentView.findViewById(R.id.dialog_neutral);

        // 设置标题
        mTitle.setText(mTitleString == null ? "" : mTitleString);
        // 设置内容
        if (StringUtils.isEmpty(mContentString)) {
            mContent.setText("未知");
        } else {
            // Text containing a closing or self-closing tag, such as "<b>Note</b>" or "a<br/>b",
            // is parsed as HTML; any other text is shown as it is.
            if (mContentString.indexOf("</") > -1 || mContentString.indexOf("/>") > -1) {
                mContent.setText(Html.fromHtml(mContentString));
            } else {
                mContent.setText(mContentString);
            }
        }
        // 设置多个按钮中的文本
        mPositive.setText(mPositiveString);
        mNegative.setText(mNegativeString);
        mNeutral.setText(mNeutralString);
        // 先进行好UI处理
        mContentView.findViewById(R.id.llty_dialog_title).setVisibility(StringUtils.isEmpty(mTitleString) ? View.GONE : View.VISIBLE);
        mContentView.findViewById(R.id.llty_dialog_content).setVisibility(StringUtils.isEmpty(mContentString) ? View.GONE : View.VISIBLE);
        // The neutral button and the positive/negative pair are exclusive: with neutral text, only
        // the neutral button is shown and wired; otherwise the dialog_button group is shown and
        // the pair is wired, and the hidden neutral button gets no listener.
        if (StringUtils.isEmpty(mNeutralString)) {// 没有中立文本时
            mNeutral.setVisibility(View.GONE);
            mContentView.findViewById(R.id.dialog_button).setVisibility(View.VISIBLE);
            // 设置按钮点击监听事件
            mPositive.setOnClickListener(this);
            mNegative.setOnClickListener(this);
        } else {// 有中立文本时
            mNeutral.setVisibility(View.VISIBLE);
            mContentView.findViewById(R.id.dialog_button).setVisibility(View.GONE);
            // 设置按钮点击监听事件
            mNeutral.setOnClickListener(this);
        }

        return mContentView;
    }

    /**
     * 处理按钮被点击时的事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Listeners are optional; the dialog is dismissed after the click either way.
        switch (v.getId()) {
            case R.id.dialog_positive:
                if (mPositiveListener != null) mPositiveListener.onClickPositive();
                dismiss();
                break;
            case R.id.dialog_negative:
                if (mNegativeListener != null) mNegativeListener.onClickNegative();
                dismiss();
                break;
            case R.id.dialog_neutral:
                if (mNeutralListener != null) mNeutralListener.onClickNeutral();
                dismiss();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 设置积极按钮的监听接口
     */
    public interface OnClickPositiveListener {
        void onClickPositive();
    }

    /**
     * 设置消极按钮的监听接口
     */
    public interface OnClickNegativeListener {
        void onClickNegative();
    }

    /**
     * 设置中立按钮的监听接口
     */
    public interface OnClickNeutralListener {
        void onClickNeutral();
    }

}
