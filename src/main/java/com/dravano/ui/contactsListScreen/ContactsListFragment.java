/*
 * Shows the contacts as one ListView built from the repository's four sorted sections and narrowed
 * by a search field, and lets the user add, block, unblock, hide and mute contacts and groups from
 * it. Each action changes a contact or group in ContactRepository, often after a server request
 * whose callback posts its UI work back to the UI thread. On success the adapter is rebuilt with
 * setupAdapter, the search text is set again and the saved scroll position is restored. Items
 * acted on are collected in activeContacts and inactiveContacts, which closeScreen hands to the
 * ContactsListListener before asking the hosting HomeScreen to close the list.
 */
package com.dravano.ui.contactsListScreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dravano.analytics.AnalyticsEvent;
import com.dravano.analytics.TrackingHelper;
import com.dravano.animation.ViewAnimations;
import com.dravano.net.NetUtil;
import com.dravano.api.request.BaseResult;
import com.dravano.api.request.BlockUserRequest;
import com.dravano.api.request.DeleteGroupRequest;
import com.dravano.api.request.GetBlockedUsersRequest;
import com.dravano.api.request.MuteGroupRequest;
import com.dravano.api.request.PostLeaveGroupRequest;
import com.dravano.api.request.PostSearchUserRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.api.request.SubscribeToUserRequest;
import com.dravano.api.request.UnblockUserRequest;
import com.dravano.api.request.UnmuteGroupRequest;
import com.dravano.api.request.UnsubscribeFromUserRequest;
import com.dravano.net.response.DataResponse;
import com.dravano.net.response.ObjectListResponse;
import com.dravano.net.response.PairResponse;
import com.dravano.net.response.StatusResponse;
import com.dravano.application.GlobalContext;
import com.dravano.camera.CameraPreviewRelativeLayout;
import com.dravano.config.ConfigurationManager;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.SafeRunnable;
import com.dravano.ui.dialog.EditTextDialog;
import com.dravano.ui.dialog.LoadingDialog;
import com.dravano.ui.dialog.TextInputListener;
import com.dravano.ui.dialog.TwoButtonDialog;
import com.dravano.ui.dialog.TwoImageButtonDialog;
import com.dravano.ui.dialog.UserConfirmDialog;
import com.dravano.ui.group.CreateGroupFragment;
import com.dravano.ui.group.GroupMemberValidator;
import com.dravano.ui.widget.GroupOptionsListener;
import com.dravano.ui.widget.GroupOptionsMenuView;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;
import com.priberio.mirage.app.MirageFragment;
import com.priberio.mirage.contacts.ContactUtils;
import com.priberio.mirage.contacts.MutableContact;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.MessageThread;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.Message3;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for search text, clicks, row clicks, keyboard actions, row
 * actions and group-menu choices. Its hosting activity must be a HomeScreen, because it is cast to
 * one in onCreate, onResume, closeScreen and the enter animation.
 */
public class ContactsListFragment extends MirageFragment implements TextWatcher,
		OnClickListener, OnItemClickListener, OnEditorActionListener,
		ContactActionListener, GroupOptionsListener, com.nhaarman.listviewanimations.a.b {

	/**
	 * Set in onCreateView and null before then, which is why setupAdapter checks it before
	 * attaching an adapter.
	 */
	ListView listView;
	private EditText searchField;
	/**
	 * Null until the repository has contacts; every setupAdapter call replaces it with a new
	 * instance.
	 */
	ContactsListAdapter adapter;
	private com.nhaarman.listviewanimations.a.a.c animationAdapter;
	private com.nhaarman.listviewanimations.a.a_2 swipeAdapter;
	/**
	 * Created in onCreate; shown before server requests and cancelled inside their callbacks.
	 */
	LoadingDialog progressDialog;
	private GroupOptionsMenuView groupMenu;
	private View groupMenuBackground;
	/**
	 * First visible row, saved before an action rebuilds the adapter and handed to setSelection
	 * afterwards, so the list returns to the row the user was looking at.
	 */
	int scrollPosition;
	/**
	 * Set only by markFinishing; once true, the end of the enter animation no longer reports the
	 * screen as shown.
	 */
	boolean finishing;
	/**
	 * add is never checked for an existing entry, so a contact acted on twice appears twice in
	 * these lists.
	 */
	ArrayList<Media> activeContacts;
	ArrayList<Media> inactiveContacts;
	/**
	 * Optional; when null, closeScreen reports no list changes.
	 */
	private ContactsListListener resultListener;
	/**
	 * Receives message 1 after each change to the search text, and message 2 once from onCreate
	 * when no contacts were loaded yet.
	 */
	RefreshHandler handler = new RefreshHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.contacts_list_screen,
				container, false);
		((TextView) view.findViewById(android.R.id.title))
				.setText(R.string.contacts_screen_title);
		listView = (ListView) view.findViewById(R.id.contacts_list);
		// The root gets a solid background colour only when the camera preview does not use a
		// TextureView.
		if (!CameraPreviewRelativeLayout.useTextureView()) {
			view.setBackgroundColor(getResources().getColor(
					R.color.mirage_white_80));
		}
		searchField = (EditText) view.findViewById(R.id.search_field);
		view.findViewById(R.id.back_btn).setOnClickListener(this);
		groupMenu = (GroupOptionsMenuView) view.findViewById(R.id.group_menu);
		groupMenuBackground = view.findViewById(R.id.group_menu_bg_view);
		listView.setOnItemClickListener(this);
		groupMenu.setMenuListener(this);
		groupMenu.setBackgroundView(groupMenuBackground);

		// hide the keyboard when the list scrolls
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Runs on every scroll state change, so any drag or fling hides the keyboard.
				hideKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		searchField.setOnEditorActionListener(this);
		searchField.addTextChangedListener(this);
		// onCreate runs before onCreateView, so an adapter built there is attached here along with
		// the empty view. An adapter built later is attached by setupAdapter, which sets no empty
		// view.
		if (adapter != null) {
			listView.setAdapter(adapter);
			swipeAdapter.a(listView);
			animationAdapter.a(listView);
			listView.setEmptyView(view.findViewById(R.id.empty_list_item));
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog must exist before the fallback below shows it.
		progressDialog = new LoadingDialog(getActivity());
		// With no contacts in the repository, message 2 is queued for 100 ms later and the
		// progress dialog is shown with both cancel flags off.
		if (!loadContactsIfPresent()) {
			handler.sendEmptyMessageDelayed(2, 100);
			progressDialog.setCancelBehavior(false, false);
			progressDialog.show();
		}
		// Created on every onCreate, so a recreated fragment starts with empty lists.
		activeContacts = new ArrayList<>();
		inactiveContacts = new ArrayList<>();
		((HomeScreen) getActivity()).onContactsScreenCreated();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is only notified when HomeScreen has flagged its contactsChanged field.
		if (((HomeScreen) getActivity()).contactsChanged)
			adapter.notifyDataSetChanged();
	}

	final boolean loadContactsIfPresent() {
		final List<Contact2> contacts = ContactRepository.getInstance().getContacts();
		// A list that is null or empty counts as absent, and no adapter is built in that case.
		final boolean isPresent = (contacts != null) && (!contacts.isEmpty());
		if (isPresent) {
			setupAdapter();
		}
		return isPresent;
	}

	final void setupAdapter() {
		// Concatenates the four sections in index order and passes their sizes to the adapter. For
		// example, sizes 2, 0, 5 and 3 give a 10-item list whose section counts are 2, 0, 5 and 3.
		final List<Media>[] contactsLists = ContactRepository.getInstance().getSortedLists();
		final List<Media> contactsList = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			contactsList.addAll(contactsLists[i]);
		}
		// A new adapter drops any filter the old one had, which is why callers follow setupAdapter
		// with refreshSearchText.
		adapter = new ContactsListAdapter(getActivity(), contactsList, this);
		animationAdapter = new com.nhaarman.listviewanimations.a.a.c(adapter,
				new com.nhaarman.listviewanimations.a.a.b());
		swipeAdapter = new com.nhaarman.listviewanimations.a.a_2(adapter, this);
		adapter.setListener(this);
		adapter.setSectionCounts(contactsLists[0].size(),
				contactsLists[1].size(), contactsLists[2].size(),
				contactsLists[3].size());
		// Before onCreateView there is no list yet, and onCreateView attaches the adapter itself.
		if (listView != null) {
			listView.setAdapter(adapter);
			swipeAdapter.a(listView);
			animationAdapter.a(listView);
		}
	}

	@Override
	public void onClick(final View source) {
		FragmentManager fragmentManager;
		FragmentTransaction transaction;
		switch (source.getId()) {
		// Closes without replacing the filter and without keeping newly opened contacts.
		case R.id.back_btn:
			closeScreen(false, false);
			break;
		case R.id.add_group_btn:
			{
				// The button is disabled for 1000 ms so a double tap does not open two group
				// screens.
				source.setClickable(false);
				source.postDelayed(new Runnable() {
					@Override
					public void run() {
						source.setClickable(true);
					}
				}, 1000);
				FragmentActivity activity = getActivity();
				fragmentManager = activity.getSupportFragmentManager();
				transaction = fragmentManager.beginTransaction();
				CreateGroupFragment fragment = (CreateGroupFragment) Fragment.instantiate(activity, CreateGroupFragment.class.getName(), null);
				transaction.setCustomAnimations(R.anim.slide_in_fragment, R.anim.slide_out_right);
				// The fragment is added rather than replaced, so this list stays underneath the
				// group screen in the camera_activity container.
				transaction.add(R.id.camera_activity, fragment);
				transaction.commit();
			}
			break;
		case R.id.add_user_btn:
			{
				// The same 1000 ms guard against double taps, here against opening two input
				// dialogs.
				source.setClickable(false);
				source.postDelayed(new Runnable() {
					@Override
					public void run() {
						source.setClickable(true);
					}
				}, 1000);
				final EditTextDialog d = new EditTextDialog(getActivity(), new TextInputListener() {
					@Override
					public void onTextSubmitted(String text) {
						// The search runs only when the network check passes; otherwise nothing is
						// shown beyond what that check does itself.
						if (NetUtil.checkNetworkAndToast(getActivity())) {
							progressDialog.show();
							new PostSearchUserRequest(new ResultListener() {
								@Override
								public void onResult(BaseResult object) {
									// The callback can come from the request's thread, so the
									// dialog work below is posted to listView. A null result falls
									// through to the "not found" dialog.
									final PairResponse pair = (PairResponse) object;

									listView.post(new Runnable() {
										@Override
										public void run() {
											progressDialog.cancel();
											final Message3 contact;
											if (pair != null)
												contact = pair.contact;
											else
												contact = null;
											if (contact != null) {
												final UserConfirmDialog d = new UserConfirmDialog(getActivity(),
														(Contact2) contact,
														new OnClickListener() {
															@Override
															public void onClick(View v) {
																// do nothing
															}
														},
														new OnClickListener() {
															@Override
															public void onClick(View v) {
																// The progress dialog may already have been
																// cancelled when the search result arrived, so it is
																// cancelled only if it is still showing.
																if ((progressDialog != null) && progressDialog.isShowing()) {
																	progressDialog.cancel();
																}
																// One's own username adds nobody.
																if (contact != ContactRepository.getInstance().getSelfContact()) {
																	ContactRepository repository = ContactRepository.getInstance();
																	final List<Media>[] involvedLists = repository.getSortedLists();
																	// Only lists 2 and 3 are searched, and their items
																	// are cast to Message3, so any other type there
																	// throws ClassCastException.
																	final List<Message3> searchList = new ArrayList<>(involvedLists[2].size() + involvedLists[3].size());
																	for (Media item : involvedLists[2]){
																		searchList.add((Message3) item);
																	}
																	for (Media item : involvedLists[3]){
																		searchList.add((Message3) item);
																	}
																	// When an older entry matches, two of its values are
																	// copied onto the found contact and the older entry
																	// is hidden before the found one is stored.
																	final Message3 oldContact = ContactUtils.findMatchingContact(contact, searchList);
																	if (oldContact != null) {
																		contact.setThumbnailPath(oldContact.getName());
																		contact.setPath(oldContact.getCaption());
																		repository.hideContact((Contact2) oldContact);
																	}
																	// The contact is moved into inactiveContacts, the
																	// list reported to the listener when the screen
																	// closes.
																	repository.removeContact((Contact2) contact, true);
																	activeContacts.remove(contact);
																	inactiveContacts.add(contact);
																	// Only a locked contact is subscribed to, and the
																	// reply is ignored.
																	if (contact.isLocked())
																		new SubscribeToUserRequest(new ResultListener() {
																			@Override
																			public void onResult(BaseResult object) {
																				// nothing
																			}
																		}, contact.getPath());
																	// For an enabled contact this sends an
																	// UnblockUserRequest through unmuteUser.
																	if (contact.isEnabled())
																		unmuteUser(contact);
																	// Closes while replacing the filter and keeping the
																	// newly opened contacts.
																	closeScreen(true, true);
																}
															}
														});
												d.show();
											} else {
												// User no found
												final TwoImageButtonDialog d = new TwoImageButtonDialog(getActivity(), 0, R.string.dialog_confirm_add_user_no_user, R.drawable.popup_done, 0, new OnClickListener() {
													@Override
													public void onClick(View v) {
														// do nothing
													}
												}, null);
												d.show();
											}
										}
									});
								}
							}, text);
						}
					}
				});
				d.setCancelBehavior(true, false);
				d.show();
				// Tracked when the dialog opens, whether or not a user is added afterwards.
				TrackingHelper.trackEvent(getActivity(), AnalyticsEvent.ADD_USER.getEventName());
			}
			break;
		default:
			break;
		}
	}

	final void applyFilter() {
		// Uses the field's current text, so calling it again with no change in text repeats the
		// same query.
		adapter.getFilter().filter(searchField.getText());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the keyboard's search action is consumed. For example, a done action returns false
		// and gets the default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			hideKeyboard();
			applyFilter();
			return true;
		}
		return false;
	}

	final void hideKeyboard() {
		// Focus is cleared first so the field does not reopen the keyboard. A null activity means
		// the fragment is detached, and then only the focus is cleared.
		searchField.clearFocus();
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromInputMethod(
					searchField.getWindowToken(),
					InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputManager.hideSoftInputFromWindow(searchField.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Removing before sending leaves at most one message 1 queued, so each keystroke replaces
		// the previous one instead of adding to it.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 0);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// do nothing
	}

	@Override
	public final void onContactOpen(Message3 user) {
		// Enabled users are unblocked. Users with no path, or still pending, are looked up on the
		// server first and blocked if found. Everyone else is blocked directly. A null user is
		// ignored.
		if (user != null){
			scrollPosition = listView.getFirstVisiblePosition();
			final String path = user.getPath();
			if (user.isEnabled()) {
				unmuteUser(user);
			} else if (TextUtils.isEmpty(path) || user.isPending()) {
				progressDialog.show();
				// look the user up on the server before blocking
				final List<String> searchKeys;
				// A MutableContact supplies its own search keys; any other user is looked up by
				// phone number alone.
				if (user instanceof MutableContact){
					searchKeys = ((MutableContact) user).getSearchKeys();
				} else {
					searchKeys = new ArrayList<>();
					searchKeys.add(user.getPhoneNumber());
				}
				new PostSearchUserRequest(new ResultListener() {
					@Override
					public void onResult(BaseResult object) {
						final PairResponse pair = (PairResponse) object;
						listView.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.cancel();
								// A found user is saved to the repository before the block, so
								// refreshUser works with the server's copy of the user.
								if ((pair != null) && (pair.contact != null)) {
									Contact2 contact = (Contact2) pair.contact;
									ContactRepository.getInstance().saveContact(contact);
									refreshUser(contact);
								} else {
									String contextString = GlobalContext.getInstance().getResources()
											.getString(R.string.contacts_screen_cant_block_user_which_is_not_on_mirage_msg);
									// The user's title replaces the "{phone book name}"
									// placeholder in the message.
									final StringPair stringPair = new StringPair("{phone book name}", user.getTitle());
									contextString = StringUtils.replaceAll(contextString, stringPair);
									new TwoButtonDialog(getActivity(), contextString, R.string.ok, 0, null, null).show();
								}
							}
						});
					}
				}, searchKeys);
			} else {
				refreshUser(user);
			}
			getActivity().getString(R.string.contacts_screen_blocking_msg);
			// The progress dialog is shown once whichever branch above has started its request.
			progressDialog.show();
		}
	}

	private void refreshUser(final Message3 user) {
		// A null response shows the failure dialog straight away. A failed response is checked
		// against the server's blocked list, and a user found there is treated as blocked. Every
		// outcome cancels the progress dialog.
		new BlockUserRequest(new ResultListener() {
			@Override
			public void onResult(BaseResult object) {
				final DataResponse response = (DataResponse) object;
				if (response == null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.cancel();
							new TwoButtonDialog(getActivity(),
									R.string.contacts_screen_blocking_failed_msg, R.string.ok,
									0, null, null).show();
						}
					});
				} else if (response.success) {
					// A successful block sets the friend flag and, through setHidden, blocked, then rebuilds the
					// list on the UI thread.
					((Contact2) user).setFriend(true);
					final boolean hidden = true;
					user.setHidden(hidden);
					// The repository is updated on the callback thread before the list is rebuilt
					// on the UI thread.
					ContactRepository.getInstance().saveContact((Contact2) user);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setupAdapter();
							refreshSearchText();
							restoreScrollPosition();
							progressDialog.cancel();
						}
					});
					// This runs on the callback thread and may happen before the posted rebuild.
					activeContacts.add(user);
				} else {
					// check whether the user is already in the blocked list
					new GetBlockedUsersRequest(new ResultListener() {
						@Override
						public void onResult(BaseResult object) {
							final ObjectListResponse blockedUsers = (ObjectListResponse) object;
							// items.contains compares by equals, so a match depends on how these
							// items compare with the user.
							if ((blockedUsers != null) && blockedUsers.success && (blockedUsers.items != null) && (!blockedUsers.items.isEmpty())
									&& blockedUsers.items.contains(user)) {
								((Contact2) user).setFriend(true);
								final boolean hidden = true;
								user.setHidden(hidden);
								ContactRepository.getInstance().saveContact((Contact2) user);
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupAdapter();
										refreshSearchText();
										restoreScrollPosition();
										progressDialog.cancel();
									}
								});
								activeContacts.add(user);
							} else {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.cancel();
										new TwoButtonDialog(getActivity(),
												R.string.contacts_screen_blocking_failed_msg,
														R.string.ok, 0, null, null).show();
									}
								});
							}
						}
					});
				}
			}
		}, user.getPath());
	}

	private void unmuteUser(final Message3 user) {
		// Unlike refreshUser, a null response here also goes on to check the blocked list instead
		// of failing at once.
		new UnblockUserRequest(new ResultListener() {
			@Override
			public void onResult(BaseResult object) {
				final StatusResponse response = (StatusResponse) object;
				if ((response != null) && response.success) {
					// A successful unblock clears the friend and (through setHidden) blocked flags and moves the user
					// from activeContacts to inactiveContacts.
					((Contact2) user).setFriend(false);
					final boolean hidden = false;
					user.setHidden(hidden);
					ContactRepository.getInstance().saveContact((Contact2) user);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setupAdapter();
							refreshSearchText();
							restoreScrollPosition();
							progressDialog.cancel();
						}
					});
					activeContacts.remove(user);
					inactiveContacts.add(user);
				} else {
					// check whether the user is still in the blocked list
					new GetBlockedUsersRequest(new ResultListener() {
						@Override
						public void onResult(BaseResult object) {
							final ObjectListResponse blockedUsers = (ObjectListResponse) object;
							// A successful reply whose list is missing, empty, or lacks the user
							// counts as already unblocked; the fields are then cleared as on
							// success.
							if ((blockedUsers != null) && blockedUsers.success && ((blockedUsers.items == null) || (blockedUsers.items.isEmpty())
									|| (!blockedUsers.items.contains(user)))) {
								((Contact2) user).setFriend(false);
								final boolean hidden = false;
								user.setHidden(hidden);
								ContactRepository.getInstance().saveContact((Contact2) user);
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupAdapter();
										refreshSearchText();
										restoreScrollPosition();
										progressDialog.cancel();
									}
								});
								activeContacts.remove(user);
								inactiveContacts.add(user);
							} else {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.cancel();
										new TwoButtonDialog(getActivity(),
												R.string.contacts_screen_unblocking_failed_msg,
														R.string.ok, 0, null, null).show();
									}
								});
							}
						}
					});
				}
			}
		}, user.getPath());
	}

	@Override
	public final void onContactBlock(final Message3 user) {
		// Nothing changes until the user confirms; cancelling the dialog leaves the contact as it
		// was.
		TwoImageButtonDialog d = new TwoImageButtonDialog(getActivity(), 0,
				R.string.contact_screen_remove_user_warning,
				R.drawable.popup_cancel, R.drawable.popup_done, null,
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						scrollPosition = listView.getFirstVisiblePosition();
						// The contact is hidden locally and the list rebuilt at once, with no
						// server reply to wait for.
						ContactRepository.getInstance().hideContact((Contact2) user);
						activeContacts.add(user);
						// we don't care about the answer
						if ((user != null)
								&& (user.isLocked())) {
							// A locked contact is also unsubscribed from, without waiting for the
							// reply.
							new UnsubscribeFromUserRequest(
									new ResultListener() {
										@Override
										public void onResult(BaseResult object) {
											// nothing
										}
									}, user.getPath());
						}
						setupAdapter();
						refreshSearchText();
						restoreScrollPosition();
					}
				});
		d.show();
	}

	@Override
	public final void onMemberRemove(final MessageThread group) {
		scrollPosition = listView.getFirstVisiblePosition();
		progressDialog.show();
		// A notFoundCode error is accepted like success, so leaving a group that is already gone
		// still updates the list.
		new PostLeaveGroupRequest(new ResultListener() {
			@Override
			public void onResult(BaseResult object) {
				final StatusResponse response = (StatusResponse) object;
				// The dialog is cancelled before the outcome is checked; the failure branch
				// cancels it a second time before showing its message.
				getActivity().runOnUiThread(new SafeRunnable() {
					@Override
					public void execute() {
						progressDialog.cancel();
					}
				});
				if ((response != null) && ((response.success)
						|| (response.errorCode == GroupMemberValidator.notFoundCode))) {
					getActivity().runOnUiThread(new SafeRunnable() {
						@Override
						public void execute() {
							// The group is recorded in activeContacts on the UI thread here,
							// unlike the contact actions, which add on the callback thread.
							activeContacts.add(group);
							setupAdapter();
							refreshSearchText();
							restoreScrollPosition();
						}
					});
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.cancel();
							new TwoButtonDialog(getActivity(),
									R.string.contacts_screen_leave_group_failed_msg,
									R.string.ok, 0, null, null).show();
						}
					});
				}
			}
		}, group.getPath());
	}

	@Override
	public final void onMemberPromote(final MessageThread group) {
		scrollPosition = listView.getFirstVisiblePosition();
		// The delete request is sent only after the confirmation dialog's first button is pressed.
		new TwoButtonDialog(getActivity(), R.string.edit_group_are_you_sure_delete_group, R.string.yes, R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.show();
				new DeleteGroupRequest(new ResultListener() {
					@Override
					public void onResult(BaseResult object) {
						final StatusResponse response = (StatusResponse) object;
						getActivity().runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								progressDialog.cancel();
							}
						});
						// As with leaving a group, a notFoundCode error means the group is already
						// gone and is handled like success.
						if ((response != null) && ((response.success) || (response.errorCode == GroupMemberValidator.notFoundCode))) {
							getActivity().runOnUiThread(new SafeRunnable() {
								@Override
								public void execute() {
									activeContacts.add(group);
									setupAdapter();
									refreshSearchText();
									restoreScrollPosition();
								}
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.cancel();
									new TwoButtonDialog(getActivity(),
											R.string.contacts_screen_delete_group_failed_msg,
											R.string.ok, 0, null, null).show();
								}
							});
						}
					}
				}, group.getPath());
			}
		}, null).show();
	}

	@Override
	public final void onContactUnblock(Message3 user) {
		scrollPosition = listView.getFirstVisiblePosition();
		// The recent row's Hide: the contact is stored unsaved, which takes it out of the recents
		// as the widget's own removal does; no server request is sent.
		user.setSavedWithRefresh(false);
		// The rebuild comes after the flag change so the new lists no longer include this row.
		setupAdapter();
		refreshSearchText();
		restoreScrollPosition();
		inactiveContacts.remove(user);
		activeContacts.add(user);
	}

	@Override
	public final void onMemberOpen(MessageThread t) {
		scrollPosition = listView.getFirstVisiblePosition();
		// The recent group row's Hide, stored as for a contact.
		t.setSavedWithRefresh(false);
		setupAdapter();
		refreshSearchText();
		restoreScrollPosition();
		inactiveContacts.remove(t);
		activeContacts.add(t);
	}

	@Override
	public final void onMemberVolumeChanged(final MessageThread group,
			final float hours) {
		// if we are already muted: un-mute
		if (group.isMuted()) {
			progressDialog.show();
			new UnmuteGroupRequest(new ResultListener() {
				@Override
				public void onResult(BaseResult object) {
					StatusResponse response = (StatusResponse) object;
					getActivity().runOnUiThread(new SafeRunnable() {
						@Override
						public void execute() {
							progressDialog.cancel();
						}
					});
					if ((response != null) && (response.success)) {
						// A timestamp of 0 is stored after a successful unmute.
						group.setTimestamp(0);
						ContactRepository.getInstance().saveGroup((Group) group);
						getActivity().runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						getActivity().runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								CustomToast.create(getActivity(),
										R.string.error_occurred, 0).show();
							}
						});
					}
				}
			}, group.getPath());
		} else if (hours > 0) {
			progressDialog.show();
			new MuteGroupRequest(new ResultListener() {
				@Override
				public void onResult(BaseResult object) {
					StatusResponse response = (StatusResponse) object;
					getActivity().runOnUiThread(new SafeRunnable() {
						@Override
						public void execute() {
							progressDialog.cancel();
						}
					});
					if ((response != null) && (response.success)) {
						// The cast applies to hours alone before the multiplication, so 8 gives
						// 28,800,000 ms and 1.5 is cut to 1 hour, which is 3,600,000 ms.
						group.setTimestamp((int) hours
								* DateUtils.HOUR_IN_MILLIS);
						ContactRepository.getInstance().saveGroup((Group) group);
						getActivity().runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								adapter.notifyDataSetChanged();
							}
						});
					} else { // fail to mute, a fail message is shown
						getActivity().runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								CustomToast.create(getActivity(),
										R.string.error_occurred, 0).show();
							}
						});
					}
				}
			}, group.getPath(), hours);
		} else { // need to show the options menu
			// Both mute choices in this menu call back into this method with a positive hours
			// value.
			groupMenu.showMenu(group);
		}

	}

	public final void goBack() {
		closeScreen(false, false);
	}

	/**
	 * Keyboard first, then the lists to the listener, then HomeScreen closes the screen, so the
	 * listener sees the final lists before the close.
	 */
	private void closeScreen(boolean replaceFilter, boolean keepNewOpenContacts) {
		hideKeyboard();
		if (resultListener != null) {
			resultListener.onListsChanged(activeContacts, inactiveContacts,
					keepNewOpenContacts);
		}
		((HomeScreen) getActivity()).closeContactsList(replaceFilter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// Each row view carries its ContactViewHolder as its tag, and a holder with no item
		// ignores the click.
		final ContactViewHolder holder = (ContactViewHolder) view.getTag();
		final Media item = holder.item;
		if (item != null){
			// An enabled row slides open to show its back layer. Any other row is removed from the
			// repository, recorded as inactive, and the screen closes with the filter replaced.
			if (item.isEnabled()) {
				holder.backLayer.setVisibility(View.VISIBLE);
				ViewAnimations.slidePair(holder, true);
			} else {
				ContactRepository.getInstance().removeItem(item, false);
				// A row with no path is tracked as an added user.
				if (TextUtils.isEmpty(item.getPath())){
					TrackingHelper.trackEvent(getActivity(), AnalyticsEvent.ADD_USER.getEventName());
				}
				activeContacts.remove(item);
				inactiveContacts.add(item);
				closeScreen(true, false);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public final void a(int[] targets) {
		for (int target : targets) {
			adapter.removeItem(target);
		}
		if (adapter.isFiltering()) { // update the filter
			applyFilter();
		}
	}

	@Override
	public final void onMuteShortPeriod(MessageThread group) {
		// Reads the hour count from configuration, defaulting to 8. The value goes through
		// onMemberVolumeChanged, so a muted group is unmuted instead.
		onMemberVolumeChanged(group, ConfigurationManager.getInstance().getInt("Group.MuteShortPeriodHours", 8));
		groupMenu.hideMenu();
	}

	@Override
	public final void onMuteLongPeriod(MessageThread group) {
		// Same as the short period, with a default of 24 hours.
		onMemberVolumeChanged(group, ConfigurationManager.getInstance().getInt("Group.MuteLongPeriodHours", 24));
		groupMenu.hideMenu();
	}

	public final void hideGroupMenu() {
		groupMenu.hideMenu();
	}

	public final boolean isMenuShown() {
		return groupMenu.isMenuVisible();
	}

	public final void refreshSearchText() {
		// Setting the same text still fires the TextWatcher, so onTextChanged queues message 1
		// again for the rebuilt adapter, just as typing would.
		searchField.setText(searchField.getText().toString());
	}

	public final void reloadAdapter() {
		setupAdapter();
	}

	public final void notifyAdapterChanged() {
		adapter.notifyDataSetChanged();
	}

	public final void restoreScrollPosition() {
		// Uses the index saved by the last saveScrollPosition call or action handler.
		listView.setSelection(scrollPosition);
	}

	public final void saveScrollPosition() {
		scrollPosition = listView.getFirstVisiblePosition();
	}

	public final void markFinishing() {
		// Must be called before the enter animation ends to stop onContactsScreenShown.
		finishing = true;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		final Animation toReturn;
		// Only an entering transition with a real animation resource gets a listener; every other
		// case returns null.
		if (enter && (nextAnim != 0)) {
			toReturn = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (toReturn != null) {
				// The listener reaches the fragment through a weak reference instead of holding it
				// strongly.
				final WeakReference<ContactsListFragment> reference = new WeakReference<>(
						this);
				toReturn.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// do nothing
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// do nothing
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The shown callback fires only if the fragment is still added and
						// markFinishing has not been called.
						if (reference.get().isAdded() && !finishing) {
							((HomeScreen) getActivity()).onContactsScreenShown();
						}
					}
				});
			}
		} else {
			toReturn = null;
		}
		return toReturn;
	}

	public final void setResultListener(ContactsListListener resultListener) {
		this.resultListener = resultListener;
	}

	public final boolean isSearching() {
		// False before contacts are loaded, and false when the adapter is filtering but the field
		// is empty.
		return adapter != null && adapter.isFiltering() && searchField.length() > 0;
	}

	/**
	 * Empties the search field, which brings back the whole list.
	 */
	public final void cancelSearch() {
		searchField.setText("");
	}

	/**
	 * Forgets the contacts marked active or inactive on this screen.
	 */
	public final void clearSelection() {
		activeContacts.clear();
		inactiveContacts.clear();
	}

	public final void addActiveContact(Media contact) {
		// Lets code outside this screen add to the list reported by closeScreen, with no check for
		// an existing entry.
		activeContacts.add(contact);
	}
}
