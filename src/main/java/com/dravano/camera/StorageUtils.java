/*
 * Locates the DCIM/Camera folder on external storage and reports its free space in bytes. The
 * static initializer fixes both paths and a bucket id when the class loads.
 */
package com.dravano.camera;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public final class StorageUtils
{

    public static final String dcimDirectory;
    public static final String cameraDirectory;
    public static final String bucketId;

    // -1: unavailable, -2: storage still being checked, -3: free space unknown
    public static long getAvailableSpace()
    {
        String s = Environment.getExternalStorageState();
        if ("checking".equals(s))
            return -2L;
        if (!"mounted".equals(s))
            return -1L;
        // mkdirs creates the folder if needed. If the result is not a writable directory, -1 is
        // returned.
        File file = new File(cameraDirectory);
        file.mkdirs();
        if ((file.isDirectory()) && (file.canWrite()))
        {
			long l = file.getUsableSpace();
			// A usable-space value of 0 falls back to StatFs, and -3 is returned if that also
			// fails. Example: 1000 available blocks of 4096 bytes gives 4096000.
			if(l == 0L) {
				l = -3;
	            try
	            {
	                StatFs statfs = new StatFs(cameraDirectory);
	                // Both values are cast to long before multiplying, so large volumes do not
	                // overflow int.
	                l = (long)statfs.getAvailableBlocks() * (long)statfs.getBlockSize();
	            }
	            catch(Exception e) {

	            }
			}
			return l;
        } else
        {
            return -1L;
        }
    }

    static {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcimDirectory = file.toString();
        cameraDirectory = new StringBuilder(String.valueOf(dcimDirectory)).append("/Camera").toString();
        // The bucket id is the decimal hash code of the lower-cased camera path, so it can be
        // negative.
        bucketId = String.valueOf(cameraDirectory.toLowerCase().hashCode());
    }
}
