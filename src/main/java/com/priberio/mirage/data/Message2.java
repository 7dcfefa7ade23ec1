/*
 * Persisted message entity with a required sender contact and an optional group. Both are resolved
 * lazily through an attached DaoSession and are cached after setSender or setGroup. Interface
 * getters map onto its columns: getPath is the remote id, getSize the creation time, getMimeType
 * the image URL and getUri the video URL. getParentMessage and getThread both return the sender.
 * The type is stored as its string value and turned back into a MediaType on each getType call.
 */
package com.priberio.mirage.data;

import de.greenrobot.dao.DaoException;

public class Message2 extends IdentifiedItem implements Attachment {

	public Message2() {
	}

	public Message2(Long id, String remoteId, String typeName, String text, long createdAt, String imageUrl, String videoUrl, long senderId, Long groupId) {
		this.id = id;
		this.remoteId = remoteId;
		this.typeName = typeName;
		this.text = text;
		this.createdAt = createdAt;
		this.imageUrl = imageUrl;
		this.videoUrl = videoUrl;
		this.senderId = senderId;
		this.groupId = groupId;
	}

	/** called by internal mechanisms, do not call yourself. */
	public final void attachDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		messageDao = daoSession != null ? daoSession.getMessageDao() : null;
	}

	public final Long getId() {
		return id;
	}

	public final void setId(Long id) {
		this.id = id;
	}

	@Override
	public final String getPath() {
		return remoteId;
	}

	public final void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public final String getTypeName() {
		return typeName;
	}

	public final void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	@Override
	public final long getSize() {
		return createdAt;
	}

	public final void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	@Override
	public final String getMimeType() {
		return imageUrl;
	}

	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public final String getUri() {
		return videoUrl;
	}

	public final void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public final long getSenderId() {
		return senderId;
	}

	public final Long getGroupId() {
		return groupId;
	}

	/**
	 * To-one relationship, resolved on first access.
	 */
	public final Contact2 getSender() {
		long __key = this.senderId;
		// Reloads only when no sender is cached or senderId has changed, so after setSender no
		// DaoSession is needed.
		if (senderIdCache == null || !senderIdCache.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			ContactDao targetDao = daoSession.getContactDao();
			Contact2 senderNew = (Contact2) targetDao.load(__key);
			synchronized (this) {
				sender = senderNew;
				senderIdCache = __key;
			}
		}
		return sender;
	}

	/**
	 * Rejects null and unboxes the sender's id into senderId, so the sender must already have a
	 * local id.
	 */
	public final void setSender(Contact2 sender) {
		if (sender == null) {
			throw new DaoException("To-one property 'senderId' has not-null constraint; cannot set to-one to null");
		}
		synchronized (this) {
			this.sender = sender;
			senderId = sender.getId();
			senderIdCache = senderId;
		}
	}

	/**
	 * To-one relationship, resolved on first access.
	 */
	public final Group getGroup() {
		Long __key = this.groupId;
		// Reloads when the cached group id differs from groupId, which unlike senderId is a
		// nullable Long.
		if (groupIdCache == null || !groupIdCache.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			GroupDao targetDao = daoSession.getGroupDao();
			Group groupNew = (Group) targetDao.load(__key);
			synchronized (this) {
				group = groupNew;
				groupIdCache = __key;
			}
		}
		return group;
	}

	/**
	 * Accepts null to leave the message without a group. A group without a local id also leaves
	 * groupId null.
	 */
	public final void setGroup(Group group) {
		synchronized (this) {
			this.group = group;
			groupId = group == null ? null : group.getId();
			groupIdCache = groupId;
		}
	}

	/**
	 * Returns null instead of throwing when the stored type name is not a known MediaType.
	 */
	@Override
	public final MediaType getType() {
		MediaType result;
		try {
			result = MediaType.fromValue(typeName);
		} catch (UnsupportedMessageException e) {
			result = null;
		}
		return result;
	}

	/**
	 * True only when the stored type name equals MediaType.videoKey.
	 */
	@Override
	public final boolean isEncrypted() {
		return MediaType.videoKey.equals(typeName);
	}

	@Override
	public final void setMessage(final Message3 item) {
		setSender((Contact2) item);
	}

	@Override
	public final Message3 getParentMessage() {
		return getSender();
	}

	private Long id;
	private String remoteId;
	private String typeName;
	private String text;
	private long createdAt;
	private String imageUrl;
	private String videoUrl;
	private long senderId;
	private Long groupId;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient MessageDao messageDao;

	private Contact2 sender;
	private Long senderIdCache;
	private Group group;
	private Long groupIdCache;

	// KEEP FIELDS - put your custom fields here
	private boolean read;

	// KEEP FIELDS END
	public final boolean isRead() {
		return read;
	}

	/**
	 * Not set by the column constructor, so a message built from stored columns reports unread
	 * until setRead is called.
	 */
	public final void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * Stores the type's string value; a null type throws NullPointerException.
	 */
	public final void setType(MediaType type) {
		typeName = type.getValue();
	}

	@Override
	public final Media getThread() {
		return getSender();
	}

}
