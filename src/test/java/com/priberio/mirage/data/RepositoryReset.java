package com.priberio.mirage.data;

import java.lang.reflect.Field;

/** Closes the repository singleton, so the next test opens the database of its own application. */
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
