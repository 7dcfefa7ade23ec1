package com.dravano.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravano.net.NetUtil;
import com.dravano.api.request.PostParticipantsUpdateGroupRequest;
import com.dravano.api.request.PutUpdateGroupRequest;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.photo.picker.CameraLauncher;
import com.dravano.ui.dialog.LoadingDialog;
import com.dravano.ui.dialog.TwoButtonDialog;
import com.dravano.ui.widget.PhotoListener;
import com.dravano.ui.widget.ProfileNameListener;
import com.dravano.ui.widget.ProfileScreenMainView;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.MessageThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Edit screen for one group. In owner mode (isOwner, taken from group.isClosed()) the user can
 * rename the group, change its photo, remove members and delete the group. Otherwise the user can
 * only view the group and leave it.
 */
public class EditGroupFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, GroupMemberClickListener, ProfileNameListener, PhotoListener {

	public static String GROUP_ID_EXTRA = "group id";
	
	private String groupId;
	ProfileScreenMainView profileView;
	/**
	 * Code of the delayed name-check message. It is package-visible because NameCheckHandler
	 * matches on it.
	 */
	static final int NAME_CHECK_MSG = 101; 
	/**
	 * Each keystroke restarts this wait, so the name is validated once per typing pause rather
	 * than once per character.
	 */
	private static final int NAME_CHECK_DELAY_MS = 300;
	Handler nameHandler;
	private ListView contactsList;
	private TextView membersCounter;
	private String membersCountFormat;
	MessageThread group; 
	List<Message3> members, selectedMembers; 
	GroupMemberAdapter membersAdapter;
	/**
	 * Result of the last name check. setSaveEnabled ANDs every request with it, so an invalid name
	 * keeps Save off whatever else changed.
	 */
	boolean saveEnabled;
	private boolean isOwner;
	/**
	 * True while a save or member request is in flight. The delete button ignores clicks while it
	 * is set.
	 */
	boolean busy;
	/**
	 * Once set, a save ends with submitMemberRemoval, either directly or after the name/photo
	 * update succeeds.
	 */
	boolean membersChanged;
	private boolean groupChanged;

	LoadingDialog photoProgress, actionProgress;

	private int maxMembers;
	private TextView saveButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_group, container, false);
		// The arguments must carry GROUP_ID_EXTRA naming a group the repository knows. Otherwise
		// group is null and the next line throws.
		groupId = this.getArguments().getString(GROUP_ID_EXTRA);
		ContactRepository contacts = ContactRepository.getInstance();
		group = contacts.findGroupByMirageId(groupId);
		isOwner = group.isClosed();
		TextView title = (TextView) v.findViewById(android.R.id.title);
		title.setText(isOwner ? R.string.edit_group_title_owner : R.string.edit_group_title_member);
		
		maxMembers = GroupMemberValidator.maxMembers;
		contactsList = (ListView) v.findViewById(R.id.contacts_list);
		(v.findViewById(R.id.back_btn)).setOnClickListener(this);
		photoProgress = new LoadingDialog(getActivity());
		photoProgress.setCancelBehavior(false, false);
		
		saveButton = (TextView)v.findViewById(android.R.id.button1);
		if (isOwner) {
			saveButton.setVisibility(View.VISIBLE);
			saveButton.setText(R.string.edit_group_btn_save);
			// Save starts disabled and is enabled only after a name, photo or member change.
			saveButton.setEnabled(false);
			saveButton.setOnClickListener(this);
		} else {
			saveButton.setVisibility(View.GONE);
		}
		
		actionProgress = new LoadingDialog(getActivity());
		contactsList.setOnItemClickListener(this);
		contactsList.setOnScrollListener(new ScrollListener(this));
		
		profileView = new ProfileScreenMainView(getActivity());
		profileView.setHint(R.string.profile_screen_hint_group);
		profileView.setGroup(group);
		profileView.setMaxNameLength(GroupMemberValidator.nameMaxChars);
		profileView.setName(group.getName());
		profileView.setPhotoListener((PhotoListener)this);
		profileView.setNameListener((ProfileNameListener)this);
		profileView.setEditable(isOwner);
		// 0 clears the info text.
		profileView.setInfoText(0);

	    nameHandler = new NameCheckHandler(this);
		
	    View membersHeader = inflater.inflate(R.layout.edit_group_header, null);
	    membersHeader.setOnTouchListener(new TouchBlocker(this));
	    membersCountFormat = getResources().getString(R.string.edit_group_members);
	    membersCounter = (TextView)membersHeader.findViewById(R.id.members_counter);
		
	    // Header order fixes the layout: profile first, then the member counter, then the member
	    // rows.
	    contactsList.addHeaderView(profileView);
	    contactsList.addHeaderView(membersHeader);
	    
	    View buttonFooter;
	    
	    if (isOwner) {
	    	buttonFooter = inflater.inflate(R.layout.edit_group_footer, null);
	    } else {
	    	buttonFooter = inflater.inflate(R.layout.info_group_footer, null);
	    }
	    
	    if (isOwner) {
		    TextView addMembers = (TextView)buttonFooter.findViewById(R.id.add_members);
		    TextView deleteGroup = (TextView)buttonFooter.findViewById(R.id.delete_group);
		    addMembers.setOnClickListener(new AddMembersClickListener(this));
		    deleteGroup.setOnClickListener(new DeleteGroupClickListener(this));
	    } else {
	    	TextView leaveGroup = (TextView)buttonFooter.findViewById(R.id.leave_group);
	    	leaveGroup.setOnClickListener(new LeaveGroupButtonListener(this));
	    	
	    }
	    
	    contactsList.addFooterView(buttonFooter);
	    
		// The cast requires getMessages() to return an ArrayList.
		setupMembers((ArrayList<Message3>) group.getMessages());
		
		// The starting name counts as valid until the first name check says otherwise.
		saveEnabled = true;
		
		return v;
	}
	
	/**
	 * Owners see used/limit, e.g. "5/20" for 5 entries with maxMembers 20. Other members see only
	 * the group's message count.
	 */
	private void updateMembersCounter() {
		if (isOwner) {
			membersCounter.setText(StringUtils.replaceAll(membersCountFormat, new StringPair("{count}", members.size()+"/"+maxMembers)));
		} else {
			membersCounter.setText(StringUtils.replaceAll(membersCountFormat, new StringPair("{count}", Integer.toString(group.getMessages().size()))));
		}
	}
	
	private static final int NAME_PATTERN = 1;
	private static final int NAME_TOO_LONG = 2;
	
	/**
	 * Returns true only when the trimmed length is within nameMinChars..nameMaxChars and the
	 * untrimmed name matches namePattern. It also sets the info text for each outcome.
	 */
	protected final boolean validateName(String name) {
		int result = NAME_PATTERN;
		int nameLength = name.trim().length();
		// The too-long message appears only when the minimum length and the pattern both pass. Any
		// other failure shows the general information text.
		if (nameLength >= GroupMemberValidator.nameMinChars && GroupMemberValidator.namePattern.matcher(name).matches()) {
			if (nameLength <= GroupMemberValidator.nameMaxChars) {
				result = 0;
			} else {
				result = NAME_TOO_LONG;
			}
		} else {
			result = NAME_PATTERN;
		}
		
		switch (result) {
			case NAME_PATTERN:
				profileView.setInfoText(R.string.profile_screen_group_information_text);
				break;
			case NAME_TOO_LONG:
				profileView.setInfoText(R.string.profile_screen_invalid_group_name_too_long);
				break;
			default:
				profileView.setInfoText(0);
				return true;
		}
		return false;
	}

	@Override
	public final void onNameChanged(String name) {
		// Dropping the queued check before posting the new one debounces input. Only the last name
		// typed within 300 ms is validated.
		nameHandler.removeMessages(NAME_CHECK_MSG);
		nameHandler.sendMessageDelayed(nameHandler.obtainMessage(NAME_CHECK_MSG, name), NAME_CHECK_DELAY_MS);
	}

	@Override
	public void onDestroy() {
		// Keeps a queued check from running against a destroyed fragment.
		nameHandler.removeMessages(NAME_CHECK_MSG);
		super.onDestroy();
	}

	@Override
	public final void onMemberClick(Message3 contact) {
		// The removal is local only. Nothing is sent until Save.
		members.remove(contact);
		membersAdapter.notifyDataSetChanged();
		updateMembersCounter();
		membersChanged = true;
		// The minimum includes the owner. With minMembersWithoutOwner 2, Save needs 3 entries
		// left.
		setSaveEnabled(members.size() >= GroupMemberValidator.minMembersWithoutOwner+1);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.back_btn:
				finishWithResult(false, false);
				break;
			case android.R.id.button1:
				if (NetUtil.checkNetworkAndToast(getActivity())) {
					// Re-checked on click because a photo pick or a name check can re-enable Save
					// with too few members.
					if (members.size() < GroupMemberValidator.minMembersWithoutOwner+1) {
						String minMembersMessage = StringUtils.replaceAll(getString(R.string.edit_group_minimum_members_message), new StringPair("{min_users}", Integer.toString(GroupMemberValidator.minMembersWithoutOwner+1)));
						new TwoButtonDialog(getActivity(), minMembersMessage, R.string.ok, 0, null, null).show();
						break;
					}
					boolean nameChanged = profileView.isNameChanged();
					boolean photoChanged = profileView.isPhotoChanged();
					// Name and photo go first. SaveGroupCallback then sends member removals if
					// membersChanged, so both requests run in order.
					if (nameChanged || photoChanged) {
						// null marks a field as unchanged.
						tryUpdateGroup(nameChanged ? profileView.getName() : null, photoChanged ? profileView.getPhotoPath() : null, photoChanged, nameChanged);
					} else {
						if (membersChanged) {
							submitMemberRemoval();
						} else {
							finishWithResult(false, false);
						}
					}
					profileView.refresh();
				}				
				break;
		}
	}
	
	/**
	 * groupChanged forces a contacts refresh even when the caller passes false. It is set after a
	 * member was added to contacts here.
	 */
	void finishWithResult(boolean refreshContacts, boolean refreshPhoto) {
		refreshProfile();
		((HomeScreen)getActivity()).onEditGroupDone(refreshContacts || groupChanged, refreshPhoto);
	}

	public final void refreshProfile() {
		// Posted to the UI thread because network callbacks call this too.
		getActivity().runOnUiThread(new RefreshProfileTask(this));		
	}
	
	/**
	 * Reorders the list in place and rebuilds the adapter over it. The owner is pinned at index 0.
	 * In an open group the self entry, if found, is moved in front of the owner. The rest is
	 * sorted by MemberComparator.
	 */
	void setupMembers(List<Message3> contacts) {
		
		boolean isClosed = group.isClosed();
		Message3 owner = group.getOwner();
		
		if (isClosed) {
			// Remove-then-insert moves the owner to the front without duplicating it.
			contacts.remove(owner);
			contacts.add(0, owner);

		} else {
			contacts.remove(owner);
			contacts.add(0, owner);

			Contact2 self = ContactRepository.getInstance().getSelfContact();
			
			Message3 selfToAdd = null;
			
			// Only the first entry equal to the self contact is moved.
			for (Message3 m:contacts) {
				if (m.equals(self)) {
					selfToAdd = m;
					break;
				}
			}
			
			if (selfToAdd != null) {
				contacts.remove(selfToAdd);
				contacts.add(0, selfToAdd);
			}
		}
		
		// the pinned entries at the top stay in place, the rest is sorted
		Collections.sort(contacts.subList((isClosed?1:2), contacts.size()), new MemberComparator(this));
		members = contacts;
		updateMembersCounter();
		membersAdapter = new GroupMemberAdapter(getActivity(), members, group.getOwner().getPath());
		contactsList.setAdapter(membersAdapter);
		membersAdapter.setListener(this);
	}


	private void tryUpdateGroup(final String newName, String photoUrl, final boolean updatePhoto, final boolean updateName) {
		photoProgress.show();
		busy = true;
		// Building the request sends it. The reply arrives in SaveGroupCallback.
		new PutUpdateGroupRequest(new SaveGroupCallback(this, photoUrl, updatePhoto, updateName), group.getPath(), newName, photoUrl);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CameraLauncher.handleResult(requestCode, resultCode, data, getActivity(), new PhotoPickCallback(this));
		
	}
	
	void setSaveEnabled(boolean enabled) {
		// Save is enabled only when both the caller's condition and the last name check hold.
		saveButton.setEnabled(enabled && saveEnabled);
	}

	@Override
	public final void onPhotoClicked() {
		CameraLauncher.pickPhoto(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		GroupMemberViewHolder holder = (GroupMemberViewHolder)v.getTag();
		Message3 m = holder == null ? null : holder.member;
		// Tapping your own entry does nothing. The check compares references.
		if (m != null && m != ContactRepository.getInstance().getSelfContact()) {
			boolean isClosedGroup = group.isClosed();
			String text;
			// A closed group lets any member be added to contacts. An open group only allows
			// members with a non-empty getUrl2().
			if (isClosedGroup || !TextUtils.isEmpty(m.getUrl2())) {
				// The toast text depends on isFavorite() as read before the next line sets it.
				text = m.isFavorite() ? StringUtils.replaceAll(getResources().getString(R.string.edit_group_user_added), new StringPair("{username}", m.getDisplayName())) : 
					StringUtils.replaceAll(getResources().getString(R.string.edit_group_user_already_in_contacts), new StringPair("{username}", m.getDisplayName()));
				m.setFavorite(true);
				HomeScreen.onContactAdded();
				CustomToast.create(getActivity(), text, Toast.LENGTH_LONG).show();
				// Makes the next finishWithResult request a contacts refresh.
				groupChanged = true;
			} else {
				//in an open group a contact without a url can't be added, so say so
				text = StringUtils.replaceAll(getResources().getString(R.string.edit_group_cannot_add_user), new StringPair("{virtual name}", m.getDisplayName()));
				CustomToast.create(getActivity(), text, Toast.LENGTH_LONG).show();
			}
		}
	}

	final void submitMemberRemoval() {
		photoProgress.show();
		busy = true;
		// Sends a copy without entry 0, the pinned entry, so later edits to members don't reach
		// the request.
		selectedMembers = new ArrayList<Message3>(members.size());
	    selectedMembers.addAll(members);
		String groupPath = group.getPath();
		selectedMembers.remove(0);
		new PostParticipantsUpdateGroupRequest(new MembersFetchCallback(this), groupPath, selectedMembers);
	}

	/**
	 * A null list is ignored. A non-null list replaces members and is re-pinned and re-sorted on
	 * the UI thread.
	 */
	public final void updateMembers(List<Message3> mlist) {
		if (mlist != null) {
			membersChanged = true;
			members = mlist;
			getActivity().runOnUiThread(new MembersUpdateTask(this));
			setSaveEnabled(true);
		}
	}
}
