package com.dravano.camera;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.WeakHashMap;

/**
 * The camera settings of one activity: a global store and the store of the current camera id.
 * Reads look in the camera's store first; edit() writes to the global store.
 */
public final class CameraPrefs
{
    private static final WeakHashMap<Context, CameraPrefs> instances = new WeakHashMap<Context, CameraPrefs>();
    private final SharedPreferences global;
    private SharedPreferences local;

    private CameraPrefs(Context context)
    {
        global = context.getSharedPreferences(context.getPackageName() + "_preferences_camera", Context.MODE_PRIVATE);
    }

    /**
     * One instance per context, so the settings helpers reach the store the controller set up.
     */
    public static synchronized CameraPrefs get(Context context)
    {
        CameraPrefs prefs = instances.get(context);
        if (prefs == null)
        {
            prefs = new CameraPrefs(context);
            instances.put(context, prefs);
        }
        return prefs;
    }

    public void setLocalId(Context context, int cameraId)
    {
        local = context.getSharedPreferences(context.getPackageName() + "_preferences_" + cameraId, Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobal()
    {
        return global;
    }

    public SharedPreferences getLocal()
    {
        return local;
    }

    public String getString(String key, String defValue)
    {
        if (local != null && local.contains(key))
            return local.getString(key, defValue);
        return global.getString(key, defValue);
    }

    public SharedPreferences.Editor edit()
    {
        return global.edit();
    }
}
