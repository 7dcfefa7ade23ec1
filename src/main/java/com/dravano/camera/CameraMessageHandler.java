/*
 * Handles VideoCameraManager messages after the base ControllerHandler has processed them. Code 3
 * polls the display rotation every 100 ms for 5 seconds after the last resume, and restarts the
 * preview when the rotation differs from pendingRotation and nothing is recording. Other codes
 * clear the keep-screen-on flag, update the elapsed time, reschedule the idle timeout, schedule a
 * stop, or show toasts.
 */
package com.dravano.camera;

import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import com.dravano.camera.effects.ResultCallback;
import com.dravano.ui.ScreenNavigator;
import com.priberio.mirage.R;

final class CameraMessageHandler extends ControllerHandler
{

    final VideoCameraManager owner;

    private CameraMessageHandler(VideoCameraManager videocameramanager)
    {
        super(videocameramanager);
        owner = videocameramanager;
    }

    /**
     * The byte argument is ignored; this signature just delegates to the private constructor.
     */
    CameraMessageHandler(VideoCameraManager videocameramanager, byte byte0)
    {
        this(videocameramanager);
    }

    public final void handleMessage(Message message)
    {
        super.handleMessage(message);
        switch(message.what)
        {
        case 3:
            try
            {
                // If startPreview2 throws, the exception is swallowed and the re-post below is
                // skipped, so polling stops for this resume.
                if(CameraUtil.getDisplayRotation(owner.activity) != owner.pendingRotation && !owner.recording)
                    owner.startPreview2();
                // Example: 3000 ms after resume the message is posted again for 100 ms later. Once
                // 5000 ms have passed, the loop ends.
                if(SystemClock.uptimeMillis() - owner.lastResumeTime < 5000L)
                    owner.uiHandler.sendEmptyMessageDelayed(3, 100L);
            }
            catch(Exception e) { }
            return;

        case 4:
            // 128 is FLAG_KEEP_SCREEN_ON; clearing it lets the screen time out again.
            owner.activity.getWindow().clearFlags(128);
            return;

        case 5:
            owner.updateElapsedTime();
            return;

        case 6:
        // Codes 6 and 8 are consumed with no action here.
        case 8:
            return;

        case 11:
            owner.scheduleIdleTimeout();
            return;

        case 12:
        {
            VideoCameraManager videocameramanager = owner;
            ResultCallback callback = owner.resultCallback;
            videocameramanager.scheduleStop();
            return;
        }

        case 13:
            // The payload must be a String when present; a null payload shows nothing.
            if(message.obj != null)
                ScreenNavigator.showToast(owner.activity, (String)message.obj, 1);
            return;

        case 14:
            Toast.makeText(owner.activity, R.string.home_screen_video_captured_is_too_short_error, Toast.LENGTH_LONG).show();
            return;

        default:
            (new StringBuilder("Unhandled message: ")).append(message.what);
            return;
        }
    }
}
