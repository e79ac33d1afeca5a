/*
 * Tree list adapter that adds remembered expand state to TreeListViewAdapter: mNodeIsExpanded
 * keeps each node's last expanded flag by node id, so when a parent is reopened its inner nodes
 * come back as the user left them. Nodes are built from mData once, on the first refresh with no
 * nodes, with level-2 branches collapsed; later refreshes only refilter the visible list. The
 * adapter also holds a position-keyed SparseArray of SyncTaskInfo for subclasses. Row views come
 * from the subclass's getConvertView.
 */
package com.valteza.gansu.utils;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valteza.comm.sync.SyncTaskInfo;
import com.zhy.tree.bean.Node;
import com.zhy.tree.bean.TreeHelper;
import com.zhy.tree.bean.TreeListViewAdapter;

import java.util.List;

public abstract class SimpleTreeListViewAdapter<T> extends TreeListViewAdapter<T> {

    SparseBooleanArray mNodeIsExpanded = new SparseBooleanArray();
    List<T> mData;
    SparseArray<SyncTaskInfo> mSyncTaskInfoSparseArray;

    public void setSyncTaskInfoSparseArray(SparseArray<SyncTaskInfo> syncTaskInfoSparseArray){
        mSyncTaskInfoSparseArray = syncTaskInfoSparseArray;
    }

    public SparseArray<SyncTaskInfo> getAllSyncTaskInfo(){
        return  mSyncTaskInfoSparseArray;
    }

    public void putSyncTaskInfo(int pos, SyncTaskInfo syncTaskInfo){
        // Only replaces a position already in the array; a position not yet present is ignored, so
        // entries must be added through setSyncTaskInfoSparseArray.
        if(mSyncTaskInfoSparseArray != null && mSyncTaskInfoSparseArray.indexOfKey(pos) >= 0)
            mSyncTaskInfoSparseArray.put(pos, syncTaskInfo);
    }

    public void removeSyncTaskInfo(int pos){
        if(mSyncTaskInfoSparseArray != null){
            // Stores null rather than removing the key, so putSyncTaskInfo can still fill this
            // position later.
            mSyncTaskInfoSparseArray.put(pos, null);
        }
    }

    public SyncTaskInfo getSyncTaskInfo(int pos){
        return mSyncTaskInfoSparseArray != null ? mSyncTaskInfoSparseArray.get(pos) : null;
    }

    public SimpleTreeListViewAdapter(ListView mTree, Context context,
                                     List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        super(mTree, context, datas, defaultExpandLevel);
        // Kept so notifyDataSetChanged can build the nodes when none exist.
        mData = datas;
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            // Nodes are built only when none exist, so changes to mData after that do not reach
            // the tree through this method.
            if (mAllNodes == null || mAllNodes.size() == 0) {
                mAllNodes = TreeHelper.getSortedNodes(mData, 10);
                for (Node n : mAllNodes) {
                    // Only branch nodes at level 2 are collapsed; leaves and other levels keep the
                    // state TreeHelper gave them.
                    if (n.isLeaf() || 2 != n.getLevel()) {
                        continue;
                    }
                    if (n.isExpand()) {
                        n.setExpand(false);
                    }
                }
                for (Node n : mAllNodes) {
                    mNodeIsExpanded.put(n.getId(), n.isExpand());
                }
            }

        } catch (IllegalAccessException e) {
            // On failure the error is logged and filtering goes on with whatever mAllNodes already
            // holds.
            e.printStackTrace();
        }

        mNodes = TreeHelper.filterVisibleNode(mAllNodes);
        super.notifyDataSetChanged();
    }

    @Override
    public void expandOrCollapse(int position) {
        Node n = mNodes.get(position);
        if (n != null)// 排除传入参数错误异常
        {
            if (!n.isLeaf()) {
                n.setExpand(!n.isExpand());
                mNodeIsExpanded.put(n.getId(), n.isExpand());
                if (n.isExpand()) {
                    // On expand, each inner branch gets back its recorded state if its parent is
                    // expanded and is collapsed otherwise; ids never recorded read as false. E.g.
                    // if child B was open when parent A closed, reopening A opens B again.
                    for (Node an : mAllNodes) {
                        if (an.isLeaf() || an.isRoot()) {
                            continue;
                        }
                        if (an.getParent().isExpand()) {
                            an.setExpand(mNodeIsExpanded.get(an.getId()));
                        } else {
                            an.setExpand(false);
                        }
                    }
                }
                mNodes = TreeHelper.filterVisibleNode(mAllNodes);
                // This refresh refilters mNodes again; because mAllNodes is not empty, no rebuild
                // happens.
                notifyDataSetChanged();// 刷新视图

            }
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Node node = mNodes.get(position);
        return getConvertView(node, position, convertView, parent);
    }
}
