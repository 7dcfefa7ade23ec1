/*
 * Persisted group entity whose owner and member list are resolved lazily through an attached
 * DaoSession and then cached. setOwner and setMembers fill those caches directly, so a freshly
 * built group can use them without a session. Several interface methods map onto differently named
 * fields: getPath is the remote id, getContactId and getTitle the name, getUrl the thumbnail file,
 * isEnabled the blocked flag, isHidden the deleted flag and isLocked the verified flag. Membership
 * is held as GroupMember rows whose update time drives touchMember and the avatar shown by
 * loadImageInto.
 */
package com.priberio.mirage.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dravano.application.BuildFlavor;
import com.dravano.application.GlobalContext;
import com.dravano.application.ShapeType;
import com.dravano.config3.Analytics;
import com.dravano.ui.widget.AvatarDrawable;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Group extends ThumbnailItem implements MessageThread, Comparable {

	public Group() {
	}

	/**
	 * Fills every stored column; owner and members stay unresolved until getOwner2 or getReplies
	 * needs them.
	 */
	public Group(Long id, String remoteId, String name, String thumbFile, boolean blocked, boolean verified, boolean deleted, long createdAt, long updatedAt, long lastSync, long cacheExpiry, long ownerId) {
		this.id = id;
		this.remoteId = remoteId;
		this.name = name;
		this.thumbFile = thumbFile;
		this.blocked = blocked;
		this.verified = verified;
		this.deleted = deleted;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.lastSync = lastSync;
		this.cacheExpiry = cacheExpiry;
		this.ownerId = ownerId;
	}

	/** called by internal mechanisms, do not call yourself. */
	public final void attachDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		groupDao = daoSession != null ? daoSession.getGroupDao() : null;
	}

    @Override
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

    /**
     * Returns the group name, the same value as getTitle.
     */
    public final String getContactId() {
        return name;
    }
	
    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public final String getUrl() {
        return thumbFile;
    }

    public final void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }

    public final boolean isBlocked() {
        return blocked;
    }

    @Override
    public final void setHidden(boolean blocked) {
        this.blocked = blocked;
    }

    public final boolean isVerified() {
        return verified;
    }

    public final void setVerified(boolean verified) {
        this.verified = verified;
    }

	public final boolean isDeleted() {
		return deleted;
	}

    /**
     * setPinned and setDeleted both write the deleted flag.
     */
    @Override
    public final void setPinned(boolean deleted) {
        this.deleted = deleted;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    public final void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public final long getUpdatedAt() {
        return updatedAt;
    }

    public final void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * getSavedAt and setSavedAt read and write the lastSync column.
     */
    @Override
    public final long getSavedAt() {
        return lastSync;
    }

    @Override
    public final void setSavedAt(long lastSync) {
        this.lastSync = lastSync;
    }

    public final long getCacheExpiry() {
        return cacheExpiry;
    }

    public final long getOwnerId() {
        return ownerId;
    }

    /** Not-null value. */
    public final Contact2 getOwner2() {
        long __key = this.ownerId;
        // Reloads only when no owner is cached or ownerId has changed, so a group set up through
        // setOwner needs no DaoSession here. Throws DaoException only when a load is needed and
        // the entity is detached.
        if (ownerIdCache == null || !ownerIdCache.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContactDao targetDao = daoSession.getContactDao();
            Contact2 ownerNew = (Contact2) targetDao.load(__key);
            synchronized (this) {
                owner = ownerNew;
            	ownerIdCache = __key;
            }
        }
        return owner;
    }

    /**
     * Copies owner.getId() into the primitive ownerId, so the owner must already have a local id.
     * The cache gets the same value, so getOwner2 returns this object without a load.
     */
    public final void setOwner(Contact2 owner) {
        if (owner == null) {
            throw new DaoException("To-one property 'ownerId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.owner = owner;
            ownerId = owner.getId();
            ownerIdCache = ownerId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    @Override
    public final List<GroupMember> getReplies() {
        if (members == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupMembersDao targetDao = daoSession.getGroupMembersDao();
            List<GroupMember> membersNew = targetDao.findByGroupId(id);
            synchronized (this) {
                // Rechecked under the lock, so a list set by another thread while the query ran is
                // kept rather than replaced.
                if(members == null) {
                    members = membersNew;
                }
            }
        }
        return members;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    private synchronized void clearMembers() {
        members = null;
    }

    /**
     * Returns a new list of each membership's contact, in list order; resolving a member may load
     * it through the DAO.
     */
    @Override
    public final List<Message3> getMessages() {
    	final List<GroupMember> replies = getReplies();
    	final List<Message3> result = new ArrayList<Message3>();
        for (final GroupMember item : replies) {
        	result.add(item.getMember());
        }
        return result;
    }
    
    /**
     * Returns the contact's membership, or creates one and appends it to the cached list, with the
     * current time as both start and end time. A contact without a local id is inserted first
     * because setMessage copies that id into a primitive field. setGroup does the same with this
     * group's id.
     */
    private Envelope getOrCreateMember(final Message3 item) {
        final Contact2 contact = (Contact2)item;
        final List<GroupMember> members = getReplies();
        GroupMember result = (GroupMember)getReply(contact);
        if (result == null) {
            if (item.getId() == null) {
                daoSession.getContactDao().insert(contact);
            }
            final long now = System.currentTimeMillis();
            result = new GroupMember();
            result.setGroup(this);
            result.setMessage(contact);
            result.setStartTime(now);
            result.setEndTime(now);
            members.add(result);
        }
        return result;
    }
    
    /**
     * Replaces the cached list with the given rows, each cast to GroupMember. If no row's member
     * equals the owner, it then adds an owner membership through getOrCreateMember. The owner must
     * be resolvable through getOwner2, as it is right after setOwner.
     */
    public final void setMembers(final Collection<? extends Envelope> items) {
    	clearMembers();
        members = new ArrayList<>();
        final Contact2 me = getOwner2();
        boolean myselfInList = false;
        if (!items.isEmpty()) {
            for (final Envelope item : items) {
                members.add((GroupMember)item);
                myselfInList = me.equals(item.getMessage()) || myselfInList;
            }
        }
        if (!myselfInList) {
            getOrCreateMember(me);
        }
    }
    
    @Override
    public final boolean isClosed() {
        @SuppressWarnings("deprecation")
		final Contact2 me = ContactRepository.getInstance().getSelfContact();
        // Returns true only when the self contact compares equal to the owner.
        return (me.compareWith(getOwner2()) == 0);
    }

    @Override
    public final boolean isMuted() {
    	// Muted while the stored expiry is at or after the current time.
    	return (cacheExpiry >= System.currentTimeMillis());
    }

    @Override
    public final void setTimestamp(final long muteFor) {
    	// Stores an absolute expiry in cacheExpiry. Muting for 60000 ms at time T keeps isMuted
    	// true until T + 60000, and a zero argument mutes only until the clock moves on.
    	cacheExpiry = System.currentTimeMillis() + muteFor;
    }
    
    /**
     * Sets the given contact's membership update time to now; does nothing for a null item or for
     * a contact that is not a member.
     */
    public final void touchMember(final Message3 item) {
        if (item != null) {
            final Envelope membership = getReply((Contact2)item);
            if (membership != null) {
                membership.setSize(System.currentTimeMillis());
            }
        }
    }
    
	@Override
	public final boolean isEnabled() {
		return blocked;
	}

	@Override
	public final boolean isHidden() {
		return deleted;
	}

	@Override
	public final boolean isLocked() {
		return verified;
	}

	@Override
	public final String getTitle() {
		return name;
	}

	@Override
	public final List<Message2> getAttachments() {
    	@SuppressWarnings("deprecation")
		final ContactRepository repository = ContactRepository.getInstance();
    	return repository.getMessagesForItem(this);
	}

	/**
	 * Reuses an AvatarDrawable already on the view or installs a new one, then binds it to the
	 * owner and to the member with the latest update time.
	 */
	@Override
	public final void loadImageInto(final ImageView view) {
		if (view != null) {
			AvatarDrawable drawable;
			final Drawable currentDrawable = view.getDrawable();
			if ((currentDrawable == null) || !(currentDrawable instanceof AvatarDrawable)) {
				drawable = new AvatarDrawable(view.getContext());
				view.setImageDrawable(drawable);
			} else {
				drawable = (AvatarDrawable)currentDrawable;
			}
			final Contact2 owner = getOwner2();
			Contact2 latest = owner;
			final List<GroupMember> items = getReplies();
			if (!items.isEmpty()) {
				// Starts at 0, so only a member with a positive update time can replace the owner.
				// With update times 100 and 250 the second member is chosen; with all zero the
				// owner is kept.
				long latestSize = 0;
				for (final GroupMember item : items) {
					long now = item.getUpdatedAt();
					if (now > latestSize) {
						latest = item.getMember();
						latestSize = now;
					}
				}
			}
			drawable.bind(this, owner, latest);
		}
	}

	/**
	 * Colour resources passed to Analytics.resolveColors; the first resolved entry selects the
	 * background drawable.
	 */
	private static int[] THEME_COLORS = { R.color.mirage_blue,
			R.color.mirage_brown, R.color.mirage_black };
	private int[] resolvedColors;
    private Drawable backgroundDrawable;

	/**
	 * Resolves the colour list once and caches it, then on every call picks backgroundDrawable
	 * from its first entry. Black, blue and brown give the circular black, blue ball and brown
	 * ball drawables; any other value leaves the previous drawable. Returns the resolved colour
	 * array.
	 */
	@Override
	public final int[] getMemberIds() {
		if (resolvedColors == null) {
			resolvedColors = Analytics.resolveColors(THEME_COLORS);
		}
		final int shaderType = resolvedColors[0];
		final GlobalContext context = GlobalContext.getInstance();
		final Resources resources = context.getResources();
		switch (shaderType) {
		case R.color.mirage_black:
			backgroundDrawable = resources
					.getDrawable(R.drawable.circular_black_background);
			break;
		case R.color.mirage_blue:
			backgroundDrawable = resources.getDrawable(R.drawable.ball_blue);
			break;
		case R.color.mirage_brown:
			backgroundDrawable = resources.getDrawable(R.drawable.ball_brown);
			break;
		}
		return resolvedColors;
	}

	/**
	 * With no thumbnail file, the view shows backgroundDrawable, which stays null until
	 * getMemberIds has run. Otherwise the image cache loads the file, cropped to a circle.
	 */
	@Override
	public final void refreshImage(final ImageView view) {
		view.setImageBitmap(null);
		final String url = thumbFile;
		if (TextUtils.isEmpty(url)) {
			view.setImageDrawable(backgroundDrawable);
		} else {
			GlobalContext.getImageCache().display(view, url, BuildFlavor.DEFAULT, ShapeType.CIRCLE);
		}
	}

	@Override
	public final String getLabel() {
		// Produces text of the form {"to":"group","id":<remote id>} addressing this group.
		final JSONObject json = new JSONObject();
		try {
			json.put("to", "group");
			json.put("id", remoteId);
		} catch (final JSONException exc) {}
		return json.toString();
	}

    /** Implemented to allow comparison with another object. */
	public final int compareToGroup(final Group other) {
		int result;
		if (this == other) {
			result = 0;
		} else if (other == null) {
			result = 1;
		} else {
			// Orders by local id first, counting a null id as 0: ids 5 and 3 give a difference of
			// 2 and so a result of 1. Equal ids fall back to the remote id and then the name, both
			// through StringUtils.compare.
			final long key = (id == null ? 0 : id.longValue()) - (other.id == null ? 0 : other.id.longValue());
			if (key != 0) {
				result = (key < 0 ? -1 : 1);
			} else {
				result = StringUtils.compare(remoteId, other.remoteId);
				if (result == 0) {
					result = StringUtils.compare(name, other.name);
					if (result == 0) {
						result = 0;
					}
				}
			}
		}
		return result;
	}

    /**
     * Casts the argument, so comparing with a non-Group throws ClassCastException, while null
     * sorts below any group.
     */
    @Override
	public final int compareTo(final Object other) {
		return compareToGroup((Group)other);
	}

    @Override
    public final Message3 getOwner() {
        return getOwner2();
    }

    /**
     * Returns the first membership whose member compares equal to the contact, or null for a null
     * item or when there is no match; the item must be a Contact2.
     */
    @Override
	public final Envelope getReply(final Message3 item) {
		final Envelope result;
		if (item == null) {
			result = null;
		} else {
			final Contact2 contact = (Contact2)item;
			final List<GroupMember> items = getReplies();
			if (!items.isEmpty()) {
				result = null;
				for (final GroupMember replyItem : items) {
					if (replyItem.getMember().compareWith(contact) == 0) {
						return replyItem;
					}
				}
			} else {
				result = null;
			}
		}
		return result;
	}

    /**
     * Saves through the repository when detached; otherwise updates the row through the attached
     * session's GroupDao.
     */
    @Override
    protected final void refreshView() {
        if (daoSession == null) {
            ContactRepository.getInstance().saveGroup(this);
        } else {
            daoSession.getGroupDao().update(this);
        }
    }

    private Long id;
    private String remoteId;
    private String name;
    private String thumbFile;
    private boolean blocked;
    /** Transient marks: a group first seen in a server reply, and one the user has left. */
    private boolean isNew, left;

    public final void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public final void setLeft(boolean left) {
        this.left = left;
    }

    private boolean verified;
    private boolean deleted;
    private long createdAt;
    private long updatedAt;
    private long lastSync;
    /**
     * Absolute mute expiry in epoch milliseconds, written by setTimestamp.
     */
    private long cacheExpiry;
    /**
     * Local id of the owner contact. It stays 0 until setOwner runs, and createMessage rejects a
     * new group whose value is still 0.
     */
    private long ownerId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupDao groupDao;

    private Contact2 owner;
    /**
     * Owner id that the cached owner was loaded or set for; a mismatch with ownerId triggers a
     * reload.
     */
    private Long ownerIdCache;
    /**
     * Null until first resolved by getReplies or set by setMembers; clearMembers resets it.
     */
    private List<GroupMember> members;

}
