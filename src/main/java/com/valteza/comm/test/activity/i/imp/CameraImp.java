/*
 * Wraps picture capture, album picking, cropping and JPEG compression for one activity. Capture,
 * pick and crop launch another activity and store the caller's success and fail callbacks; the
 * owning activity must forward onActivityResult, which runs the matching callback through execute.
 * The isOccupy flag allows only one such request at a time: while it is set, new requests return
 * without calling anything, and it is cleared whenever a matching result arrives. Compression does
 * not use the flag and runs on an AsyncTask with a progress dialog.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.util.FileUtils;
import com.valteza.comm.util.IO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraImp implements Camera {
    /**
     * The request codes let onActivityResult ignore results meant for the host activity's other
     * requests.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 101;
    private Activity activity;
    /**
     * Set when a request is launched and cleared in execute. A request that never gets a result
     * leaves it set, and every later request then returns immediately.
     */
    private boolean isOccupy = false;
    private Runnable success;
    private Runnable fail;
    /**
     * Content Uri from the last result that carried data. Only the album flow reads it, and it
     * clears it afterwards.
     */
    private Uri resultData;

    public CameraImp(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void getPhotoFromCamera(String destPath, Runnable success, Runnable fail) {
        if (isOccupy) return;
        isOccupy = true;
        this.success = success;
        this.fail = fail;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = getOutputMediaFileContentUri(destPath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri fileUri = getOutputMediaFileUri(destPath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }
        activity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void choosePhotoFromAlbum(final String destPath, final Runnable success, final Runnable fail) {
        if (isOccupy) return;
        isOccupy = true;
        // The caller's success callback is wrapped. When the picker returns, the chosen content is
        // copied into destPath off the main thread, and only then does success or fail run.
        this.success = new Runnable() {
            @Override
            public void run() {
                // Set again so no new request starts while the copy runs. execute in onPostExecute
                // clears it.
                isOccupy = true;
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        if (resultData != null) {
                            boolean ok = true;
                            try {
                                FileUtils.createFile(destPath, true);
                                // Copies from the content resolver's stream for the picked Uri. If
                                // the source or the destination cannot be opened, the result is
                                // false.
                                FileUtils.copyFile(activity.getContentResolver().openInputStream(resultData), new FileOutputStream(destPath));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                ok = false;
                            }
                            // Cleared so a later pick cannot reuse this Uri.
                            resultData = null;
                            return ok;
                        } else {
                            return false;
                        }
                    }

                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            CameraImp.this.execute(success);
                        } else {
                            CameraImp.this.execute(fail);
                        }
                    }
                }.execute();
            }
        };
        this.fail = fail;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void crop(String srcPath, String destPath, int aspectX, int aspectY, int outX, int outY, Runnable success, Runnable fail) {
        if (isOccupy) return;
        isOccupy = true;
        this.success = success;
        this.fail = fail;
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 把源文件授予第三方应用临时读取权限
            intent.setDataAndType(getOutputMediaFileContentUri(srcPath), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(getOutputMediaFileUri(srcPath), "image/*");
        }
        intent.putExtra("output", getOutputMediaFileUri(destPath));

        // Aspect ratio and output size are sent only when both values of a pair are positive;
        // otherwise they are left out of the intent.
        if (aspectX > 0 && aspectY > 0) {
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
        }
        if (outX > 0 && outY > 0) {
            intent.putExtra("outputX", outX);
            intent.putExtra("outputY", outY);
        }
        activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void compress(final String srcPath, final String destPath, final int size, final Runnable success, final Runnable fail) {
        // There is no isOccupy check here, so compression runs even while a camera request is
        // pending.
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog;

            @Override
            protected void onProgressUpdate(Void... values) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("压缩图片中...");
                }
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Triggers onProgressUpdate on the main thread, which shows the dialog before the
                // slow work starts.
                publishProgress();
                int maxSize = size;
                // A negative size falls back to 100 KB. A size of 0 drives the quality straight
                // down to 10 for any image of at least 1 KB.
                if (maxSize < 0) {
                    maxSize = 100;
                }
                boolean isSuccess = false;
                Bitmap image = BitmapFactory.decodeFile(srcPath);
                if (image == null) {
                    return false;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
                int options = 100;
// 如果压缩后图片大于maxSize(kb)，按比例估算压缩质量
                if ((baos.toByteArray().length / 1024) > maxSize) {
                    // Worked example: with maxSize 100 and a 400 KB first pass, quality becomes
                    // 100*100/400 = 25. If the result is still too large, the loop drops to 15 and
                    // stops, because it only steps while quality is above 20.
                    options = (maxSize * 100) / (baos.toByteArray().length / 1024);
                    if (options < 10) options = 10;
                    baos.reset();
                    image.compress(Bitmap.CompressFormat.JPEG, options, baos);
                }

                // Each pass recompresses the original bitmap at the new quality, so losses from
                // earlier passes do not stack.
                while ((baos.toByteArray().length / 1024) > maxSize && options > 20) {
                    baos.reset();// 重置baos即清空baos
                    options -= 10;// 每次都减少10
                    image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 压缩options%，把压缩后的数据存放到baos中
                }
                FileOutputStream fileOutputStream = null;
                try {
                    // getOutputMediaFile makes sure the parent directory exists before the file is
                    // opened.
                    fileOutputStream = new FileOutputStream(getOutputMediaFile(destPath));
                    fileOutputStream.write(baos.toByteArray());
                    isSuccess = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IO.close(fileOutputStream);
                }
                return isSuccess;
            }

            protected void onPostExecute(Boolean result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (result) {
                    if (success != null) success.run();
                } else {
                    if (fail != null) fail.run();
                }
            }
        }.execute();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with one of these codes clears isOccupy through execute, whether it
        // succeeded, was cancelled or failed.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {      // Check which
            // request we're
            // responding to
            if (resultCode == Activity.RESULT_OK) {  // Make sure the request was
                // successful
                if (data != null) {
                    Log.d(getClass().getName(), "Image saved to:\n" + data.getData());
                    // Stored for the album wrapper. The capture and crop callbacks do not read it.
                    this.resultData = data.getData();
                }
                execute(success);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling runs neither callback; it only clears the busy flag.
                execute(null);
            } else {           // Image capture failed
                execute(fail);
            }
        }

    }

    private void execute(Runnable runnable) {
        // Cleared before the callback runs, so a callback can start the next request itself.
        isOccupy = false;
        if (runnable != null) runnable.run();
    }

    private Uri getOutputMediaFileContentUri(String path) {
        // The authority is the package name plus .fileprovider, so the manifest must declare a
        // FileProvider with that authority that covers the path.
        return FileProvider.getUriForFile(activity, activity.getApplicationInfo().packageName + ".fileprovider", getOutputMediaFile(path));
    }

    private Uri getOutputMediaFileUri(String path) {
        return Uri.fromFile(getOutputMediaFile(path));
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(String path) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.


        File mediaFile = new File(path);
        File parentFile = mediaFile.getParentFile();
        // A missing parent directory is created, and a plain file in its place is deleted and
        // replaced by a directory. A path with no parent directory fails here, because
        // getParentFile() returns null.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        } else if (parentFile.isFile()) {
            parentFile.delete();
            parentFile.mkdirs();
        }
        return mediaFile;
    }
}
