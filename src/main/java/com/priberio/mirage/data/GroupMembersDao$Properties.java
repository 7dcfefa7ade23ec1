/*
 * Describes the six GROUP_MEMBERS columns to greenDAO as Property objects for query conditions;
 * GroupMembersDao.findByGroupId filters on groupIdProperty.
 */
package com.priberio.mirage.data;

import de.greenrobot.dao.Property;

/**
 * First arguments 0 to 5 equal the column positions in GROUP_MEMBERS and the cursor indexes
 * GroupMembersDao.readEntity reads.
 */
public class GroupMembersDao$Properties {
    /**
     * The only primary key and the only nullable property, so an unsaved member has no id.
     */
    public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
    public final static Property createdProperty = new Property(1, long.class, "created", false, "CREATED");
    public final static Property joinedProperty = new Property(2, long.class, "joined", false, "JOINED");
    public final static Property sentProperty = new Property(3, long.class, "sent", false, "SENT");
    public final static Property groupIdProperty = new Property(4, long.class, "groupId", false, "GROUP_ID");
    public final static Property memberIdProperty = new Property(5, long.class, "memberId", false, "MEMBER_ID");
};
