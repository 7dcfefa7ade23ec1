package com.priberio.mirage.data;

/**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public class MessageDao$Properties {
        /**
         * The first argument of each entry equals the column's position in createTable and the
         * cursor index read in MessageDao. Keep them in step when adding or reordering columns.
         */
        public final static a.a.a.f Id = new a.a.a.f(0, Long.class, "id", true, "_id");
        public final static a.a.a.f MirageId = new a.a.a.f(1, String.class, "mirageId", false, "MIRAGE_ID");
        public final static a.a.a.f Type = new a.a.a.f(2, String.class, "type", false, "TYPE");
        public final static a.a.a.f Text = new a.a.a.f(3, String.class, "text", false, "TEXT");
        public final static a.a.a.f Created = new a.a.a.f(4, long.class, "created", false, "CREATED");
        public final static a.a.a.f Thumbnail = new a.a.a.f(5, String.class, "thumbnail", false, "THUMBNAIL");
        public final static a.a.a.f Video = new a.a.a.f(6, String.class, "video", false, "VIDEO");
        public final static a.a.a.f SenderId = new a.a.a.f(7, long.class, "senderId", false, "SENDER_ID");
        public final static a.a.a.f GroupId = new a.a.a.f(8, Long.class, "groupId", false, "GROUP_ID");
    }
