/*
 * Join row linking one group to one member contact, with three timestamps. setStartTime,
 * setEndTime and setSize store createdAt, joinedAt and updatedAt, and setThread and setMessage
 * forward to setGroup and setMember. Those setters copy the target's local id into a primitive
 * column and fill a cache, so getMember loads through the DaoSession only when the cache is
 * missing or stale.
 */
package com.priberio.mirage.data;

import de.greenrobot.dao.DaoException;

public class GroupMember extends DataSource implements Envelope {

	public GroupMember() {
	}

	public GroupMember(Long id, long createdAt, long joinedAt, long updatedAt, long groupId, long memberId) {
		this.id = id;
		this.createdAt = createdAt;
		this.joinedAt = joinedAt;
		this.updatedAt = updatedAt;
		this.groupId = groupId;
		this.memberId = memberId;
	}

	/** called by internal mechanisms, do not call yourself. */
	public final void attachDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		groupMembersDao = daoSession != null ? daoSession.getGroupMembersDao()
				: null;
	}

	public final Long getId() {
		return id;
	}

	public final void setId(Long id) {
		this.id = id;
	}

	public final long getCreatedAt() {
		return createdAt;
	}

	@Override
	public final void setStartTime(long createdAt) {
		this.createdAt = createdAt;
	}

	public final long getJoinedAt() {
		return joinedAt;
	}

	@Override
	public final void setEndTime(long joinedAt) {
		this.joinedAt = joinedAt;
	}

	public final long getUpdatedAt() {
		return updatedAt;
	}

	@Override
	public final void setSize(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public final long getGroupId() {
		return groupId;
	}

	public final long getMemberId() {
		return memberId;
	}

	/**
	 * Throws DaoException for null. The group's id is unboxed into groupId, so the group must
	 * already have a local id.
	 */
	public final void setGroup(Group group) {
		if (group == null) {
			throw new DaoException(
					"To-one property 'groupId' has not-null constraint; cannot set to-one to null");
		}
		synchronized (this) {
			this.group = group;
			groupId = group.getId();
			groupIdCache = groupId;
		}
	}

	/**
	 * To-one relationship, resolved on first access.
	 */
	public final Contact2 getMember() {
		long __key = this.memberId;
		// Reloads when nothing is cached or when memberId has changed since the last load or set.
		// A detached row throws DaoException only in that case.
		if (memberIdCache == null || !memberIdCache.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException(
						"Entity is detached from DAO context");
			}
			ContactDao targetDao = daoSession.getContactDao();
			Contact2 memberNew = (Contact2) targetDao.load(__key);
			synchronized (this) {
				member = memberNew;
				memberIdCache = __key;
			}
		}
		return member;
	}

	/**
	 * Same rules as setGroup: null is rejected and the member must already have a local id.
	 */
	public final void setMember(Contact2 member) {
		if (member == null) {
			throw new DaoException(
					"To-one property 'memberId' has not-null constraint; cannot set to-one to null");
		}
		synchronized (this) {
			this.member = member;
			memberId = member.getId();
			memberIdCache = memberId;
		}
	}

	@Override
	public final void setThread(final MessageThread item) {
		setGroup((Group) item);
	}

	@Override
	public final Message3 getMessage() {
		return getMember();
	}

	@Override
	public final void setMessage(final Message3 item) {
		setMember((Contact2) item);
	}

	private Long id;
	private long createdAt;
	private long joinedAt;
	private long updatedAt;
	private long groupId;
	private long memberId;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient GroupMembersDao groupMembersDao;

	private Group group;
	private Long groupIdCache;
	private Contact2 member;
	private Long memberIdCache;

}
