/*
 * Wraps an ORMLite Dao for Download records and treats the url and destPath pair as the identity
 * of a download. Create and update look rows up through queryForMatching with a probe object,
 * while delete uses the given record itself as the probe. After at least one row changes,
 * observers of URI are notified through the content resolver. A SQLException is printed and
 * swallowed: getAll then returns an empty list, occupiedDestPath returns false, and the write
 * methods skip the notification.
 */
package com.valteza.comm.test.db.help;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.valteza.comm.db.BaseDB;
import com.valteza.comm.test.db.bean.Download;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载的数据库操作类
 */
public class DownloadDB extends BaseDB {
    public static final Uri URI = Uri.parse("content://valteza_download/");
    public DownloadDB(Context context) {
        super(context);
    }

    /**
     * 获取所有下载
     * @return
     */
    public List<Download> getAll() {
        try {
            Dao<Download, String> dao = getDao(Download.class);
            return dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<Download>();
    }


    /**
     * 保存下载到数据库
     * @param t
     */
    public void createForDB(Download t) {
        try {
            Dao<Download, String> dao = getDao(Download.class);

            // The probe copies only url and destPath, so the lookup is by that pair rather than by
            // every field of t.
            Download download = new Download();
            download.url = t.url;
            download.destPath = t.destPath;
            List<Download> downloads = dao.queryForMatching(download);
            int c;
            // No match inserts t; several matches are all deleted and t is inserted, leaving one
            // row; exactly one match gets only its state updated, keeping its stored progress and
            // size.
            if(downloads.size() == 0){
                c = dao.create(t);
            }else if(downloads.size() > 1){
                //删除所有
                dao.delete(downloads);
                c = dao.create(t);
            }else{
                //更新状态
                downloads.get(0).state = t.state;
                c = dao.update(downloads.get(0));
            }
            // c is the row count returned by create or update; the notification is sent only when
            // it is positive.
            if(c > 0){
                context.getContentResolver().notifyChange(URI, null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过合并条件删除
     * @param t
     */
    public void deleteForDB(Download t) {
        try {
            Dao<Download, String> dao = getDao(Download.class);
            // Here t itself is the probe, so every field set on t narrows which rows are deleted.
            List<Download> downloads = dao.queryForMatching(t);
            int c = dao.delete(downloads);
            if(c > 0){
                context.getContentResolver().notifyChange(URI, null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void updateForDB(Download t) {
        try {
            Dao<Download, String> dao = getDao(Download.class);
            Download download = new Download();
            download.url = t.url;
            download.destPath = t.destPath;
            List<Download> downloads = dao.queryForMatching(download);
            int c = 0;
            for(Download download1:downloads){
                //表示未获得长度的情况，不更新进度和长度
                if(t.fileSize > 0){
                    download1.fileSize = t.fileSize;
                    download1.progress = t.progress;
                }
                download1.state = t.state;
                // c adds up the updated rows across all matches, so one notification covers them
                // all.
                c+=dao.update(download1);
            }
            if(c > 0){
                context.getContentResolver().notifyChange(URI, null);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * URL不同，destPath相同则表示被占用
     * @param url
     * @param destPath
     * @return
     */
    public boolean occupiedDestPath(String url, String destPath) {
        try {
            Dao<Download, String> dao = getDao(Download.class);

            Download download = new Download();
            download.destPath = destPath;
            // The first query is by path alone and the second by path and url; the result is true
            // only when the path is used but by no row with this url, e.g. a path held by another
            // URL gives true, by the same URL false.
            List<Download> downloads = dao.queryForMatching(download);
            if(downloads.size() > 0){
                download.url = url;
                downloads = dao.queryForMatching(download);
                return downloads.size() == 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached when no row holds the path or after a SQLException.
        return false;
    }
}
