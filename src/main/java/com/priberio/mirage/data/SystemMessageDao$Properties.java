package com.priberio.mirage.data;

import de.greenrobot.dao.Property;

/**
     * Properties of entity MediaRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public class SystemMessageDao$Properties {
        /**
         * Ordinals 0 to 4 match the SYSTEM_MESSAGE column order and the cursor indexes in
         * SystemMessageDao.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MirageId = new Property(1, String.class, "mirageId", false, "MIRAGE_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Body = new Property(3, String.class, "body", false, "BODY");
        public final static Property Created = new Property(4, long.class, "created", false, "CREATED");
    }
