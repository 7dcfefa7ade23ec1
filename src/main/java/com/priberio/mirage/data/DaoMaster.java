package com.priberio.mirage.data;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public final class DaoMaster extends AbstractDaoMaster {

    @SuppressWarnings("unchecked")
    public DaoMaster(SQLiteDatabase db) {
        // The schema version is the one the open helper gave the database.
        super(db, db.getVersion());

        // Each DAO class registered here must also be wired in DaoSession, which looks up its
        // config by class. ContactDao, GroupDao and GroupMembersDao extend the raw AbstractDao, so
        // their classes are cast to the type registerDaoClass takes.
        registerDaoClass((Class<? extends AbstractDao<?, ?>>) (Class<?>) ContactDao.class);
        registerDaoClass((Class<? extends AbstractDao<?, ?>>) (Class<?>) GroupDao.class);
        registerDaoClass((Class<? extends AbstractDao<?, ?>>) (Class<?>) GroupMembersDao.class);
        registerDaoClass(MessageDao.class);

        registerDaoClass(SystemMessageDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
