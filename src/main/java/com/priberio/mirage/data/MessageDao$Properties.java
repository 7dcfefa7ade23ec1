/*
 * Describes the nine MESSAGE columns. Each Property records an ordinal, the Java type, the field
 * name, whether it is the primary key, and the column name. Each ordinal matches the cursor index
 * in MessageDao.readEntity and is one less than the bind position in bindValues. Created and
 * SenderId use primitive long, matching their NOT NULL columns; Id and GroupId use Long, so they
 * may be null.
 */
package com.priberio.mirage.data;

import de.greenrobot.dao.Property;

/**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public class MessageDao$Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MirageId = new Property(1, String.class, "mirageId", false, "MIRAGE_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property Created = new Property(4, long.class, "created", false, "CREATED");
        public final static Property Thumbnail = new Property(5, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Video = new Property(6, String.class, "video", false, "VIDEO");
        public final static Property SenderId = new Property(7, long.class, "senderId", false, "SENDER_ID");
        public final static Property GroupId = new Property(8, Long.class, "groupId", false, "GROUP_ID");
    }
