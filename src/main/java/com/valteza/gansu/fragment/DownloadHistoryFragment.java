/*
 * Shows the download tasks that SyncTaskHelper reports, keeping only those whose className is
 * EncryptionDownloadParamBean or ResourceDownloadParamBean, with one text row each for name,
 * progress and state. A ContentObserver registered with the helper rebuilds the list on every
 * change. downloads and the adapter rows are filled in the same pass, so a tapped position indexes
 * both. Tapping a finished row starts DecryptActivity with the task's file, an output file in the
 * cache directory, VideoPlayActivity as the next screen and a bundle for it.
 */
package com.valteza.gansu.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.gansu.ParamBean.EncryptionDownloadParamBean;
import com.valteza.gansu.ParamBean.ResourceDownloadParamBean;
import com.valteza.gansu.activity.DecryptActivity;
import com.valteza.gansu.activity.VideoPlayActivity;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's resource downloads, from the task records, with name, progress and state. A finished
 * one opens through DecryptActivity in VideoPlayActivity.
 */
public class DownloadHistoryFragment extends Fragment {
    SyncTaskHelper syncTaskHelper;
    List<SyncTaskInfo> downloads = new ArrayList<SyncTaskInfo>();
    ArrayAdapter<String> adapter;
    /**
     * new Handler() binds to the Looper of the thread that builds the fragment, and onChange runs
     * there.
     */
    ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(downloads.get(position));
            }
        });
        // The activity must hand out a SyncTaskHelper under this name, or the cast or the next
        // call fails.
        syncTaskHelper = (SyncTaskHelper) getActivity().getSystemService("synctask_service");
        // Paired with the unregister in onDestroyView, so the observer lives exactly as long as
        // the view.
        syncTaskHelper.registerDownloadObserver(observer);
        refresh();
        return listView;
    }

    void refresh() {
        // Emptied first so that positions in downloads and in the new rows stay equal.
        downloads.clear();
        List<String> rows = new ArrayList<String>();
        for (SyncTaskInfo info : syncTaskHelper.getAllSyncTaskInfo()) {
            if (EncryptionDownloadParamBean.class.getName().equals(info.className)
                    || ResourceDownloadParamBean.class.getName().equals(info.className)) {
                downloads.add(info);
                // A task named Lesson1 at 42% in state START shows as "Lesson1  42%  下载中".
                rows.add(info.name + "  " + info.progress + "%  " + stateName(info));
            }
        }
        adapter.clear();
        adapter.addAll(rows);
    }

    private String stateName(SyncTaskInfo info) {
        // Progress decides first: a task at 100% reads as finished whatever its state, and any
        // state other than START or ERROR reads as paused.
        if (info.progress >= 100) {
            return "已完成";
        } else if (info.state == SyncTask.State.START.getValue()) {
            return "下载中";
        } else if (info.state == SyncTask.State.ERROR.getValue()) {
            return "下载出错";
        }
        return "已暂停";
    }

    private void open(SyncTaskInfo info) {
        if (info.progress < 100) {
            return;
        }
        // Every finished row, of either class, is parsed this way to get the path handed to
        // DecryptActivity.
        EncryptionDownloadParamBean paramBean = new EncryptionDownloadParamBean();
        paramBean.parse(info.param);
        Bundle bundle = new Bundle();
        bundle.putString(VideoPlayActivity.TITLE, info.name);
        if (ResourceDownloadParamBean.class.getName().equals(info.className)) {
            ResourceDownloadParamBean resourceBean = new ResourceDownloadParamBean();
            resourceBean.parse(info.param);
            bundle.putInt(VideoPlayActivity.CLASSID, resourceBean.getClassId());
            bundle.putInt(VideoPlayActivity.COURSEID, resourceBean.getCourseId());
            bundle.putInt(VideoPlayActivity.CWAREID, resourceBean.getCwareId());
            bundle.putInt(VideoPlayActivity.MID, resourceBean.getMid());
        }
        Intent intent = new Intent(getActivity(), DecryptActivity.class);
        intent.putExtra(DecryptActivity.PATH, paramBean.getDestPath());
        // The file name is always the same, so each open writes over the previous output.
        intent.putExtra(DecryptActivity.DESTPATH, ValtezaConfig.getInstance().getCachePath() + File.separator + "play.mp4");
        intent.putExtra(DecryptActivity.CLASSNAME, VideoPlayActivity.class.getName());
        intent.putExtra(DecryptActivity.BUNDLE, bundle);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        syncTaskHelper.unregisterDownloadObserver(observer);
        super.onDestroyView();
    }
}
