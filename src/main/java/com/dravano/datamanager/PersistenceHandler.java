/*
 * Runs on the persistence thread's Looper and acts on the codes DataPersistenceManager posts: 2
 * restores the serialized container into the manager's fields, 3 deletes the file, and any other
 * code is ignored. A restore reads the whole container and then replaces each manager list in
 * turn. Afterwards, whether reading succeeded or not, it runs and clears the manager's pending
 * callback and broadcasts a cache update.
 */
package com.dravano.datamanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.dravano.application.GlobalContext;
import com.dravano.ui.HomeScreen;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * 
 * handle the persistence of the consolidated data model
 *
 */
@SuppressLint("HandlerLeak")
final class PersistenceHandler extends Handler{

	private final Context context;
    final DataPersistenceManager manager;

    PersistenceHandler(DataPersistenceManager manager) {
        context = GlobalContext.getInstance();
        this.manager = manager;
    }

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
    	case 2: // restore persisted data
            // uptimeMillis is monotonic, so the measured restore time is unaffected by wall-clock
            // changes.
            long start = SystemClock.uptimeMillis();
            handleRestoreData();
            long end = SystemClock.uptimeMillis();
            new StringBuilder().append("restore from persist time = ").append((end - start));
            break;
            
		case 3: // delete persisted data
			handleDeleteAllData();
			break;
		}
	}

    private void handleDeleteAllData() {
        context.deleteFile(DataPersistenceContainer.PERSISTENCE_FILE_NAME);
    }



    private void handleRestoreData() {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
       
        try {
            fis = context.openFileInput(DataPersistenceContainer.PERSISTENCE_FILE_NAME);
            ois = new ObjectInputStream(fis);

            // Throws if the file is missing, corrupt or written with another serialVersionUID; the
            // catch below then leaves the manager's data untouched.
            DataPersistenceContainer container = (DataPersistenceContainer)ois.readObject();
                       
            manager.messages.clear();
            // A null messages list still leaves the manager's messages cleared, so the restored
            // model simply has no messages.
            if(container.messages != null){
            	manager.messages.addAll(container.messages);
            }

            manager.meContact = container.meContact;
            manager.contacts.clear();
            manager.contacts.addAll(container.contacts);
            manager.removedContacts.clear();
            manager.removedContacts.addAll(container.removedContacts);
            
        } catch (Throwable t) {
            Log.e("DataManager", "Failed to restore from persistent storage", t);
        } finally {
            // Closing the ObjectInputStream also closes the FileInputStream it wraps, so fis is
            // closed directly only when the object stream was never created.
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }

        if(manager.callback != null){
            manager.callback.refresh();
            // Cleared so each stored callback fires once, for the restore it was registered with.
            manager.callback = null;
        }
        HomeScreen.broadcastCacheUpdate();
    }
    
}
