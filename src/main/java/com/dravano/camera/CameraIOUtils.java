package com.dravano.camera;

import android.media.MediaRecorder;

import java.io.File;

/**
 * Names the files the recorder writes: the camera folder, the dated video name, the extension of
 * the container format.
 */
public final class CameraIOUtils
{
    private CameraIOUtils()
    {
    }

    /**
     * The folder is made when absent. THREE_GPP gives ".3gp", every other format ".mp4".
     */
    public static String createVideoFile(int fileFormat)
    {
        File dir = new File(StorageUtils.cameraDirectory);
        dir.mkdirs();
        String extension = fileFormat == MediaRecorder.OutputFormat.THREE_GPP ? ".3gp" : ".mp4";
        return new File(dir, CameraUtil.createFileName(System.currentTimeMillis(), true) + extension).getPath();
    }
}
