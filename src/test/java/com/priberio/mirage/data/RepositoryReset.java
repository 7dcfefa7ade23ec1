package com.priberio.mirage.data;

import com.dravano.application.GlobalContext;
import com.dravano.messagesync.MessageSyncManager;

import java.lang.reflect.Field;

/**
 * Closes and drops the repository singleton, so the next getInstance opens the database of the
 * running application. Tests call it first: the application's onTerminate, run after each test,
 * closes the singleton but keeps it. An earlier test's activities stay resumed, so the app is
 * set in the background again and their repeating message poll is stopped.
 */
public final class RepositoryReset {
    private RepositoryReset() {
    }

    public static void reset() throws Exception {
        MessageSyncManager.getInstance().stopPolling();
        GlobalContext.setInForeground(false);
        Field field = ContactRepository.class.getDeclaredField("instance");
        field.setAccessible(true);
        ContactRepository repository = (ContactRepository) field.get(null);
        if (repository != null) {
            repository.close();
            field.set(null, null);
        }
    }
}
