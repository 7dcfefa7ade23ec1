package com.dravano.camera;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

import java.io.IOException;

/**
 * Holds the one camera the process has open. Opening the same id again reuses it, opening another
 * id releases it first; close releases it for good.
 */
public final class CameraHolder
{
    private static CameraHolder instance;
    private Camera camera;
    private int cameraId = -1;

    public static synchronized CameraHolder getInstance()
    {
        if (instance == null)
            instance = new CameraHolder();
        return instance;
    }

    private CameraHolder()
    {
    }

    /**
     * A held camera that can no longer be reconnected, e.g. after another app took it, is
     * released and opened anew.
     */
    public synchronized Camera open(int id) throws CameraOpenException
    {
        if (camera != null && cameraId == id)
        {
            try
            {
                camera.reconnect();
                return camera;
            }
            catch (IOException e)
            {
                close();
            }
        }
        close();
        try
        {
            camera = Camera.open(id);
        }
        catch (RuntimeException e)
        {
            throw new CameraOpenException(e);
        }
        cameraId = id;
        return camera;
    }

    /**
     * Indexed by camera id, one entry per camera of the device.
     */
    public CameraInfo[] getCameraInfos()
    {
        CameraInfo[] infos = new CameraInfo[Camera.getNumberOfCameras()];
        for (int i = 0; i < infos.length; i++)
        {
            infos[i] = new CameraInfo();
            Camera.getCameraInfo(i, infos[i]);
        }
        return infos;
    }

    public synchronized void stopPreview()
    {
        if (camera != null)
            camera.stopPreview();
    }

    public synchronized void close()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
            cameraId = -1;
        }
    }
}
