package com.dravano.ui.photo.picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.dravano.log.LogUtil;
import com.dravano.session.SocialShare;
import com.priberio.mirage.data.ContactRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's one photo picker. It offers the gallery and the camera in one chooser, or the camera
 * alone, and turns the result into a scaled JPEG copy in the cache folder, which the caller may
 * upload and delete. The last copy stays available through getResultUri().
 */
public final class CameraLauncher {

	static final int REQUEST_PICK_PHOTO = 7301;
	static final int REQUEST_CAPTURE = 7302;

	/** Longest side of the prepared copy, in pixels. */
	private static final int MAX_SIDE = 640;

	private static CameraLauncher instance;

	private static boolean pending;

	private static String capturedImagePath;

	private Uri resultUri;

	private CameraLauncher() {
	}

	public static synchronized CameraLauncher getInstance(Activity activity) {
		if (instance == null) {
			instance = new CameraLauncher();
		}
		return instance;
	}

	public Uri getResultUri() {
		return resultUri;
	}

	/** Whether a pick was started and its result has not come back yet. */
	public static boolean hasPendingPhoto() {
		return pending;
	}

	public static boolean hasCapturedImage() {
		return capturedImagePath != null && new File(capturedImagePath).exists();
	}

	public static void showPhotoOptions(Activity activity) {
		pending = true;
		activity.startActivityForResult(chooser(), REQUEST_PICK_PHOTO);
	}

	public static void pickPhoto(Fragment fragment) {
		pending = true;
		fragment.startActivityForResult(chooser(), REQUEST_PICK_PHOTO);
	}

	/** Opens the camera alone; its picture becomes the captured image. */
	public static void launch(Activity activity) {
		pending = true;
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
	}

	/**
	 * Takes an image that is already on the device as the captured image and makes the invite
	 * images from it, which SocialShare's listener hears of.
	 */
	public static void launchWithImage(Activity activity, String path) {
		capturedImagePath = path;
		SocialShare.shareToSocial(path, ContactRepository.getInstance().getSelfContact().getUrl2());
	}

	private static Intent chooser() {
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
		gallery.setType("image/*");
		Intent chooser = Intent.createChooser(gallery, null);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
		return chooser;
	}

	/**
	 * Answers only this picker's requests, and only a successful one: the callback hears
	 * onPhotoLoading at once, and onPhotoReady on the UI thread once the copy is written (with
	 * null when the image could not be read).
	 */
	public static void handleResult(int requestCode, int resultCode, final Intent data, final Activity activity, final PhotoPickerCallback callback) {
		if (requestCode != REQUEST_PICK_PHOTO && requestCode != REQUEST_CAPTURE) {
			return;
		}
		pending = false;
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		final boolean capture = requestCode == REQUEST_CAPTURE;
		callback.onPhotoLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Uri uri = prepare(activity, data);
				getInstance(activity).resultUri = uri;
				if (capture && uri != null) {
					capturedImagePath = uri.getPath();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onPhotoReady(uri);
					}
				});
			}
		}, "CameraLauncher").start();
	}

	/** A gallery pick brings a content Uri; the camera without an output file brings a bitmap. */
	static Uri prepare(Activity activity, Intent data) {
		try {
			Bitmap bitmap;
			if (data.getData() != null) {
				InputStream in = activity.getContentResolver().openInputStream(data.getData());
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				try {
					BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
				options.inSampleSize = 1;
				while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				in = activity.getContentResolver().openInputStream(data.getData());
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
			} else {
				bitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
			}
			if (bitmap == null) {
				return null;
			}
			float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			if (scale < 1f) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
			}
			File file = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return Uri.fromFile(file);
		} catch (Exception e) {
			LogUtil.logError("CameraLauncher", e);
			return null;
		}
	}
}
