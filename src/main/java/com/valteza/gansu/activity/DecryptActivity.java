/*
 * Decrypts the file named by the PATH extra into a timestamped temp file and then opens it in the
 * activity named by the CLASSNAME extra. onCreate checks the path and free external-storage space,
 * shows a progress dialog and starts run() on a new thread. The worker thread and the UI thread
 * share three fields: stop, progress and destPath. A Handler loop on the UI thread copies progress
 * into the dialog once a second until dismissProgressDialog removes its message. On success jump()
 * renames the temp file to the DESTPATH extra and starts the viewer for a result, and
 * onActivityResult deletes that file afterwards.
 */
package com.valteza.gansu.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.widget.Toast;

import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.util.EncryptionTool;
import com.valteza.comm.util.EncryptionTool2;
import com.valteza.gansu.utils.ValtezaConfig;

import java.io.File;

public class DecryptActivity extends BaseFragmentActivity implements DialogInterface.OnCancelListener, Runnable {
    /**
     * Keys of the launching Intent's extras: PATH is the encrypted source, DESTPATH the final
     * plaintext location, CLASSNAME the activity to open with it, and BUNDLE holds extras
     * forwarded to that activity.
     */
    public static final String CLASSNAME = "className";
    public static final String PATH = "path";
    public static final String DESTPATH = "destPath";
    public static final String BUNDLE = "Bundle";
    int courseId;
    String path;
    /**
     * Starts as a timestamped temp file under the configured cache path; jump() later reassigns it
     * to the DESTPATH file, so onActivityResult deletes whichever file the viewer was given.
     */
    String destPath = ValtezaConfig.getInstance().getCachePath() + File.separator + "temp" + System.currentTimeMillis();
    /**
     * Set on the UI thread when the user cancels; the decrypt thread reads it to stop updating
     * progress and to delete its output instead of opening it.
     */
    boolean stop = false;
    boolean finish = false;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundResource(android.R.color.black);
        setContentView(view);

        path = getIntent().getStringExtra(PATH);

        /*** SD卡空间不足时进行提示 begin ***/
        boolean isSpaceNOEnough = false;
        try {
            // If path is null, new File throws, the catch leaves the flag false and the null check
            // below handles it; a missing file has size 0, so it never fails the space check.
            isSpaceNOEnough = (getSDAvaiableSpace() < getFileSize(new File(path)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (path == null || "".equals(path)) {
            Toast.makeText(this, "路径错误", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (isSpaceNOEnough) {
            Toast.makeText(this, "SD卡空间不足，请删除不需要的文件！", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The dialog is shown before the worker starts, so the refresh loop is running by the
            // time progress first changes.
            showProgressDialog();
            new Thread(this).start();
        }
        /*** SD卡空间不足时进行提示 end ***/
    }

    /**
     * 获取当前文件的size
     *
     * @param file File对象
     * @return file size
     * @throws java.lang.Exception
     */
    private long getFileSize(File file) throws Exception {
        long size = 0;
        if (file.exists()) {
            size = file.length();
        }
        return size;
    }

    /**
     * 获取SD卡的可用空间大小
     */
    private long getSDAvaiableSpace() {
        File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
        // 4,096,000.
        long availSize = availableBlocks * blockSize;
        return availSize;  //sd卡可用大小,文件类型long
    }

    void showProgressDialog() {
        dialog = new ProgressDialog(this);
        dialog.setTitle("提示");
        dialog.setMessage("解密中...");
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(this);
        dialog.show();
        // Starts the once-a-second refresh loop in mHandler; removing message 0 in
        // dismissProgressDialog is what ends it.
        mHandler.sendEmptyMessage(0);
    }

    void dismissProgressDialog() {
        mHandler.removeMessages(0);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there; each message
     * rewrites the dialog text from progress and posts the next one a second later, a loop that
     * only removeMessages(0) breaks.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (dialog != null)
                dialog.setMessage("解密中" + progress + "%");
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // The worker thread is not interrupted here; it finishes its decrypt call, sees stop and
        // deletes its output.
        stop = true;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs when the opened activity returns; by then destPath points at the renamed DESTPATH
        // file, so the decrypted copy is removed.
        new File(destPath).delete();
        finish();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Percentage from 0 to 100, written by the decrypt thread and read by mHandler.
     */
    int progress = 0;

    private void jump() {
        File file = new File(getIntent().getStringExtra(DESTPATH));
        // Clears any earlier file at the target so the temp file can be renamed to that name.
        file.delete();
        new File(destPath).renameTo(file);
        destPath = file.getPath();

        Intent intent = new Intent();
        intent.setClassName(this, getIntent().getStringExtra(CLASSNAME));
        Bundle bundle = getIntent().getBundleExtra(BUNDLE);
        if (bundle != null)
            intent.putExtras(bundle);
        // The viewer gets the plaintext location as the Intent data URI, and is started for a
        // result so onActivityResult can clean up.
        intent.setData(Uri.parse(destPath));
        startActivityForResult(intent, 1001);
    }

    @Override
    public void run() {
        // Files ending in ".valteza3" go through EncryptionTool2, which takes File objects and the
        // part array. Every other path goes through EncryptionTool, which takes path strings.
        if (path.endsWith(".valteza3")) {
            // A 100-entry array with only the first and last entries set to 1, passed as the last
            // argument to EncryptionTool2.decrypt.
            int[] part = new int[100];
            part[99] = 1;
            part[0] = 1;
            boolean result = new EncryptionTool2() {
                @Override
                public void progress(long fileSize, long currentSize) {
                    // For example, fileSize 2,000,000 and currentSize 500,000 give
                    // 100*500000/2000000 = 25; the multiply is done in long before the cast to
                    // int.
                    if (!stop) {
                        if (currentSize == 0)
                            progress = 0;
                        else
                            progress = (int) (100 * currentSize / fileSize);
                    }
                }
            }.decrypt(new File(path), new File(destPath), "valteza", part);
            // Success opens the result on the UI thread, and failure shows a toast and finishes;
            // after a cancel the activity is already finishing, so only the temp file is deleted.
            if (result && !stop) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();
                        jump();
                    }
                });

            } else if (!stop) {
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        Toast.makeText(DecryptActivity.this, "解密失败，建议重新下载", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } else {
                new File(destPath).delete();
            }
        } else {
            // Same flow as the .valteza3 branch, but with path strings and no part array.
            boolean decryptResult = new EncryptionTool() {
                @Override
                public void progress(long fileSize, long currentSize) {
                    if (!stop) {
                        if (currentSize == 0)
                            progress = 0;
                        else
                            progress = (int) (100 * currentSize / fileSize);
                    }
                }
            }.decrypt(path, destPath, "valteza");
            if (decryptResult && !stop) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();
                        jump();
                    }
                });

            } else if (!stop) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        Toast.makeText(DecryptActivity.this, "解密失败，建议重新下载", Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            } else {
                new File(destPath).delete();
            }
        }
    }
}
