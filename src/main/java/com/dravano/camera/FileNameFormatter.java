/*
 * Holds a SimpleDateFormat built from a pattern string; CameraUtil.init creates one from a string
 * resource.
 */
package com.dravano.camera;

import java.text.SimpleDateFormat;

final class FileNameFormatter
{
    private SimpleDateFormat formatter;

    public FileNameFormatter(String formatString)
    {
        formatter = new SimpleDateFormat(formatString);
    }
}
