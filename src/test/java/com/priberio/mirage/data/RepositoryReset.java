package com.priberio.mirage.data;

import java.lang.reflect.Field;

/**
 * Closes and drops the repository singleton, so the next getInstance opens the database of the
 * running application. Tests call it first: the application's onTerminate, run after each test,
 * closes the singleton but keeps it.
 */
public final class RepositoryReset {
    private RepositoryReset() {
    }

    public static void reset() throws Exception {
        Field field = ContactRepository.class.getDeclaredField("instance");
        field.setAccessible(true);
        ContactRepository repository = (ContactRepository) field.get(null);
        if (repository != null) {
            repository.close();
            field.set(null, null);
        }
    }
}
