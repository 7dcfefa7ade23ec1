/*
 * Holds one contact's data and serves it both through the interface getters and setters it
 * overrides and through the column-named accessors near the end, so up to three methods can reach
 * the same field. The display name comes from a chain: getTitle calls resolveName, which calls
 * getTitle2, and each step falls back when the previous one gives an empty result. The numbers
 * list and primaryNumber are kept in step by setNumbers and getSearchKeys. Contacts sort by
 * compareWith. setSaved and refreshView tie the object to ContactRepository.
 */
package com.priberio.mirage.data;

import android.text.TextUtils;

import com.dravano.application.GlobalContext;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Item representing a contact.
 */
public class Contact2 extends ThumbnailItem implements Message3, Comparable<Contact2> {

	/**
	 * Row key. It is null for a contact built with the no-argument constructor, and compareWith
	 * counts a null key as 0.
	 */
	private Long id;
	private String mirageId;
	private String primaryNumber;
	/**
	 * This list object is never replaced. setNumbers refills it in place, and getSearchKeys
	 * returns this same instance, so a caller that edits the returned list edits the contact.
	 */
	private final List<String> numbers = new ArrayList<String>();
	private String firstName;
	private String lastName;
	private String nickname;
	private String photoUrl;
	/**
	 * Read by getContactId, getLookupKey and compareWith, where it is the first sort key. Written
	 * by setSortName and setLookupKey.
	 */
	private String sortName;
	private String alias;
	/**
	 * Read by isFavorite2 and isEnabled. Written by setHidden and setBlocked.
	 */
	private boolean favorite;
	/**
	 * Read by isPending2 and isFavorite. Written by setPending and setFavorite, and set to false
	 * by setSaved(true).
	 */
	private boolean pending;
	/**
	 * Read by isHidden2 and isLocked. Written by setHidden2 and setVerified.
	 */
	private boolean hidden;
	/**
	 * Read by isDeleted and isHidden. Written by setPinned and setDeleted.
	 */
	private boolean blocked;
	private int rating;
	private int totalCount;
	private int status;
	private long lastSeen;
	private long lastUpdated;
	/**
	 * Shared by getSavedAt/setSavedAt and getLastActivity/setLastActivity.
	 */
	private long timestamp;
	private int sortOrder;
	/**
	 * Read by isFriend and isPending, and by resolveName, where it decides whether userName may
	 * stand in for a missing name.
	 */
	private boolean friend;
	private String userName;

	public Contact2() {
	}

	public Contact2(Long key) {
		this.id = key;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getPath() {
		return mirageId;
	}

	public void setMirageId(String mirageId) {
		this.mirageId = mirageId;
	}

	@Override
	public String getPath2() {
		return primaryNumber;
	}

	public void setPrimaryNumber(String primaryNumber) {
		this.primaryNumber = primaryNumber;
	}

	@Override
	public String getUrl2() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	@Override
	public String getName() {
		return firstName;
	}

	/**
	 * Writes firstName, the same field that setFirstName writes and that getName, getFirstName and
	 * getTitle2 read.
	 */
	@Override
	public void setThumbnailPath(String firstName) {
		this.firstName = firstName;
	}

	@Override
	public String getCaption() {
		return lastName;
	}

	/**
	 * Writes lastName, the same field that setLastName writes and that getCaption, getLastName and
	 * getTitle2 read.
	 */
	@Override
	public void setPath(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public String getUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isFavorite2() {
		return favorite;
	}

	@Override
	public void setHidden(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isHidden2() {
		return hidden;
	}

	public void setHidden2(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isDeleted() {
		return blocked;
	}

	@Override
	public void setPinned(boolean blocked) {
		this.blocked = blocked;
	}

	public String getContactId() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@Override
	public long getSavedAt() {
		return timestamp;
	}

	@Override
    public void setSavedAt(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	@Override
	public String getDescription() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isPending2() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	@Override
	public boolean isEnabled() {
		return favorite;
	}

	@Override
    public boolean isHidden() {
		return blocked;
	}

	@Override
    public boolean isLocked() {
		return hidden;
	}

	@Override
    public boolean isPending() {
		return friend;
	}

	@Override
    public boolean isFavorite() {
		return pending;
	}

    protected List<String> getSearchKeys() {
		// The list is filled from primaryNumber only while it is empty. After that,
		// setPrimaryNumber and setPhoneNumber no longer change it; only setNumbers does. A null
		// primaryNumber is added as a null element.
		if (numbers.isEmpty()) {
			numbers.add(primaryNumber);
		}
		return numbers;
	}

	/**
	 * Replaces the numbers and makes the first one primary. For example, ["555", "777"] gives
	 * primaryNumber "555". A null or empty argument leaves the list empty.
	 */
	protected void setNumbers(List<String> numbers) {
		this.numbers.clear();
		// The reset happens before the copy, so an empty input does not keep the previous primary
		// number.
		this.primaryNumber = "";
		if (numbers != null && !numbers.isEmpty()) {
			this.numbers.addAll(numbers);
			this.primaryNumber = numbers.get(0);
		}
	}

	@Override
	public int compareTo(Contact2 another) {
		// Delegates to compareWith, so sorting a list of Contact2 uses the key order described
		// there.
		return compareWith(another);
	}

	/**
	 * Keys are compared in order until one differs: sortName, then id, mirageId, nickname and
	 * primaryNumber. Two contacts equal on all five keys compare as 0.
	 */
	public int compareWith(Contact2 another) {
		if (this == another) {
			return 0;
		}

		// A null argument sorts first, because this contact is reported as greater.
		if (another == null) {
			return 1;
		}

		int r;

		r = StringUtils.compare(sortName, another.sortName);
		if (r != 0) {
			return r;
		}

		// A null id counts as 0, and only the sign of the difference is kept. For example, ids 3
		// and 7 give -4, so the method returns -1.
		long id = this.id == null ? 0 : this.id;
		long anotherId = another.id == null ? 0 : another.id;
		long s = id - anotherId;
		if (s != 0) {
			return s < 0 ? -1 : 1;
		}

		r = StringUtils.compare(mirageId, another.mirageId);
		if (r != 0) {
			return r;
		}

		r = StringUtils.compare(nickname, another.nickname);
		if (r != 0) {
			return r;
		}

		r = StringUtils.compare(primaryNumber, another.primaryNumber);
		if (r != 0) {
			return r;
		}

		return 0;
	}

	@Override
	public String getTitle2() {
		// With only a first name, that name is returned. With only a last name, the last name is
		// returned. With both, they are combined. With neither, the result is firstName as it
		// stands.
		String fname = firstName;

		String lname = lastName;
		if (!TextUtils.isEmpty(lname)) {
			if (TextUtils.isEmpty(fname)) {
				fname = lname;
			} else {
				// The resource string's {first name} and {last name} placeholders are replaced
				// with the names. If the resource is empty, the names are joined with one space,
				// so "Ann" and "Lee" give "Ann Lee".
				String format = GlobalContext.getInstance().getString(R.string.contact_full_name);
				if (TextUtils.isEmpty(format)) {
					fname = fname + " " + lname;
				} else {
					fname = StringUtils.replaceAll(format, new StringPair("{first name}", fname), new StringPair("{last name}", lname));
				}
			}
		}

		return fname;
	}

	/**
	 * Falls back from the combined first and last name to nickname, and then to userName. The
	 * result can still be null or empty.
	 */
	protected String resolveName() {
		String fname = getTitle2();

		if (TextUtils.isEmpty(fname)) {
			fname = nickname;
			if (TextUtils.isEmpty(fname)) {
				// userName is used only for contacts marked friend. For any other contact the
				// result is null, so getTitle shows its placeholder.
				fname = friend? userName : null;
			}
		}

		return fname;
	}

	@Override
	public String getTitle() {
		String fname = resolveName();
		if (TextUtils.isEmpty(fname)) {
			// A contact with no usable name shows the profile_no_name resource text instead of an
			// empty title.
			fname = GlobalContext.getInstance().getString(R.string.profile_no_name);
		}

		return fname;
	}

	@Override
	public List<Message2> getAttachments() {
		// Queries ContactRepository on every call; this class keeps no copy of the messages.
		return ContactRepository.getInstance().getMessagesForItem(this);
	}

	@Override
	public String getLabel() {
		return mirageId;
	}

	/**
	 * The base class is updated first. Then, when saved is true, pending is cleared; pending is
	 * the field that setFavorite writes for the STRANGER column and that isFavorite reads.
	 * setSaved(false) leaves pending as it is.
	 */
	@Override
	public void setSaved(boolean saved) {
		super.setSaved(saved);
		if (saved) {
			pending = false;
		}
	}

	@Override
	protected void refreshView() {
		// Writes the whole contact back through ContactRepository.saveContact.
		ContactRepository.getInstance().saveContact(this);
	}

	// Other names the app uses for the same columns (see ContactDao for the column of each).

	public void setUserId(String userId) {
		// Writes the same field as setMirageId, which getPath and getLabel read back.
		setMirageId(userId);
	}

	public void setPhoneNumber(String phoneNumber) {
		setPrimaryNumber(phoneNumber);
	}

	public void setUsername(String username) {
		setNickname(username);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhotoUri() {
		return photoUrl;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUrl = photoUri;
	}

	/**
	 * photoUrl is also written by setPhotoUrl and setPhotoUri, so the last of these three calls
	 * decides the value.
	 */
	public void setThumbnail(String thumbnail) {
		this.photoUrl = thumbnail;
	}

	public String getEmail() {
		return alias;
	}

	public void setEmail(String email) {
		this.alias = email;
	}

	/** The BLOCKED column, which isEnabled also reads. */
	public void setBlocked(boolean blocked) {
		this.favorite = blocked;
	}

	/** The DELETED column, which isDeleted and isHidden read. */
	public void setDeleted(boolean deleted) {
		this.blocked = deleted;
	}

	/**
	 * Writes hidden, which isLocked and isHidden2 read.
	 */
	public void setVerified(boolean verified) {
		this.hidden = verified;
	}

	public String getLookupKey() {
		return sortName;
	}

	public void setLookupKey(String lookupKey) {
		this.sortName = lookupKey;
	}

	/**
	 * The phone, name and photo versions are stored in rating, totalCount and status, so
	 * getRating, getTotalCount and getStatus return the same three values.
	 */
	public int getPhoneVersion() {
		return rating;
	}

	public void setPhoneVersion(int version) {
		this.rating = version;
	}

	public int getNameVersion() {
		return totalCount;
	}

	public void setNameVersion(int version) {
		this.totalCount = version;
	}

	public int getPhotoVersion() {
		return status;
	}

	public void setPhotoVersion(int version) {
		this.status = version;
	}

	public long getLastActivity() {
		return timestamp;
	}

	public void setLastActivity(long lastActivity) {
		this.timestamp = lastActivity;
	}

	/** The STRANGER column, which isFavorite reads back. */
	@Override
	public void setFavorite(boolean favorite) {
		this.pending = favorite;
	}

	// Kept in memory only: no column holds them.
	private int relation;
	private int unreadCount;
	private int inviteStatus;

	public int getRelation() {
		return relation;
	}

	public void setRelation(int relation) {
		this.relation = relation;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getInviteStatus() {
		return inviteStatus;
	}

	public void setInviteStatus(int inviteStatus) {
		this.inviteStatus = inviteStatus;
	}
}
