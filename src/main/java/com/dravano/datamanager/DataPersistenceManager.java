/*
 * Keeps the in-memory model (messages, contacts, removed contacts and the user's own contact) and
 * a dedicated background thread on which a PersistenceHandler restores or deletes the persisted
 * file. The singleton's constructor starts that thread. run binds the handler to the thread's
 * Looper and wakes any caller blocked in restore or clearPersistedData. Those callers wait until
 * the handler exists, then post code 2 (restore) or 3 (delete). The handler writes into these
 * package-visible fields directly, and the getters hand out the live lists themselves.
 */
package com.dravano.datamanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;

import com.dravano.application.GlobalContext;
import com.dravano.entities.Contact;
import com.dravano.entities.MeContact;
import com.dravano.entities.Message;
import com.dravano.ui.contactsListScreen.BasicContact;
import com.priberio.mirage.Refreshable;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the persistence of Data.
 */

@SuppressLint("UseSparseArrays")
public class DataPersistenceManager implements Runnable {

    private static DataPersistenceManager instance;
    
    final List<Message> messages = new ArrayList<Message>();
    final List<Contact> contacts = new ArrayList<Contact>();
    final List<BasicContact> removedContacts = new ArrayList<BasicContact>();
    MeContact meContact;
    
    private PersistenceHandler handler;
    
    Refreshable callback;
    
    /**
     * The thread runs one step below normal priority so disk reads compete less with other work.
     */
    private DataPersistenceManager(){
    	Thread thread = new Thread(this);
        thread.setName("data_persistence_thread");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }
    
    /**
     * The first call creates the instance, which also starts the persistence thread.
     */
    public static DataPersistenceManager getInstance(){
    	if (instance == null) {
			synchronized (DataPersistenceManager.class) {
				if (instance == null) {
					instance = new DataPersistenceManager();
				}
			}
		}
		return instance;
    }

    
    @Override
    public void run(){
    	// Looper.prepare must precede the Handler's construction so the handler attaches to this
    	// thread's message queue rather than failing for lack of a Looper.
    	Looper.prepare();
		synchronized (this) {
			handler = new PersistenceHandler(this);
			// Wakes callers blocked in restore or clearPersistedData, now that handler is
			// non-null.
			notifyAll();
		}
		Looper.loop();
    }
   
    public final void restore(Refreshable callback){
    	synchronized (this) {
    		// Stored before posting so the handler can invoke it after restoring; a second restore
    		// before that point replaces the earlier callback.
    		this.callback = callback;
			// The loop re-checks after every wakeup, and wait releases the monitor so run can
			// enter its synchronized block and create the handler.
			while (handler == null) {
				synchronized (this) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// restore persisted data
			handler.sendEmptyMessage(2);
		}
	}
    
    public final void clearPersistedData(){
    	synchronized (this) {
    	while (handler == null) {
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// delete persisted data
		handler.sendEmptyMessage(3);
    	}
	}
        
    public final MeContact getMeContact(){
    	return meContact;
    }
    
    public final List<Message> getMessages(){
    	return messages;
    }
    
    public final List<? extends Contact> getContacts(){
    	return contacts;
    }
    

    /**
	 * 
	 * @return - true if persisted data is available which can be loaded.
	 */
    public static boolean hasPersistedData() {
        // Checks only that a file with the persistence name exists among the app's private files,
        // not that it can be read; a null or empty file list gives false.
        final Context ctxt = GlobalContext.getInstance();
        final String[] files = ctxt.fileList();
        if (files == null || files.length == 0) {
            return false;
        }
        for (String file : files) {
            if (DataPersistenceContainer.PERSISTENCE_FILE_NAME.equals(file)) {
                return true;
            }
        }

        return false;
    }
}
