/*
 * Maps GroupMember objects to GROUP_MEMBERS rows for greenDAO, writing six values by position and
 * rebuilding each row through a six-argument constructor. findByGroupId builds its query once
 * under a lock and caches it. Each call then runs a per-thread copy with the group id bound as the
 * only parameter and returns every member row of that group.
 */
package com.priberio.mirage.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class GroupMembersDao extends AbstractDao {
    public static final String TABLENAME = "GROUP_MEMBERS";

    /**
     * Passed to each member in attachEntity.
     */
    private DaoSession daoSession;

    public GroupMembersDao(DaoConfig aDaoConfig, DaoSession daoSession) {
        super(aDaoConfig, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder createSql = new StringBuilder("CREATE TABLE ").append("");
        
        // Every column except _id is NOT NULL, so all five long values are bound on every write.
        createSql.append("'GROUP_MEMBERS' (")
                .append("'_id' INTEGER PRIMARY KEY ,")
                .append("'CREATED' INTEGER NOT NULL ,")
                .append("'JOINED' INTEGER NOT NULL ,")
                .append("'SENT' INTEGER NOT NULL ,")
                .append("'GROUP_ID' INTEGER NOT NULL ,")
                .append("'MEMBER_ID' INTEGER NOT NULL );");
        
        db.execSQL(createSql.toString());
    }
    
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS 'GROUP_MEMBERS'");
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Object o) {
        GroupMember entity = (GroupMember) o;
        stmt.clearBindings();
        
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCreatedAt());
        stmt.bindLong(3, entity.getJoinedAt());
        // SENT is bound from getUpdatedAt and read back into updatedAt at index 3.
        stmt.bindLong(4, entity.getUpdatedAt());
        stmt.bindLong(5, entity.getGroupId());
        stmt.bindLong(6, entity.getMemberId());
    }

    @Override
    public final Object readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
    }    

    /** @inheritdoc */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        GroupMember entity = new GroupMember(
            cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0)), // id
            cursor.getLong(1), // createdAt
            cursor.getLong(2), // joinedAt
            cursor.getLong(3), // updatedAt
            cursor.getLong(4), // groupId
            cursor.getLong(5) // memberId
        );
        
        return entity;
    }    

    @Override
    protected final void readEntity(Cursor cursor, Object entity, int offset) {
        throw new UnsupportedOperationException("The generated DAOs read rows into new entities only");
    }

    /** @inheritdoc */
    @Override
    public final Object getKey(Object o) {
        GroupMember entity = (GroupMember) o;
        // Null for a null member or one not yet inserted.
        return entity != null ? entity.getId(): null;
    }

    /** @inheritdoc */
    @Override
    protected final Object updateKeyAfterInsert(Object o, long rowId) {
        ((GroupMember) o).setId(Long.valueOf(rowId));
        
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final void attachEntity(Object obj) {
        // After the base class runs, the member gets this DAO's session.
        super.attachEntity(obj);
        
        ((GroupMember)obj).attachDaoSession(daoSession);
    }

    /**
     * Cached query selecting the members of one group by its id.
     */
    private Query<GroupMember> membersByGroupQuery;

    // KEEP METHODS - put your custom methods here
    public final List<GroupMember> findByGroupId(long groupId) {
        // The lock ensures only one thread builds and stores the shared query; later calls skip
        // the build.
        synchronized (this) {
            if (membersByGroupQuery == null) {
                QueryBuilder queryBuilder = QueryBuilder.internalCreate(this);
                // eq(null) only reserves the first parameter slot; its value is set on each call
                // below.
                queryBuilder.where(GroupMembersDao$Properties.groupIdProperty.eq(null));
                membersByGroupQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // does not disturb other threads running the same query.
        Query<GroupMember> query = membersByGroupQuery.forCurrentThread();
        // Parameter 0 is the groupId condition; for example, groupId 42 returns the members whose
        // GROUP_ID is 42.
        query.setParameter(0, groupId);
        // Returns an empty list when the group has no members.
        return query.list();
    }
    // KEEP METHODS END
}
