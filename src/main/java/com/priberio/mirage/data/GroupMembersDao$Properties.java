package com.priberio.mirage.data;

/**
 * First arguments 0 to 5 equal the column positions in GROUP_MEMBERS and the cursor indexes
 * GroupMembersDao.b reads.
 */
public class GroupMembersDao$Properties {
    public final static a.a.a.f idProperty = new a.a.a.f(0, Long.class, "id", true, "_id");
    public final static a.a.a.f createdProperty = new a.a.a.f(1, long.class, "created", false, "CREATED");
    public final static a.a.a.f joinedProperty = new a.a.a.f(2, long.class, "joined", false, "JOINED");
    public final static a.a.a.f sentProperty = new a.a.a.f(3, long.class, "sent", false, "SENT");
    public final static a.a.a.f groupIdProperty = new a.a.a.f(4, long.class, "groupId", false, "GROUP_ID");
    public final static a.a.a.f memberIdProperty = new a.a.a.f(5, long.class, "memberId", false, "MEMBER_ID");
};
