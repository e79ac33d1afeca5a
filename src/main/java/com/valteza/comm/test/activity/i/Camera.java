package com.valteza.comm.test.activity.i;

public interface Camera {
    void getPhotoFromCamera(String destPath, Runnable success, Runnable fail);

    void choosePhotoFromAlbum(String destPath, Runnable success, Runnable fail);

    void crop(String srcPath, String destPath, int aspectX, int aspectY, int outX, int outY, Runnable success, Runnable fail);

    /**
     * Writes srcPath as a JPEG of about size KB to destPath.
     */
    void compress(String srcPath, String destPath, int size, Runnable success, Runnable fail);
}
