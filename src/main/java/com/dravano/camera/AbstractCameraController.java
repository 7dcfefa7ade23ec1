package com.dravano.camera;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.view.KeyEvent;

import com.dravano.compat.CameraCompat;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base of a camera controller: the activity, its preview layout and camera settings, the camera
 * and its parameters, the focus manager, and one background thread for camera work.
 */
public abstract class AbstractCameraController implements FocusCallback, PreviewReadyListener
{
    protected final CameraActivity activity;
    protected final CameraPreviewRelativeLayout previewLayout;
    protected final CameraPrefs preferences;
    protected final FocusTouchHandler focusManager;
    /**
     * Runs its tasks one at a time, in order.
     */
    protected final Executor executor = Executors.newSingleThreadExecutor();
    protected Handler uiHandler;
    protected Camera camera;
    protected Camera.Parameters cameraParameters;
    protected int cameraIndex;
    /**
     * Number of cameras of the device.
     */
    protected int captureMode;
    protected boolean enabled;
    protected boolean focusSupported;
    /**
     * Width to height of the sizes sought; 4:3 matches the portrait preview's 3:4.
     */
    protected double pictureAspect = 4d / 3d;
    protected String pictureMode = Camera.Parameters.FOCUS_MODE_AUTO;
    /**
     * False lets ImageSaver announce each saved picture.
     */
    protected boolean broadcastNewPicture;
    protected PreviewReadyListener previewReadyListener;

    protected AbstractCameraController(CameraActivity activity)
    {
        this.activity = activity;
        previewLayout = activity.getPreviewLayout();
        preferences = CameraPrefs.get(activity);
        captureMode = CameraCompat.getNumberOfCameras();
        cameraIndex = CameraSettings.readPreferredCameraId(preferences, captureMode);
        focusManager = new FocusTouchHandler(this, pictureMode);
        previewReadyListener = this;
    }

    public abstract boolean isBusy();

    protected abstract void startPreview();

    protected abstract void releaseOnError();

    protected abstract void initCamera();

    public void onResume()
    {
        startPreview();
    }

    public void onPause()
    {
    }

    /**
     * Not handled here.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        return false;
    }

    /**
     * Dialogs and the notification shade undo the low-profile bars, so they are dimmed again on
     * regaining focus.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
            CameraUtil.hideSystemUi(activity.getWindow());
    }

    @Override
    public void cancelFocus()
    {
        if (camera != null)
            camera.cancelAutoFocus();
    }

    @Override
    public void startFocus()
    {
        if (camera != null)
        {
            camera.setParameters(cameraParameters);
            camera.autoFocus(new Camera.AutoFocusCallback()
            {
                @Override
                public void onAutoFocus(boolean success, Camera focused)
                {
                    focusManager.onFocusResult(success);
                }
            });
        }
    }

    static boolean listContains(String value, List<String> list)
    {
        return list != null && list.contains(value);
    }

    static boolean containsSize(List<Size> sizes, int width, int height)
    {
        if (sizes != null)
        {
            for (Size size : sizes)
            {
                if (size.width == width && size.height == height)
                    return true;
            }
        }
        return false;
    }

    /**
     * The size whose width to height is nearest the aspect; of equally near ones, the widest.
     */
    static Size getOptimalSize(List<Size> sizes, double aspect)
    {
        Size optimal = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : sizes)
        {
            double diff = Math.abs((double) size.width / size.height - aspect);
            if (diff < minDiff || (diff == minDiff && size.width > optimal.width))
            {
                optimal = size;
                minDiff = diff;
            }
        }
        return optimal;
    }

    /**
     * Points the camera at the preview's SurfaceTexture in texture mode, at its SurfaceView's
     * holder in surface mode.
     */
    final void setPreviewSurface()
    {
        try
        {
            if (previewLayout.isTextureMode())
                camera.setPreviewTexture(previewLayout.getTextureView().getSurfaceTexture());
            else
                camera.setPreviewDisplay(previewLayout.getSurfaceView().getHolder());
        }
        catch (IOException e)
        {
            releaseOnError();
            throw new RuntimeException("setPreviewDisplay failed", e);
        }
    }

    final void updateDisplayOrientation()
    {
        camera.setDisplayOrientation(CameraUtil.getCameraDisplayOrientation(CameraUtil.getDisplayRotation(activity), cameraIndex));
    }

    /**
     * Touch focus starts over once a recording has ended; posted, since recordings end on the
     * background thread.
     */
    final void scheduleFocusRetry()
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                focusManager.resetState();
            }
        });
    }
}
