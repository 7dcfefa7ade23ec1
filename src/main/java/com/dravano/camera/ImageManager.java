package com.dravano.camera;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a captured picture to its file.
 */
public final class ImageManager
{
    private ImageManager()
    {
    }

    /**
     * Writes the JPEG data, or the bitmap as JPEG when there is none, and puts the picture's EXIF
     * rotation in degrees into degree[0]. Returns the file's Uri, or null when writing failed.
     */
    public static Uri addImage(File file, Bitmap bitmap, byte[] jpegData, int[] degree)
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            if (jpegData != null)
                out.write(jpegData);
            else
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        }
        catch (IOException e)
        {
            Log.e("ImageManager", "Failed to write image", e);
            CameraUtil.closeQuietly(out);
            return null;
        }
        degree[0] = getExifOrientation(file.getPath());
        return Uri.fromFile(file);
    }

    private static int getExifOrientation(String path)
    {
        try
        {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
            }
        }
        catch (IOException e)
        {
            return 0;
        }
    }
}
