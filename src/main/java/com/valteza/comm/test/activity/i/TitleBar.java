/*
 * Title-bar contract for an activity: the TitleBar side collects the title and the menu views, and
 * a TitleBarView in the layout displays them, taking each menu as one whole list.
 */
package com.valteza.comm.test.activity.i;

import android.view.View;

import java.util.List;

public interface TitleBar {
    void setTitle(CharSequence title);

    void setTitleBarView(TitleBarView<?> titleBarView);

    TitleBarView<?> getTitleBarView();

    void addLeftMenu(View view);

    void removeLeftMenu(View view);

    void addRightMenu(View view);

    void removeRightMenu(View view);

    void addTitleMenu(View view);

    void removeTitleMenu(View view);

    /**
     * A view in the activity's layout that shows the title and the menus.
     */
    interface TitleBarView<T> {
        void setTitle(CharSequence title);

        /**
         * In SimpleTitleBarView each init call replaces that menu's views with the given list.
         */
        void initLeftMenu(List<View> views);

        void initRightMenu(List<View> views);

        void initTitleMenu(List<View> views);
    }
}
