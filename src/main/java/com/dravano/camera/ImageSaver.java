/*
 * Writes camera pictures to a timestamped JPEG for VideoCameraManager. saveBitmap registers the
 * file through ImageManager and decodes it back. It rotates the image by the degrees read back
 * from ImageManager, runs BitmapUtil.transform, and overwrites the file at full quality. savedUri
 * holds the latest result and is null after a failure, which also sets saveFailed.
 */
package com.dravano.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.dravano.application.GlobalContext;
import com.dravano.camera.effects.BitmapUtils;
import com.dravano.config3.FileUtils;
import com.dravano.enummap.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;

final class ImageSaver
{
	final VideoCameraManager owner;
	Uri savedUri;
	private boolean saveFailed;
	private Bitmap bitmap;

	private ImageSaver(VideoCameraManager videocameramanager)
	{
		owner = videocameramanager;
		saveFailed = false;
	}

	/**
	 * The byte argument is ignored; this signature just delegates to the private constructor.
	 */
	ImageSaver(VideoCameraManager videocameramanager, byte byte0)
	{
		this(videocameramanager);
	}

	public final Uri getSavedUri()
	{
		return savedUri;
	}

	/**
	 * The picture saveImage writes next.
	 */
	public final void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	/**
	 * Saves the bitmap set last; the saved file's path, or null when saving failed.
	 */
	public final String saveImage()
	{
		// savedUri is cleared first, so the returned path reflects only this save.
		savedUri = null;
		saveBitmap(null, bitmap);
		return savedUri == null ? null : savedUri.getPath();
	}

	/**
	 * Saves the JPEG bytes and returns the rotation applied, or 0 on failure. When
	 * owner.broadcastNewPicture is false, a NEW_PICTURE broadcast with savedUri follows the save;
	 * savedUri is null if the save failed.
	 */
	public final int saveJpeg(byte[] abyte)
	{
		int i = 0;
		// Null data throws NullPointerException before any file is created.
		CameraUtil.requireNonNull(abyte);
		if(!owner.broadcastNewPicture) {
			i = saveBitmap(abyte, null);
			owner.activity.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", savedUri));
		}
		else {
			i = saveBitmap(abyte, null);
		}
		return i;
	}

	final int saveBitmap(byte[] abyte, Bitmap bitmap) {

		try
		{
			Uri uri;
			Bitmap bitmap1;
				String s = CameraUtil.createFileName(System.currentTimeMillis(), false) + ".jpg";

				File file = FileUtils.createFile(s, true);

				// The one-element array is read back after addImage as the image rotation in
				// degrees.
				int local_result[] = { 0 };
				uri = ImageManager.addImage(file, bitmap, abyte, local_result);

				BitmapUtils l = new BitmapUtils(GlobalContext.getInstance());
				Bitmap bitmap2 = BitmapUtils.decodeSampled(uri);
				// A wider-than-tall image reported at 0 or 180 is rotated by 270 instead. Example:
				// 1920x1080 at 0 becomes 1080x1920.
				if(bitmap2.getWidth() > bitmap2.getHeight() && local_result[0] % 180 == 0) local_result[0] = 270;
				bitmap1 = bitmap2;
				// With rotation 0 the decoded bitmap is used as it is, and bitmap1 and bitmap2 are
				// the same object.
				if(local_result[0] != 0) {
					Matrix matrix = new Matrix();
					matrix.setRotate(local_result[0]);
					// draw the decoded bitmap rotated into a new bitmap
					int width = bitmap2.getWidth();
					int height = bitmap2.getHeight();
					Canvas canvas = new Canvas();
					Paint paint;
					if(matrix.isIdentity()) {
						bitmap1 = Bitmap.createBitmap(width, height, bitmap2.getConfig());
						paint = null;
					} else {
						// The rotated source rectangle sets the target size. Translating by its
						// negative origin brings the image back into view: at 90° the range 0..W,
						// 0..H maps to -H..0, 0..W, so the canvas shifts right by H.
						RectF bounds = new RectF(0.0F, 0.0F, width, height);
						matrix.mapRect(bounds);
						bitmap1 = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), bitmap2.getConfig());
						canvas.translate(-bounds.left, -bounds.top);
						canvas.concat(matrix);
						paint = new Paint(Paint.FILTER_BITMAP_FLAG);
						// Anti-aliasing is needed only for rotations that are not multiples of 90.
						if(!matrix.rectStaysRect()) {
							paint.setAntiAlias(true);
						}
					}
					bitmap1.setDensity(bitmap2.getDensity());
					canvas.setBitmap(bitmap1);
					// The canvas matrix applies here, so the whole source lands rotated in
					// bitmap1.
					canvas.drawBitmap(bitmap2, new Rect(0, 0, width, height), new RectF(0.0F, 0.0F, width, height), paint);
					bitmap2.recycle();
				}
                Bitmap bitmap3 = BitmapUtil.transform(bitmap1, false);

				// The file ImageManager registered is overwritten in place, with its path resolved
				// from the Uri.
				String s1 = l.getPathFromUri(uri);
				FileOutputStream s2 = null;
				try {
					// A failed compress or write sets uri to null, which marks the save as failed
					// below.
					s2 = new FileOutputStream(s1);
					// Quality 100 keeps the JPEG compression loss to a minimum.
					if(!bitmap3.compress(Bitmap.CompressFormat.JPEG, 100, s2)) uri = null;
				} catch (Exception e) {
					Log.e("BitmapUtils", "Failed to save a Bitmap to Uri : " , e);
					uri = null;
				} finally {
					try {
						s2.close();
					} catch (Throwable e) {
					}
				}

		        bitmap2.recycle();
		        bitmap1.recycle();
		        bitmap3.recycle();

	        savedUri = uri;
	        if(savedUri == null)
	            saveFailed = true;
	        return local_result[0];
		} catch (Exception e) {
			Log.e("VideoCameraManager", "Exception while compressing image.", e);
			savedUri = null;
			saveFailed = true;
		}
		return 0;
	}
}
