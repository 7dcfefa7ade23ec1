package com.priberio.mirage.data;

import a.a.a.b_2;

import android.database.sqlite.SQLiteDatabase;

public final class DaoMaster extends b_2 {

    public DaoMaster(SQLiteDatabase db) {
        super(db);

        // Each DAO class registered here must also be wired in DaoSession, which looks up its
        // config by class.
        a(ContactDao.class);
        a(GroupDao.class);
        a(GroupMembersDao.class);
        a(MessageDao.class);

        a(SystemMessageDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(a_3, a.a.a.a.d.Session, c);
    }

    public DaoSession newSession(de.greenrobot.dao.identityscope.IdentityScopeType type) {
        return new DaoSession(a_3, a.a.a.a.d.valueOf(type.name()), c);
    }
}
