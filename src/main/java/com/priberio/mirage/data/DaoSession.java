/*
 * Gives each entity type its own DAO for one session, built from the config map that DaoMaster
 * fills. The constructor clones each DaoConfig, sets up an identity scope of the requested type on
 * the clone, builds the DAO over that clone, and then registers the DAO under its entity class.
 * clear later empties every one of those scopes.
 */
package com.priberio.mirage.data;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

@SuppressWarnings("unused")
public final class DaoSession extends AbstractDaoSession {

    /**
     * These are the session's own copies of the shared configs. Each holds the identity scope that
     * clear empties.
     */
    private final DaoConfig contactIdentityScope;
    private final DaoConfig groupIdentityScope;
    private final DaoConfig groupMembersIdentityScope;
    private final DaoConfig messageIdentityScope;
    private final DaoConfig systemMessageIdentityScope;

    private final ContactDao contactDao;
    private final GroupDao groupDao;
    private final GroupMembersDao groupMembersDao;
    private final MessageDao messageDao;
    private final SystemMessageDao systemMessageDao;
    
    @SuppressWarnings("unchecked")
	public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope out of the shared config, so two sessions
        // from one DaoMaster cache separately. If DaoMaster did not register the DAO class, get
        // returns null and the clone call throws a NullPointerException.
        contactIdentityScope = daoConfigMap.get(ContactDao.class).clone();
        contactIdentityScope.initIdentityScope(type);

        groupIdentityScope = daoConfigMap.get(GroupDao.class).clone();
        groupIdentityScope.initIdentityScope(type);

        groupMembersIdentityScope = daoConfigMap.get(GroupMembersDao.class).clone();
        groupMembersIdentityScope.initIdentityScope(type);

        messageIdentityScope = daoConfigMap.get(MessageDao.class).clone();
        messageIdentityScope.initIdentityScope(type);

        systemMessageIdentityScope = daoConfigMap.get(SystemMessageDao.class).clone();
        systemMessageIdentityScope.initIdentityScope(type);

        contactDao = new ContactDao(contactIdentityScope, this);
        groupDao = new GroupDao(groupIdentityScope, this);
        groupMembersDao = new GroupMembersDao(groupMembersIdentityScope, this);

        messageDao = new MessageDao(messageIdentityScope, this);

        systemMessageDao = new SystemMessageDao(systemMessageIdentityScope, this);
        // Session-level calls find the DAO by entity class. A Contact2 goes to contactDao, and a
        // MediaRecord goes to systemMessageDao.
        registerDao(Contact2.class, contactDao);
        registerDao(Group.class, groupDao);
        registerDao(GroupMember.class, groupMembersDao);

        registerDao(Message2.class, messageDao);

        registerDao(MediaRecord.class, systemMessageDao);
    }
    
    /** Clears the cached entities of all DAOs. */
    public void clear() {
        // Only the cached objects are dropped; no table rows are touched.
        contactIdentityScope.getIdentityScope().clear();
        groupIdentityScope.getIdentityScope().clear();
        groupMembersIdentityScope.getIdentityScope().clear();

        messageIdentityScope.getIdentityScope().clear();

        systemMessageIdentityScope.getIdentityScope().clear();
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
