/*
 * Keeps the last capture's Uri and bitmap and moves them to and from a file: saveTo writes the Uri
 * as a writeUTF string followed by the JPEG, and loadFrom reads that string and then decodes the
 * rest of the stream as the image, so the two layouts must stay in step. The saved flag marks a
 * thumbnail read from, or written to, the file.
 */
package com.dravano.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The last capture's Uri and small picture, kept in a file across launches: the Uri as text, then
 * the picture as JPEG.
 */
public final class Thumbnail
{
    private final Uri uri;
    private final Bitmap bitmap;
    private boolean saved;

    private Thumbnail(Uri uri, Bitmap bitmap)
    {
        this.uri = uri;
        this.bitmap = bitmap;
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public static Thumbnail loadFrom(File file)
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // A truncated or empty file makes readUTF throw EOFException, an IOException, so the
            // result is null.
            Uri uri = Uri.parse(in.readUTF());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                return null;
            Thumbnail thumbnail = new Thumbnail(uri, bitmap);
            // It came from the file, so the file already matches it.
            thumbnail.saved = true;
            return thumbnail;
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            CameraUtil.closeQuietly(in);
        }
    }

    public boolean isSaved()
    {
        return saved;
    }

    public void saveTo(File file)
    {
        DataOutputStream out = null;
        try
        {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeUTF(uri.toString());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Closing here makes a failure while flushing the buffered JPEG reach the catch, which
            // leaves saved false.
            out.close();
            saved = true;
        }
        catch (IOException e)
        {
            Log.e("Thumbnail", "Fail to store thumbnail", e);
        }
        finally
        {
            CameraUtil.closeQuietly(out);
        }
    }
}
