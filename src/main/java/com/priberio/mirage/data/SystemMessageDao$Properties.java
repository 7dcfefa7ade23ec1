package com.priberio.mirage.data;

/**
     * Properties of entity MediaRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public class SystemMessageDao$Properties {
        /**
         * Ordinals 0 to 4 match the SYSTEM_MESSAGE column order and the cursor indexes in
         * SystemMessageDao.
         */
        public final static a.a.a.f Id = new a.a.a.f(0, Long.class, "id", true, "_id");
        public final static a.a.a.f MirageId = new a.a.a.f(1, String.class, "mirageId", false, "MIRAGE_ID");
        public final static a.a.a.f Type = new a.a.a.f(2, String.class, "type", false, "TYPE");
        public final static a.a.a.f Body = new a.a.a.f(3, String.class, "body", false, "BODY");
        public final static a.a.a.f Created = new a.a.a.f(4, long.class, "created", false, "CREATED");
    }
