/*
 * Records video and takes stills for one camera activity. It opens the camera, trying other camera
 * ids if that fails, picks the preview and video sizes, and sets up a MediaRecorder on the
 * unlocked camera. startRecording sets the recording flag and hands the storage check, recorder
 * setup and start to the executor. stopRecording stores a callback and queues finishRecording on
 * the same executor, which stops the recorder, keeps or deletes the file, and restores the
 * preview. Flags such as recording, previewing, destroyed, outputFile and resultCallback are
 * shared between the calling thread and executor tasks, and results go out through ResultCallback
 * paths, broadcasts and what-coded uiHandler messages.
 */
package com.dravano.camera;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.CameraProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dravano.application.GlobalContext;
import com.dravano.camera.effects.EffectsManager;
import com.dravano.camera.effects.ResultCallback;
import com.dravano.log.LogUtil;
import com.dravano.session.AppSessionPrefs;
import com.dravano.api.request.MessageType;
import com.dravano.telephony.PhoneCallChecker;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.UiEvent;
import com.dravano.util.DeviceUtils;
import com.priberio.mirage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class VideoCameraManager extends AbstractCameraController implements MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener, View.OnClickListener, View.OnTouchListener, PreviewReadyListener {

	private static final String[] FLASH_MODES = { "off", "torch" };
	public long frameTime;
	public long startTime;
	public boolean stopPending;
	public long stopTime;
	public long lastStopTime;
	public long lastPauseTime;
	int videoWidth;
	int videoHeight;
	private int previewWidth;
	private int previewHeight;
	private EffectsManager filterListener;
	private String colorEffect;
	private long recordedMillis;
	ResultCallback resultCallback;
	private boolean thumbSaved;
	/**
	 * Last value from StorageUtils.getAvailableSpace. checkStorage treats -1, -2 and -3 as error
	 * codes and any other value as bytes free; initializeRecorder derives the maximum file size
	 * from it.
	 */
	long freeStorageBytes;
	MediaRecorder mediaRecorder;
	boolean recorderPrepared;
	/**
	 * Uptime in milliseconds when the recorder was started. finishRecording measures the clip
	 * length against it, and onPause, onInfo and onError overwrite it before stopping, so the
	 * pending stop is not judged too short.
	 */
	long recordStartMillis;
	long lastResumeTime;
	/**
	 * Path handed to the current MediaRecorder. It is cleared by releaseMediaRecorder, or by
	 * deleteEmptyMediaFile when the file was empty and got deleted.
	 */
	String outputFile;
	/**
	 * Path of the last recording that was kept. onRecordingStopped clears it if that same file is
	 * deleted.
	 */
	private String lastVideoPath;
	CamcorderProfile camcorderProfile;
	long maxDurationMillis;
	int pendingRotation;
	private CaptureListener listener;
	protected int orientation;
	public long pendingDelay;
	public long pendingElapsed;
	public long pendingTotal;
	private final CameraErrorCallback errorCallback = new CameraErrorCallback();
	private String sceneMode = "auto";
	private long accumulatedMillis = 0L;
	boolean cannotConnect = false;
	boolean cameraDisabled = false;
	private boolean paused = false;
	boolean recording = false;
	private boolean nearMaxDuration = false;
	boolean timeLapseEnabled = false;
	private long timeLapseInterval = 0L;
	private final int delayMillis;
	boolean destroyed;
	boolean previewing;
	private boolean cameraError;
	/**
	 * A value of -1 means the display rotation is unknown, and initializeRecorder then uses a
	 * rotation of 0.
	 */
	int displayRotation;
	int lastRotation;
	final ShutterTimeCallback shutterCallback;
	final PostviewCallback postviewCallback;
	final RawPictureCallback rawCallback;
	private Runnable takePictureTask;
	private final Runnable stopRecordingTask;
	public ImageSaver imageProcessor;
	/**
	 * A clip is deleted by finishRecording when the time from recordStartMillis to the stop is
	 * below this value. Here it stays 2000 ms.
	 */
	private long minRecordMillis;
	private Thumbnail thumbnail;
	private OrientationTracker orientationSensor;

	/**
	 * Builds the capture callbacks and the two runnables, opens the camera on a helper thread and
	 * waits for it, then sets up the handler, thumbnail, orientation tracking and touch focus. If
	 * opening fails, an error dialog is shown and the constructor returns before enabled is set.
	 */
	public VideoCameraManager(final CameraActivity activity) {
		super(activity);
		delayMillis = 1000;
		destroyed = false;
		previewing = false;
		cameraError = false;
		displayRotation = -1;
		lastRotation = 0;
		shutterCallback = new ShutterTimeCallback(this);
		postviewCallback = new PostviewCallback(this);
		rawCallback = new RawPictureCallback(this);
		// Runs on the executor. It sets the JPEG rotation from the device orientation, strips GPS
		// data, applies the parameters and fires takePicture with the shutter, raw, postview and
		// JPEG callbacks.
		takePictureTask = new Runnable() {

			public final void run() {
				previewing = false;
				int k = 0;
				int i = VideoCameraManager.this.activity.getOrientation();
				// Facing 1 is CameraInfo.CAMERA_FACING_FRONT, which is mirrored, so its
				// orientation is subtracted. Example: front sensor 270 with device 90 gives
				// (360+270-90)%360 = 180; back sensor 90 with device 90 gives (90+90)%360 = 180.
				// An orientation of -1 leaves the rotation at 0.
				if (i != -1) {
					CameraInfo localCameraInfo = CameraHolder.getInstance().getCameraInfos()[cameraIndex];
					if (localCameraInfo.facing == 1)
						k = (360 + (localCameraInfo.orientation - i)) % 360;
					else
						k = (i + localCameraInfo.orientation) % 360;
				}
				cameraParameters.setRotation(k);
				cameraParameters.removeGpsData();
				// A failure while applying parameters or taking the picture is only logged, so no
				// picture callback runs for that attempt.
				try {
					camera.setParameters(cameraParameters);
					camera.takePicture(shutterCallback, rawCallback,
							postviewCallback, new JpegPictureCallback(
									VideoCameraManager.this));
				} catch (Exception localException) {
					Log.e("VideoCameraManager", "Failed to take a picture : "
							+ localException.getMessage(), localException);
				}
			}
		};
		// Reads resultCallback when it runs on the executor, so stopRecording must store the
		// callback before queueing this task.
		stopRecordingTask = new Runnable() {
			@Override
			public final void run() {
				finishRecording(resultCallback);
			}
		};
		imageProcessor = new ImageSaver(this, (byte) 0);
		minRecordMillis = 2000L;
		if (Build.MODEL.equals("HTC One")) {
			minRecordMillis = Math.max(minRecordMillis, 1750L);
		}else if ((Build.BRAND.equals("htc")) && (Build.HARDWARE.equals("endeavoru"))) {
			minRecordMillis = Math.max(minRecordMillis, 1750L);
		}
		
		// Window and preference setup must come before the camera opens, because configureCamera
		// reads preferences for the local camera id.
		CameraUtil.setDimBrightnessIfAuto(activity.getWindow(), activity.getContentResolver());
		CameraSettings.upgradeGlobalPreferences(preferences.getGlobal());
		preferences.setLocalId(activity, cameraIndex);
		// Opens the camera, trying the other cameras in turn when the current one fails
		Thread cameraOpenThread = new Thread(){

			@Override
			public void run() {
				// With captureMode equal to 1, one id is tried and any failure goes straight to
				// the outer catches. Otherwise captureMode is used as the number of ids to try,
				// starting at cameraIndex and wrapping modulo captureMode.
				try {
					int index = cameraIndex;
					if (captureMode == 1) {
						op(index);
					} else {
						// Example with captureMode 2 and cameraIndex 1: id 1 is tried with i=1; on
						// failure the index wraps to 0 and is tried with i=0; a second failure is
						// rethrown.
						for (int i = captureMode - 1; i >= 0; i--) {
							try {
								op(index);
								// Only a successful open updates cameraIndex, so a fallback id
								// becomes the current camera.
								cameraIndex = index;
								return;
							} catch (CameraOpenException e) {
								if (i == 0) {
									throw e;
								}
								index = (index + 1) % captureMode;
							} catch (CameraDisabledException e) {
								if (i == 0) {
									throw e;
								}
								index = (index + 1) % captureMode;
							} catch (AssertionError e) {
								if (i == 0) {
									throw e;
								}
								index = (index + 1) % captureMode;
							}
						}
					}
				} catch (CameraOpenException e) {
					cannotConnect = true;
				} catch (CameraDisabledException e) {
					cameraDisabled = true;
				} catch (AssertionError e) {
					LogUtil.logError("VideoCameraManager", e);
					cannotConnect = true;
				}
			}

			// Opens the id, applies the video configuration and starts the preview. Any of these
			// three steps may throw and end the attempt for this id.
			private void op( int id) throws CameraDisabledException, CameraOpenException {
				camera = CameraUtil.openCamera(activity, id);
				configureCamera();
				startPreview2();
			}
			
		};
		
		// The handler is created after the open thread is built but before it starts.
		// startPreview2, run on that thread, sends messages through uiHandler.
		uiHandler = new CameraMessageHandler(this, (byte) 0);
		CameraUtil.hideSystemUi( activity.getWindow() );
		
		// Restores the thumbnail that onPause saves to the same last_thumb file.
		thumbnail = Thumbnail.loadFrom( new File(this.activity.getFilesDir(), "last_thumb"));
		orientationSensor = new OrientationTracker( this, activity );
		focusManager.initToneGenerator();
		focusManager.enableTouchFocus(previewLayout.findViewById(R.id.focus_indicator));
		
		// The constructor blocks on this join until the open attempts have finished. After that,
		// cannotConnect or cameraDisabled say whether startPreview may proceed.
		cameraOpenThread.start();
		try {
			cameraOpenThread.join();
			if (cannotConnect ) {
				CameraUtil.showErrorDialog( activity, R.string.cannot_connect_camera );
				return;
			}
			if (cameraDisabled){
				CameraUtil.showErrorDialog( activity, R.string.camera_disabled );
				return;
			}
		} catch ( InterruptedException e ) {
			//Do nothing
		}
		enabled = true;
		orientationSensor = new OrientationTracker( this, activity );
		try {
			cameraOpenThread.join();
			if ( cameraError ) {
				Resources resources = this.activity.getResources();
				CameraUtil.showAlertDialog(this.activity, resources.getString(R.string.camera_error_title), resources.getString(R.string.cannot_connect_camera));
			}
		} catch ( InterruptedException e ) {
			//Do nothing
		}
	}

	void saveTakenPicture() {
		imageProcessor.saveImage();
	}

	/**
	 * Maps the storage result to a message string: -1 no storage, -2 preparing, -3 access failure,
	 * and under 5,000,000 bytes low space. Any message is sent to uiHandler as what 13 with the
	 * string as obj.
	 */
	void checkStorage() {
		freeStorageBytes = StorageUtils.getAvailableSpace();
		String noStorageErrorStr = null;
		if (freeStorageBytes == -1L) {
			noStorageErrorStr = activity.getString(R.string.no_storage);
		} else if (freeStorageBytes == -2L) {
			noStorageErrorStr = activity.getString(R.string.preparing_sd);
		} else if (freeStorageBytes == -3L) {
			noStorageErrorStr = activity.getString(R.string.access_sd_fail);
		} else if (freeStorageBytes < 5000000L) {
			noStorageErrorStr = activity.getString(R.string.spaceIsLow_content);
		}
		if (noStorageErrorStr != null) {
			Message msg = new Message();
			msg.what = 13;
			msg.obj = noStorageErrorStr;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Must run after configureCamera, because it uses camcorderProfile, videoWidth, videoHeight
	 * and maxDurationMillis. It stops the preview and unlocks the camera so MediaRecorder can use
	 * it, and relocks the camera only if prepare fails.
	 */
	void initializeRecorder() {
		if (camera != null) {
			recorderPrepared = false;
			camera.stopPreview();
			camera.unlock();
			MediaRecorder localMediaRecorder = new MediaRecorder();
			localMediaRecorder.setOnErrorListener(this);
			localMediaRecorder.setOnInfoListener(this);
			localMediaRecorder.setCamera(camera);
			if (!timeLapseEnabled) {
				// Audio source 5 is MediaRecorder.AudioSource.CAMCORDER, and video source 1 is
				// VideoSource.CAMERA. Time-lapse recordings get no audio track.
				localMediaRecorder.setAudioSource(5);
			}
			localMediaRecorder.setVideoSource(1);
			// The profile is changed in place to the chosen video size, with the bitrate capped at
			// 200,000 and the frame rate at 30. Example: a 12,000,000 bps, 30 fps profile records
			// at 200,000 bps and 30 fps.
			camcorderProfile.videoFrameWidth = videoWidth;
			camcorderProfile.videoFrameHeight = videoHeight;
			camcorderProfile.videoBitRate = Math.min(200000, camcorderProfile.videoBitRate);
			camcorderProfile.videoFrameRate = Math.min(30, camcorderProfile.videoFrameRate);
			localMediaRecorder.setProfile(camcorderProfile);
			localMediaRecorder.setMaxDuration((int) maxDurationMillis);
			if (previewLayout.isSurfaceMode()) {
				localMediaRecorder.setPreviewDisplay(previewLayout.getSurfaceView().getHolder().getSurface());
			}
			// Keep 5 MB of the free space untouched
			long requestedSize = 0L;
			// Example: with 105,000,000 bytes free the file limit is 100,000,000. A refusal from
			// setMaxFileSize is ignored, and recording proceeds without that limit.
			long maxFileSize = freeStorageBytes - 5000000L;
			if (requestedSize > 0L && requestedSize < maxFileSize) {
				maxFileSize = requestedSize;
			}
			try {
				localMediaRecorder.setMaxFileSize(maxFileSize);
			} catch (RuntimeException ex) {
				//ignore
			}
			int rotation;
			// Same front and back formula as takePictureTask, but driven by displayRotation. The
			// result is kept in orientation, which getRotationIndex maps to an index, while
			// motorola devices always get 0.
			if (displayRotation != -1) {
				CameraInfo localCameraInfo = CameraHolder.getInstance().getCameraInfos()[cameraIndex];
				if (localCameraInfo.facing == 1) {
					rotation = (360 + (localCameraInfo.orientation - displayRotation)) % 360;
				} else {
					rotation = (displayRotation + localCameraInfo.orientation) % 360;
				}
			} else {
				rotation = 0;
			}
			if (DeviceUtils.isBrand("motorola")) {
				orientation = 0;
			} else {
				orientation = rotation;
			}
			String mediaFileName = CameraIOUtils.createVideoFile(camcorderProfile.fileFormat);
			localMediaRecorder.setOutputFile(mediaFileName);
			outputFile = mediaFileName;
			try {
				// mediaRecorder is assigned before prepare so that releaseMediaRecorder can free
				// it on failure. Success is signalled only through recorderPrepared, which
				// startMediaRecorder requires.
				mediaRecorder = localMediaRecorder;
				localMediaRecorder.prepare();
				recorderPrepared = true;
			} catch (Exception ex) {
				Log.e("VideoCameraManager", "prepare failed for " + outputFile, ex);
				releaseMediaRecorder();
				camera.lock();
			}
		}
	}
	
	/**
	 * Maps the orientation in degrees to quarter turns: 90 gives 1, 180 gives 2, 270 gives 3, and
	 * any other value gives 0.
	 */
	protected final int getRotationIndex() {
		int index;
		switch (orientation) {
			case 90:
				index = 1;
				break;
			case 180:
				index = 2;
				break;
			case 270:
				index = 3;
				break;
			default:
				index = 0;
				break;
		}
		return index;
	}

	@Override
	public final boolean isBusy() {
		return recording;
	}

	@Override
	public final boolean handleFocusResult( final ResultCallback callback ) {
		resultCallback = callback;
		if (previewLayout.isTextureMode()) {
			previewing = false;
			final Bitmap bitmap = activity.getPreviewLayout().getPreviewBitmap();
			executor.execute(new Runnable() {
				public final void run() {
					imageProcessor.setBitmap(bitmap);
					resultCallback.onPathResult(imageProcessor.saveImage());
				}
			});
			previewing = true;
		} else {
			takePictureNow();
		}
		return previewLayout.isTextureMode();
	}

	
	/**
	 * Returns false only when there is no camera. The picture itself is taken later on the
	 * executor.
	 */
	private boolean takePictureNow() {
		boolean bool = true;
		if (camera != null) {
			synchronized (camera) {
				executor.execute( takePictureTask );
				return bool;
			}
		}
		bool = false;
		return bool;
	}
	
	/**
	 * Opens the camera through CameraHolder if none is set, and returns quietly if that fails. It
	 * then resolves the camcorder profile from the quality and time-lapse preferences and applies
	 * all parameters through initCamera.
	 */
	final void configureCamera() {
		try {
			if (camera == null) {
				camera = CameraHolder.getInstance().open(cameraIndex);
				cameraParameters = camera.getParameters();
			}
		} catch (CameraOpenException localCameraOpenException) {
			return;
		}
		String videoQualityDefaultValue = CameraSettings.getDefaultVideoQuality(cameraIndex, activity
				.getResources().getString(R.string.pref_video_quality_default));
		int cameraQuality = Integer.valueOf(preferences.getString(
				"pref_video_quality_key", videoQualityDefaultValue)).intValue();
		// Any nonzero frame interval enables time-lapse. Adding 1000 to the quality selects the
		// matching CamcorderProfile.QUALITY_TIME_LAPSE_* constant.
		timeLapseInterval = Long.parseLong(preferences.getString(
				"pref_video_time_lapse_frame_interval_key", "0"));
		timeLapseEnabled = (timeLapseInterval != 0L);
		if (timeLapseEnabled) {
			cameraQuality = 1000 + cameraQuality;
		}
		// The profile is fetched only while none is stored, so later calls, including those from
		// switchCamera, reuse the first one.
		if (camcorderProfile == null) {
			camcorderProfile = CamcorderProfile.get(cameraIndex, cameraQuality);
		}
		// The profile's duration, in seconds, is the recording limit.
		maxDurationMillis = camcorderProfile.duration * 1000L;
		// File format 2 is MediaRecorder.OutputFormat.MPEG_4.
		camcorderProfile.fileFormat = 2;
		initCamera();
		focusManager.updateParameters( cameraParameters );
		// Touch focus is enabled only when the camera reports focus areas and supports the auto
		// focus mode.
		focusSupported = (this.cameraParameters.getMaxNumFocusAreas() > 0)
				&& (listContains(
						"auto",
						this.cameraParameters.getSupportedFocusModes()));
	}

	@Override
    protected final void startPreview() {
        if ( cannotConnect || cameraDisabled ) {
            return;
        }
        destroyed = false;
        orientationSensor.enable();
        
        if ( !previewing ) {
            try {
                camera = CameraUtil.openCamera( activity, cameraIndex );
                configureCamera();
                startPreview2();
            } catch ( CameraOpenException e ) {
                CameraUtil.showErrorDialog( activity, R.string.cannot_connect_camera );
                return;
            } catch ( CameraDisabledException e ) {
                CameraUtil.showErrorDialog( activity, R.string.camera_disabled );
                return;
            }
        }
        
        scheduleIdleTimeout();
        if ( previewing ) {
        	lastResumeTime = SystemClock.uptimeMillis();
            uiHandler.sendEmptyMessageDelayed( 3, 100);
        }
    }
	
	/**
	 * No-op while previewing. The order matters: parameters are applied by initCamera before the
	 * surface and display orientation are set, and the focus manager is updated before the preview
	 * starts.
	 */
	final void startPreview2() throws CameraOpenException {
		if (!previewing) {
			if (camera == null) {
				camera = CameraHolder.getInstance().open(cameraIndex);
			}
			camera.setErrorCallback(errorCallback);
			if (previewing) {
				camera.stopPreview();
				previewing = false;
			}
			focusManager.cancelPendingFocus();
			initCamera();
			setPreviewSurface();
			updateDisplayOrientation();
			focusManager.updateParameters(cameraParameters);
			if ("continuous-picture".equals(this.cameraParameters
					.getFocusMode())) {
				camera.cancelAutoFocus();
			}
			this.uiHandler.sendEmptyMessage(8);
			try {
				camera.startPreview();
			} catch (final Throwable t) {
				releaseOnError();
				throw new RuntimeException("startPreview failed", t);
			}
			previewing = true;
			focusManager.resetState();
		}
	}
	
	@Override
	protected final void releaseOnError() {
		if (camera != null) {
			CameraHolder.getInstance().stopPreview();
			camera.setErrorCallback((Camera.ErrorCallback) null);
			camera = null;
			previewing = false;
			focusManager.resetState();
		}
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		destroyed = true;
		if ((activity != null) && (recording)){
			getElapsedTime();
		}
		// Setting the start to -2000 makes the elapsed time at least 2000 ms when the queued stop
		// runs, which is not below minRecordMillis, so the clip interrupted by the pause is kept.
		recordStartMillis = -2000L;
		if (recording){
			stopRecording(null); 
		}
		releaseOnError();
		uiHandler.removeMessages(4);
		activity.getWindow().clearFlags(128);
		
		if( !thumbSaved ) {
			if ( thumbnail != null && !thumbnail.isSaved()) {
				thumbnail.saveTo(
						new File(activity.getFilesDir(), "last_thumb"));
			}
		}
	
	    orientationSensor.disable();
	    uiHandler.removeMessages(3);
	    focusManager.cancelPendingFocus();
		focusManager.releaseTone();
	}
	
	/**
	 * Restarts the idle timeout only while not recording.
	 */
	public final void keepAlive(){
		if(!recording){
			scheduleIdleTimeout();
		}
	}
	
	public final void resetCounters(){
		if(!destroyed && recording && recording){
			stopRecording(null);
			recordedMillis = 0L;
			accumulatedMillis = 0L;
		}
	}
	
	@Override
	public final boolean onKeyLongPress( int keyCode, KeyEvent event ) {
		boolean result = true;
		if ( !destroyed ) {
			switch ( keyCode ) {
			case 23:
				if ( event.getRepeatCount() == 0 ) {
					return result;
				}
				break;
			case 27:
				if ( event.getRepeatCount() == 0 ) {
					return result;
				}
				break;
			case 82:
				if ( recording ) {
					return result;
				}
				break;
			default:
				break;
			}
			result = super.onKeyLongPress( keyCode, event );
		}
		return result;
	}
	
	public static boolean isCameraKey( int keyCode ) {
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_CAMERA:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Only a zero-length file is deleted, and outputFile is cleared only when the delete succeeds.
	 */
	private void deleteEmptyMediaFile() {
		if (outputFile != null) {
			final File file = new File(outputFile);
			if ((file.length() == 0L) && file.delete()) {
				StringBuilder str = new StringBuilder("Empty video file deleted: ").append( this.outputFile );
				outputFile = null;
			}
		}
	}
	
	/**
	 * The recording flag is set on the calling thread before any work is queued, so a second call
	 * in the meantime is ignored. Storage, recorder setup and start then run on the executor, and
	 * every failure path resets recording to false.
	 */
	public final void startRecording() {
		if(!recording){
			recording = true;
			updateElapsedTime();
			uiHandler.removeMessages(4);
			activity.getWindow().addFlags(128);
			AppSessionPrefs.getInstance().hideRateUsDialog();
			executor.execute(new Runnable() {
				private final CameraActivity provider = null;

				@Override
				public final void run() {
					checkStorage();
					if ( freeStorageBytes < 5000000L ) {
						recording = false;
						broadcastVideoCameraError();
					} else {
						initializeRecorder();
						if ( mediaRecorder == null ) {
							Log.e( "VideoCameraManager", "Fail to initialize media recorder" );
							recording = false;
						} else {
							recordStartMillis = SystemClock.uptimeMillis();
							if ( startMediaRecorder() ) {
								if ( provider != null ) {
									CameraActivity screen = provider;
								}
							} else {
								endRecording();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Throws if initializeRecorder did not prepare the recorder. Before starting, it broadcasts a
	 * pause command to music playback. On a start failure it frees the recorder, relocks the
	 * camera that initializeRecorder unlocked, and reports the error.
	 */
	final boolean startMediaRecorder() {
		boolean flag;
		flag = false;
		if (recorderPrepared == false) {
			throw new IllegalStateException("media recorder not prepared");
		} else {
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "pause");
			activity.sendBroadcast(intent);

			try {
				mediaRecorder.start();
				flag = true;
			} catch (RuntimeException ex) {
				Log.e("VideoCameraManager", "Could not start media recorder!", ex);
				releaseMediaRecorder();
				recording = false;
				activity.onRecordingError();
				camera.lock();
				broadcastVideoCameraError();
			}
		}
		return flag;
	}
	
	public final void endRecording() {
		stopRecording(null);
	}
	
	/**
	 * Stores the callback in a field for stopRecordingTask, then queues the stop. This does
	 * nothing when no recording is active.
	 */
	public final void stopRecording( ResultCallback callback ) {
		if ( recording ) {
			resultCallback = callback;
			scheduleStop();
		}
	}
	
	final void scheduleStop() {
		executor.execute( stopRecordingTask );
	}
	
	/**
	 * Runs on the executor. Example with minRecordMillis 2000: stopping 1500 ms after start counts
	 * as too short, and the file is deleted through onRecordingStopped with a null path sent to
	 * the callback. Otherwise the path is remembered, stored in preferences if a phone call
	 * interrupted it, and sent to the callback.
	 */
	final boolean finishRecording( ResultCallback callback ) {
		boolean result = true;
		if ( recording ) {
			boolean tooShort = ( SystemClock.uptimeMillis() - recordStartMillis ) < minRecordMillis;
			// State flags are cleared before stopping, so recording is already false when
			// resetPreviewResolution checks it in the finally block.
			recorderPrepared = false;
			paused = false;
			recording = false;
			String endedOutputFile = outputFile;
			try {
				MediaRecorder mediaRecorder1 = mediaRecorder;
				if ( mediaRecorder1 != null ) {
					// The info listener is removed before stop, so no max-duration event can
					// re-enter while stopping.
					mediaRecorder1.setOnInfoListener( null );
					mediaRecorder1.stop();
				}
				if ( tooShort ) {
					Log.e( "VideoCameraManager", "Video too short - deleting" );
					onRecordingStopped( endedOutputFile, true, callback );
				} else {
					lastVideoPath = endedOutputFile;
					if ( endedOutputFile != null ) {
						if ( PhoneCallChecker.wasPhoneCallReceived() || PhoneCallChecker.isCallActive() ) {
							preferences.edit().putString( "VideoBeforePhoneCall", endedOutputFile ).commit();
						}
						if ( callback != null ) {
							callback.onPathResult( endedOutputFile );
						}
					}
				}
			} catch ( Exception e ) {
				Log.e( "VideoCameraManager", "stop video error", e );
				onRecordingStopped( endedOutputFile, tooShort, callback );
				result = false;
			} finally {
				// Cleanup runs on every outcome: the recorder is reset and released, which deletes
				// an empty output file, and the preview size is restored.
				resetMediaRecorder();
				releaseMediaRecorder();
				resetPreviewResolution();
			}
			
			uiHandler.sendEmptyMessage( 11 );
		} else {
			result = false;
		}
		
        scheduleFocusRetry();
        AppSessionPrefs.getInstance().allowRateUsDialog();
        
		return result;
	}
	
	 /**
	  * Deletes the file and forgets lastVideoPath if it pointed there. A short clip sends what 14
	  * unless the activity is finishing, and reports null to the callback on the UI thread. A
	  * failed stop broadcasts the camera error event.
	  */
	 private void onRecordingStopped( String recordingFile, boolean wasShort, final ResultCallback callback ) {
	        if ( recordingFile != null && new File( recordingFile ).delete() && recordingFile.equals( lastVideoPath ) ) {
	            lastVideoPath = null;
	        }
	        
	        if ( wasShort ) {
	            if ( !activity.isFinishing() ) {
	                uiHandler.sendEmptyMessage( 14 );
	            }
	            if ( callback != null ) {
	                activity.runOnUiThread( new Runnable() {
	                    @Override
	                    public void run() {
	                        callback.onPathResult( (String )null );

						}
	                });
	            }
	        } else {
	            broadcastVideoCameraError();
	        }
	    }
	 
	 /**
	  * Sends the VIDEO_CAMERA_ERROR_EVENT type through the app-wide context, so it works without
	  * an activity reference.
	  */
	 static void broadcastVideoCameraError() {
			Intent intent = new Intent(HomeScreen.databaseChangeAction);
			intent.putExtra( "broadcast_action_type", UiEvent.VIDEO_CAMERA_ERROR_EVENT.name() );
			GlobalContext.getInstance().sendBroadcast( intent );
		}
	
	/**
	 * Keeps the screen on and restarts a 120,000 ms (two minute) countdown as what 4, after
	 * removing any pending one.
	 */
	final void scheduleIdleTimeout() {
		uiHandler.removeMessages(4);
		activity.getWindow().addFlags(128);
		uiHandler.sendEmptyMessageDelayed(4, 120000L);
	}
	
	private long getElapsedTime() {
		return recordedMillis + accumulatedMillis;
	}
	
	/**
	 * Does nothing unless recording and not paused. Example: at 2350 ms recorded the next what 5
	 * message is sent after 1000 - 350 = 650 ms, which lines up with the next whole second. With a
	 * 600,000 ms limit, nearMaxDuration turns true from 540,000 ms.
	 */
	final void updateElapsedTime() {
		if ((!recording) || (paused)) {
			return;
		}
		recordedMillis = SystemClock.uptimeMillis() - recordStartMillis;
		boolean nearMax = (maxDurationMillis != 0L)
				&& (getElapsedTime() >= (maxDurationMillis - 60000L));
		long second = getElapsedTime() / 1000L;
		if (nearMax) {
			Math.max(0L, maxDurationMillis - second);
		}
		boolean timeLapse = timeLapseEnabled;
		if (nearMaxDuration != nearMax) {
			nearMaxDuration = nearMax;
		}
		long millis = 1000L - recordedMillis % 1000L;
		uiHandler.sendEmptyMessageDelayed(5, millis);
	}
	
	@Override
    protected final void initCamera() {
        if(camera == null) {
        	return;
        }
        cameraParameters = camera.getParameters();
        
        List<Size> preferredSizes = cameraParameters.getSupportedVideoSizes();
        if( preferredSizes == null ) {
            preferredSizes = cameraParameters.getSupportedPreviewSizes();
        }

        double aspectRatio = this.pictureAspect;
        final int minVideoWidth = 320;
        List<Size> candidates = new ArrayList<Size>();
        for( Size size : preferredSizes ) {
            double diff = Math.abs(((double )size.width/ size.height) - aspectRatio);
            if( diff <= 0.05 ) {
                candidates.add( size );
            }
        }
        
        Collections.sort( candidates, new Comparator<Size>() {
            @Override
            public int compare( Size lhs, Size rhs ) {
                return ( lhs.width - rhs.width );
            }
        });

        int numCandidates = candidates.size();
        
        //preview: widest candidate that is at least the minimum width
        Size size = null;
        // The loop does not break, so the last qualifying candidate, the widest one at or above
        // 320, wins.
        for( int i = 0; i < numCandidates; i++ ) {
            Size currentSize = candidates.get( i );
            if ( currentSize.width >= minVideoWidth ) {
                size = currentSize;
            }                
        }
        
        //not successful, pickup previous size even if its not optimal
        if( size == null && numCandidates > 0 ) {
            size = candidates.get( numCandidates - 1 );
        }
        
        //This is preview requirement
        if ( size != null ) {
            previewWidth = size.width;
            previewHeight = size.height;
        }
        
        //video: narrowest candidate that is at least the minimum width
        size = null;
        for( int i = 0; i < numCandidates; i++ ) {
            Size currentSize = candidates.get( i );
            if ( currentSize.width >= minVideoWidth ) {
                size = currentSize; 
                break;
            }                
        }
        
        //not successful, pickup previous size even if its not optimal
        if( size == null && numCandidates > 0 ) {
            size = candidates.get( numCandidates - 1 );
        }

        if( size != null ) {
            videoWidth = size.width;
            videoHeight = size.height;

            if ( videoWidth == 320 && videoHeight == 240 ) {
                if( Build.HARDWARE.equals( "Sony" ) &&
                    Build.MODEL.equals( "C1504" ) ) {
                    videoWidth = 640;
                    videoHeight = 480;
                }
            }
        }
        double previewAspect = this.pictureAspect;
        
        // The activity receives height before width for a portrait layout. An unsupported preview
        // size falls back to getOptimalSize for the aspect.
        if ( containsSize( cameraParameters.getSupportedPreviewSizes(), previewWidth, previewHeight ) ) {
            cameraParameters.setPreviewSize( previewWidth, previewHeight );
            activity.setPreviewSize( previewHeight, previewWidth );
        } else {
            size = getOptimalSize( cameraParameters.getSupportedPreviewSizes(), previewAspect );
            cameraParameters.setPreviewSize( size.width, size.height );
            activity.setPreviewSize( size.height, size.width );//switch to portrait
        }
        
        //FRAMERATE
        cameraParameters.setPreviewFrameRate( camcorderProfile.videoFrameRate );
        
        //PICTURE SIZE
        String pictureSizeStr = preferences.getString( "pref_camera_picturesize_key", null );
        if ( pictureSizeStr == null )
            CameraSettings.initialPictureSize( activity, cameraParameters, "pref_camera_picturesize_key" );
        else {
            List<Size> supported = cameraParameters.getSupportedPictureSizes();
            if ( supported != null )
                CameraSettings.setPictureSize( pictureSizeStr, supported, cameraParameters );
        }
        size = cameraParameters.getPictureSize();
        if ( size != null )
            cameraParameters.setPictureSize( size.width, size.height );
        
      //FLASHMODE
        String flashMode = preferences.getString( "pref_camera_video_flashmode_key", Camera.Parameters.FLASH_MODE_OFF );
        // A preferred flash mode or white balance is applied only if the camera lists it.
        // Otherwise the current value is read back.
        if ( listContains( flashMode, cameraParameters.getSupportedFlashModes() ) ) {
            cameraParameters.setFlashMode( flashMode );
        } else {
            flashMode = cameraParameters.getFlashMode();
            if ( flashMode == null ) {
                flashMode = activity.getString( R.string.pref_camera_flashmode_no_flash );
            }
        }
        
      //WHITE BALANCE
        String whiteBalance = preferences.getString( "pref_camera_whitebalance_key", Camera.Parameters.WHITE_BALANCE_AUTO );
        if ( listContains( whiteBalance, cameraParameters.getSupportedWhiteBalance() ) ) {
            cameraParameters.setWhiteBalance( whiteBalance );
        } else {
            whiteBalance = cameraParameters.getWhiteBalance();
        }
        
      //FOCUSMODE
        if ( listContains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, cameraParameters.getSupportedFocusModes() ) ) {
            pictureMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            cameraParameters.setFocusMode( pictureMode );
        }
        
        if( !Build.MANUFACTURER.contains( "samsung" ) ) {
            cameraParameters.setRecordingHint( true );
        }
        
        //For Video Stabilization
        if( "true".equals( cameraParameters.get( "video-stabilization-supported" ) ) ) {
            cameraParameters.set( "video-stabilization", "true" );
        }
        
        //Jpeg quality
        int jpegQuality = CameraProfile.getJpegEncodingQualityParameter( cameraIndex, CameraProfile.QUALITY_HIGH );
        cameraParameters.setJpegQuality( jpegQuality );
        
        
        //EFFECTS
        if ( colorEffect != null ) {
            cameraParameters.setColorEffect( colorEffect );
        }
        
        // SCENE MODE
        if ( sceneMode != null ) {
            List<String> supportedScenes = cameraParameters.getSupportedSceneModes();
            if ( supportedScenes != null && supportedScenes.contains( sceneMode ) ) {
                cameraParameters.setSceneMode( sceneMode );
            }
        }

        // A rejected parameter set is ignored. Parameters are then re-read so cameraParameters
        // matches what the driver actually holds.
        try {
            camera.setParameters(cameraParameters);
        } catch ( Exception e ) {
            StringBuilder str = (new StringBuilder( "Error setting parameters = " )).append( e );
        }
        cameraParameters = camera.getParameters();
    }
	
	/**
	 * Keeps the recorder object for reuse, while releaseMediaRecorder frees and nulls it. Both
	 * delete an empty output file first, which needs outputFile still set.
	 */
	private void resetMediaRecorder() {
		MediaRecorder mediaRecorder1 = mediaRecorder;
		if ( mediaRecorder1 != null ) {
			deleteEmptyMediaFile();
			mediaRecorder1.reset();
			recorderPrepared = false;
		}
	}
	
	final void releaseMediaRecorder() {
		MediaRecorder mediaRecorder1 = mediaRecorder;
		if ( mediaRecorder1 != null ) {
			deleteEmptyMediaFile();
			mediaRecorder1.release();
			mediaRecorder = null;
			recorderPrepared = false;
		}
		outputFile = null;
	}
	
	/**
	 * Ignored while recording or after onPause. Otherwise it moves to the next id modulo
	 * captureMode, saves it as preferred, and reopens and configures with the new local
	 * preferences. The listener's start and finish callbacks bracket the switch.
	 */
	public final void switchCamera() {
		if (recording) {
			return;
		}
		int index = (cameraIndex + 1) % captureMode;
		if (destroyed) {
			return;
		}
		cameraIndex = index;
		CameraSettings.writePreferredCameraId(preferences, index);
		if (listener != null) {
			listener.onCaptureStarted();
		}
		stopRecording((ResultCallback) null);
		releaseOnError();
		preferences.setLocalId(activity, cameraIndex);
		CameraSettings.upgradeLocalPreferences(preferences.getLocal());
		configureCamera();
		restartPreview();
		if (listener != null) {
			listener.onCaptureFinished();
		}
	}
	
	public final boolean isFrontCamera() {
		return ( cameraIndex == 1 );
	}
	
	/**
	 * Returns false and shows an alert if the preview cannot restart, including on the
	 * RuntimeException from startPreview2.
	 */
	private boolean restartPreview() {
		boolean result = true;
		try {
			startPreview2();
		} catch (Exception ex) {
			Resources resources = activity.getResources();
			CameraUtil.showAlertDialog(activity,
					resources.getString(R.string.camera_error_title),
					resources.getString(R.string.cannot_connect_camera));
			result = false;
		}
		return result;
	}
	
	/**
	 * Passes the camera's supported color effects to the manager when parameters are already
	 * loaded.
	 */
	public final void setFilterListener(EffectsManager effectsManager) {
		filterListener = effectsManager;
		if ((effectsManager != null) && (cameraParameters != null)) {
			effectsManager.setAvailableEffects(cameraParameters
					.getSupportedColorEffects());
		}
	}
	
	/**
	 * Sets the input mode to TEXT, VOICE or none for the effect. A selectable effect becomes
	 * colorEffect and is applied through initCamera. Then a broadcast asks for the name animation,
	 * with text and voice effects on black and the direction flag set to the opposite of
	 * swipeRight.
	 */
	public final void showFilterName(String filterName, boolean swipeRight) {
		if (filterName != null) {
			HomeScreen localMirageHomeScreen = (HomeScreen) previewLayout.getContext();
			boolean bool1 = filterListener.isTextEffect(filterName);
			boolean bool2 = filterListener.isVoiceEffect(filterName);
			final MessageType messageType = bool1 ? MessageType.TEXT : bool2 ? MessageType.VOICE : null;
			localMirageHomeScreen.setInputMode( messageType );
			int j;
			if ((filterListener != null)
					&& (filterListener.isSelectable(filterName))) {
				colorEffect = filterName;
				initCamera();
			}
			if ((bool1) || (bool2)) {
				j = R.color.mirage_black;
			} else {
				j = R.color.mirage_common_background;
			}

			String title = filterListener.localizeEffect(filterName);
			Intent localIntent = new Intent();
			localIntent.setAction( HomeScreen.databaseChangeAction);
			localIntent.putExtra( "animation_direction", !swipeRight );
			localIntent.putExtra( "animation_title", title );
			localIntent.putExtra( "animation_color_res_id", j );
			localIntent.putExtra( "broadcast_action_type", UiEvent.SHOW_FILTER_NAME_WITH_ANIMATION.name() );
			GlobalContext.getInstance().sendBroadcast( localIntent );
		}
	}
	
	/**
	 * Runs after a stop. It relocks the camera that was unlocked for the recorder, and reapplies
	 * the preview size chosen by initCamera before restarting the preview.
	 */
	private void resetPreviewResolution() {
        if ( previewing && !recording && camera != null) {
            camera.stopPreview();
            camera.lock();
            StringBuilder str = ( new StringBuilder( "resetPreviewResolution E = " ) ).append( previewWidth ).append( "X" ).append( previewHeight );
            cameraParameters = camera.getParameters();
            cameraParameters.setPreviewSize( previewWidth, previewHeight );

            try {
                camera.setParameters(cameraParameters);
            } catch ( Exception e ) {
                StringBuilder str2 = (new StringBuilder( "Error setting parameters = " )).append( e );
            }
            camera.startPreview();
        }
    }
	
	@Override
	public final boolean onTouch( View view, MotionEvent event ) {
		boolean result = false;
        if ( !destroyed && camera != null && focusSupported){
            result = focusManager.onTouch( view, event );
        }
        return result;
    }

	@Override
	public final void onSurfaceReady() {
	}

	@Override
	public final void onClick(View view) {
	}

	@Override
	public final void onInfo(MediaRecorder mr, int what, int extra) {
		StringBuilder str = new StringBuilder("Info ").append(what).append( ":" ).append(extra);
		if(what == 800) {
			recordStartMillis = 0L;
			stopRecording((ResultCallback)null);
		}
	}
	
	@Override
	public final void onError(MediaRecorder mr, int what, int extra) {
		Log.e("VideoCameraManager", "Error " + what + ":" + extra);
		recordStartMillis = 0L;
		stopRecording( (ResultCallback) null);
	}

	/**
	 * Path that finishRecording stored when a phone call came during recording, or null when none
	 * was stored.
	 */
	public final String getVideoBeforePhoneCall() {
		return preferences.getString("VideoBeforePhoneCall", null);
	}

	public final void clearVideoBeforePhoneCall() {
		preferences.edit().remove("VideoBeforePhoneCall").apply();
	}
	
	public final void setListener(CaptureListener captureListener) {
		listener = captureListener;
	}
	
	public final String getFilterName(){
		return filterListener != null ? filterListener.getCurrentEffectName() : null;
	}

}
