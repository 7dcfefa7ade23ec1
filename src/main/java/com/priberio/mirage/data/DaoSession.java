package com.priberio.mirage.data;

import a.a.a.c_2;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

@SuppressWarnings("unused")
public final class DaoSession extends c_2 {

    private final a.a.a.b.a_2 contactIdentityScope;
    private final a.a.a.b.a_2 groupIdentityScope;
    private final a.a.a.b.a_2 groupMembersIdentityScope;
    private final a.a.a.b.a_2 messageIdentityScope;
    private final a.a.a.b.a_2 systemMessageIdentityScope;

    private final ContactDao contactDao;
    private final GroupDao groupDao;
    private final GroupMembersDao groupMembersDao;
    private final MessageDao messageDao;
    private final SystemMessageDao systemMessageDao;
    
    @SuppressWarnings("unchecked")
	public DaoSession(SQLiteDatabase db, a.a.a.a.d type, Map<Class<? extends a.a.a.a_2<?, ?>>, a.a.a.b.a_2> daoConfigMap) {
        super(db);

        contactIdentityScope = daoConfigMap.get(ContactDao.class).a();
        contactIdentityScope.a(type);

        groupIdentityScope = daoConfigMap.get(GroupDao.class).a();
        groupIdentityScope.a(type);

        groupMembersIdentityScope = daoConfigMap.get(GroupMembersDao.class).a();
        groupMembersIdentityScope.a(type);

        messageIdentityScope = daoConfigMap.get(MessageDao.class).a();
        messageIdentityScope.a(type);

        systemMessageIdentityScope = daoConfigMap.get(SystemMessageDao.class).a();
        systemMessageIdentityScope.a(type);

        contactDao = new ContactDao(contactIdentityScope, this);
        groupDao = new GroupDao(groupIdentityScope, this);
        groupMembersDao = new GroupMembersDao(groupMembersIdentityScope, this);

        messageDao = new MessageDao(messageIdentityScope, this);

        systemMessageDao = new SystemMessageDao(systemMessageIdentityScope, this);
        // Registers each entity class with its DAO. SystemMessageDao serves MediaRecord.
        a(Contact2.class, contactDao);
        a(Group.class, groupDao);
        a(GroupMember.class, groupMembersDao);

        a(Message2.class, messageDao);

        a(MediaRecord.class, systemMessageDao);
    }
    
    /** Clears the cached entities of all DAOs. */
    public void clear() {
        contactIdentityScope.b().a();
        groupIdentityScope.b().a();
        groupMembersIdentityScope.b().a();

        messageIdentityScope.b().a();

        systemMessageIdentityScope.b().a();
    }

    public ContactDao getContactDao() {
        return contactDao;
    }
    
    public GroupDao getGroupDao() {
    	return groupDao;
    }
    
    public GroupMembersDao getGroupMembersDao() {
    	return groupMembersDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public SystemMessageDao getSystemMessageDao() {
        return systemMessageDao;
    }
}
