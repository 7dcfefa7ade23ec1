/*
 * Keeps one shared registry of ServiceEntry objects, keyed by entry name, plus an on/off switch,
 * and stores the whole object in a private app file with Java serialization. getInstance loads the
 * saved copy on first use. When nothing can be read, it falls back to a new, disabled, empty
 * manager. containsContact and isAddAutomaticallyFor report false while the switch is off or no
 * entry exists. Changes stay in memory until save() writes the shared instance back.
 */
package com.priberio.mirage.contacts.services;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dravano.application.GlobalContext;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message3;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ServiceContactsManager implements Serializable {
    /**
     * Saved files read back only while this value matches. On a mismatch, readObject throws an
     * IOException, load returns null and getInstance starts over with an empty manager.
     */
    private static final long serialVersionUID = -920743804146131426L;
    private boolean enabled;
    private Map<String, ServiceEntry> services;
    /**
     * Static fields are not serialized, so the saved file holds only enabled and services.
     */
    private static ServiceContactsManager instance;
    private static String logTag = "ServicesContactsManager";
    private static String fileName = "service_contacts";
    
    public static ServiceContactsManager getInstance() {
        if (instance == null) {
            // load returns null when the file is missing, unreadable or from another class
            // version.
            instance = ServiceContactsManager.load();
        }
        
        if (instance == null) {
            instance = new ServiceContactsManager();
        }
        
        return instance;
    }
    
    public final void clear() {
        if (services != null) {
            services.clear();
        }
    }
    
    public final synchronized void addService(ServiceEntry service) {
        if (services == null) {
            services = new HashMap<String, ServiceEntry>();
        }
        
        services.put(service.getName(), service);
    }
    
    public final boolean containsContact(Media media) {
        if (services == null ||
            !isEnabled() ||
            !(media instanceof Message3)) {
            return false;
        }
        
        // The key checked is the message's getUrl2 value, matched against the names that entries
        // were added under.
        return services.containsKey(((Message3) media).getUrl2());
    }
    
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public final boolean isEnabled() {
        return enabled;
    }
    
    public final ServiceEntry getService(String name) {
        return services == null ? null : services.get(name);
    }
    
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // getApplicationInfo throws NameNotFoundException for a package that is not installed, and
        // that is the only case that turns this to false.
        boolean result = true;
        
        try {
            packageManager.getApplicationInfo(packageName, 0);
        } catch(PackageManager.NameNotFoundException e) {
            result = false;
            
            new StringBuilder().append(packageName).append("not found");
        }
        
        return result;
    }
    
    public final boolean isAddAutomaticallyFor(String packageName) {
        // False when no entries exist, the switch is off or the key is absent; otherwise the
        // stored entry's AddAutomatically flag decides.
        return services == null ? false : !isEnabled() ? false : services.containsKey(packageName) ? services.get(packageName).isAddAutomatically() : false;
    }
    
    public static void save() {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        
        try {
            // Mode 0 is Context.MODE_PRIVATE, so each save replaces the previous file.
            fileOutputStream = GlobalContext.getInstance().openFileOutput(fileName, 0);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(instance);
            // Forces the written bytes to storage before the stream is closed.
            fileOutputStream.getFD().sync();
        } catch(FileNotFoundException e) {
        } catch(IOException e) {
        } finally {
            // Closing the object stream also closes the file stream beneath it. The file stream is
            // closed on its own only if the object stream was never built.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch(IOException e) {
                }
            } else if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch(IOException e) {
                }
            }
        }
    }
    
    private static ServiceContactsManager load() {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        
        try {
            fileInputStream = GlobalContext.getInstance().getApplicationContext().openFileInput(fileName);
            objectInputStream = new ObjectInputStream(fileInputStream);
            return (ServiceContactsManager) objectInputStream.readObject();
        } catch(FileNotFoundException e) {
        } catch(IOException e) {
        } catch(ClassNotFoundException e) {
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch(IOException e) {
                }
            } else if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch(IOException e) {
                }
            }
        }
        
        return null;
    }
}
