/*
 * Lets the user pick group members from a sorted contact list or as tokens in a search field, then
 * either creates a new group on the server or hands the chosen members back to the home screen for
 * an existing group. The shared state is selectedContacts. List taps, token callbacks, unblock
 * results and server rejections add to it or remove from it, and updateTitle and updateDoneButton
 * then refresh the screen. Contacts load in onCreate. If none are ready, AddMembersHandler retries
 * every 100 ms behind a loading overlay. The arguments bundle picks the mode: a "group id" key
 * means editing, otherwise it supplies the new group's name and picture path.
 */
package com.dravano.ui.group;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.CreateGroupRequest;
import com.dravano.api.request.GetBlockedUsersRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.api.request.UnblockUserRequest;
import com.dravano.net.response.FeedResponse;
import com.dravano.net.response.ObjectListResponse;
import com.dravano.net.response.StatusResponse;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.SafeRunnable;
import com.dravano.ui.dialog.LoadingDialog;
import com.dravano.ui.dialog.TwoButtonDialog;
import com.dravano.ui.widget.ContactAutocompleteTextView;
import com.dravano.ui.widget.ContactTokenListener;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;
import com.priberio.mirage.contacts.ContactNameComparator;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.MessageThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AddMembersFragment extends Fragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, ContactTokenListener, com.nhaarman.listviewanimations.a.b {
   /**
    * Set only when editing an existing group. Its owner is taken out of the preselected members in
    * initExistingGroup.
    */
   private MessageThread groupRecord;
   /**
    * True when the arguments carry "group id". It makes the done button finish the edit instead of
    * sending a create request.
    */
   boolean existingGroup;
   ContactsAdapter contactsAdapter;
   /**
    * Members picked so far, without the local user. updateTitle and tryAddItem count one extra
    * slot for that user. The adapter keeps this same list to highlight rows, so replacing the list
    * means calling setHighlighted again.
    */
   ArrayList<Message3> selectedContacts;
   /**
    * Set when a contact is unblocked here, and passed to finishGroupEdit along with the members.
    */
   public boolean membersChanged;
   /**
    * Members the server rejected during creation. They are dropped from the selection and the
    * tokens when the error dialog is dismissed.
    */
   List<Message3> resolvedContacts;
   private ListView membersList;
   private TextView doneButton;
   ContactAutocompleteTextView searchField;
   private int blackColor, translucentBlackColor;
   int titleResId;
   TextView titleView;
   private String groupName;
   /**
    * Local picture file for a new group. It is deleted once the server returns the created group.
    */
   String groupPicturePath;
   LoadingDialog progressOverlay;
   /**
    * Runs the delayed contact-load retry (what 2) and the keyboard request (what 3). The byte
    * argument only selects the package-visible constructor.
    */
   AddMembersHandler handler = new AddMembersHandler(this, (byte) 0);
   private ObjectAnimator scaleXDown;
   private ObjectAnimator scaleXUp;
   private ObjectAnimator scaleYUp;
   private ObjectAnimator scaleYDown;
   /**
    * Built at the end of onCreateView, so tryAddItem must not run before the view exists.
    */
   private AnimatorSet pulseAnimation;

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.contacts_list_add_members, container, false);
      this.titleView = (TextView) view.findViewById(16908310);
      this.titleResId = R.string.contacts_add_members_title;
      this.titleView.setText(this.titleResId);
      this.membersList = (ListView) view.findViewById(R.id.contacts_list);
      this.searchField = (ContactAutocompleteTextView) view.findViewById(R.id.search_field);
      this.doneButton = (TextView) view.findViewById(16908313);
      this.doneButton.setVisibility(View.VISIBLE);
      // Stays disabled until updateDoneButton sees enough members.
      this.doneButton.setEnabled(false);
      this.doneButton.setOnClickListener(this);
      view.findViewById(R.id.back_btn).setOnClickListener(this);
      this.membersList.setOnItemClickListener(this);
      // Any change of scroll state hides the keyboard.
      this.membersList.setOnScrollListener(new AbsListView.OnScrollListener() {
         public final void onScrollStateChanged(AbsListView view, int scrollState) {
            AddMembersFragment.this.hideKeyboard();
         }

         public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         }
      });
      this.searchField.addTextChangedListener(this);
      this.searchField.setTokenListener(this);
      // Tokens are split on commas, matching the ", " that ends the initial text.
      this.searchField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
      // Allocated before the adapter is given it, so setHighlighted never receives null.
      this.selectedContacts = new ArrayList<Message3>(GroupMemberValidator.maxMembers);
      // The adapter is still null when onCreate found no contacts. Later, the handler's retry
      // through loadContacts attaches it to the list.
      if(this.contactsAdapter != null) {
         this.membersList.setAdapter(this.contactsAdapter);
         this.searchField.setAdapter(this.contactsAdapter);
         this.membersList.setEmptyView(view.findViewById(R.id.empty_list_item));
         this.contactsAdapter.setHighlighted(this.selectedContacts);
      }

      // Only on a fresh start, the field is prefilled with a localized prefix, a space, the user's
      // own display name and ", ". This makes the user the first comma-separated entry.
      if(savedInstanceState == null) {
         String contactSuggestion = this.getResources().getText(R.string.contacts_add_members_search_field_prefix).toString();
         contactSuggestion = contactSuggestion + " " + ContactRepository.getInstance().getSelfContact().getDisplayName() + ", ";
         this.searchField.setInitialText(contactSuggestion);
      }

      this.searchField.requestFocus();
      this.blackColor = this.getResources().getColor(R.color.mirage_black);
      this.translucentBlackColor = this.getResources().getColor(R.color.mirage_black_50);
      // With an empty selection the title reads "1/max". For example, if maxMembers were 10 it
      // would show "1/10".
      this.updateTitle();
      // Arguments must be set before this fragment is shown, or this call fails.
      if(this.getArguments().containsKey("group id")) {
         this.existingGroup = true;
         this.groupRecord = ContactRepository.getInstance().findGroupByMirageId(this.getArguments().getString("group id"));
         // Replaces the list allocated above.
         this.selectedContacts = (ArrayList<Message3>) this.getArguments().getSerializable("group members");
         if(this.contactsAdapter != null) {
            this.contactsAdapter.setHighlighted(this.selectedContacts);
         }
         // Runs after groupRecord and the replaced list are both set, because it reads the owner
         // and restores tokens from that list.
         this.initExistingGroup();
      } else {
         this.groupPicturePath = this.getArguments().getString("group picture");
         this.groupName = this.getArguments().getString("group name");
      }

      this.doneButton.setText(this.existingGroup?R.string.done:R.string.create);
      // title pulse played when the member limit is reached
      this.scaleXUp = ObjectAnimator.ofFloat(this.titleView, "scaleX", new float[]{1.0F, 1.3F});
      this.scaleXDown = ObjectAnimator.ofFloat(this.titleView, "scaleX", new float[]{1.3F, 1.0F});
      this.scaleYUp = ObjectAnimator.ofFloat(this.titleView, "scaleY", new float[]{1.0F, 1.3F});
      this.scaleYDown = ObjectAnimator.ofFloat(this.titleView, "scaleY", new float[]{1.3F, 1.0F});
      this.pulseAnimation = new AnimatorSet();
      // Both scale-up animators start together, and the scale-down pair follows once they end.
      // setDuration applies 250 ms to each child, so the title grows to 130% and back in about 500
      // ms.
      this.pulseAnimation.play(this.scaleXDown).with(this.scaleYDown).after(this.scaleXUp).after(this.scaleYUp);
      this.pulseAnimation.setDuration(250L);
      return view;
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Created before contacts load, because both the retry path and the request callbacks use
      // it.
      this.progressOverlay = new LoadingDialog(this.getActivity());
      // If no contacts are available yet, a retry is queued every 100 ms. The overlay's cancel
      // behavior is set to false, false until the handler sets it to true, true and closes it.
      if(!this.loadContacts()) {
         this.handler.sendEmptyMessageDelayed(2, 100L);
         this.progressOverlay.setCancelBehavior(false, false);
         this.progressOverlay.show();
      }

      // The keyboard request is delayed so it arrives after onCreateView has focused the search
      // field.
      this.handler.sendEmptyMessageDelayed(3, 500L);
   }

   public void onDestroy() {
      // Stops the pending retry and keyboard request from touching a fragment that has left.
      this.handler.removeCallbacksAndMessages(null);
      super.onDestroy();
   }

   /**
    * Returns false on an empty repository so the caller keeps retrying. On success it replaces the
    * adapter and, once the view exists, attaches it and re-highlights the current selection.
    */
   final boolean loadContacts() {
      // The contacts are copied into a new list, so the sort below reorders only this fragment's
      // copy.
      ArrayList contactList = new ArrayList();
      contactList.addAll(ContactRepository.getInstance().getContacts());
      if(!contactList.isEmpty()) {
         Collections.sort(contactList, new ContactNameComparator());
         this.contactsAdapter = new ContactsAdapter(this.getActivity(), contactList);
         if(this.membersList != null) {
            this.membersList.setAdapter(this.contactsAdapter);
            this.contactsAdapter.setHighlighted(this.selectedContacts);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * A tap handles three cases. A selected contact's token is removed. A blocked contact triggers
    * an unblock confirmation. Any other contact is added, but only while under the member limit.
    */
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Each row must carry a ViewHolder tag, set by ContactsAdapter, holding its contact.
      final Message3 contact = ((ViewHolder) view.getTag()).contact;
      if(selectedContacts.contains(contact)) {
         searchField.removeToken(contact);
      } else if(contact.isBlocked()) {
         // The placeholder in the localized text is replaced with the contact's display name.
         String message = StringUtils.replaceAll(this.getResources().getString(R.string.contacts_add_members_unblock), new StringPair("{Phone book name / username}", contact.getDisplayName()));
         (new TwoButtonDialog(this.getActivity(), message, R.string.cancel, R.string.unblock, null, new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
               final Message3 target = contact;
               // A null contact sends a null user id.
               String userId = target != null?target.getUserId():null;
               new UnblockUserRequest(new ResultListener() {
                  public final void onResult(BaseResult baseResult) {
                     // A null result counts as failure, and a non-null one is assumed to be a
                     // StatusResponse.
                     if(baseResult != null && ((StatusResponse) baseResult).success) {
                        AddMembersFragment.this.markUnblocked(target, target);
                     } else {
                        // the unblock call failed; accept it if the contact is no longer on the blocked list
                        new GetBlockedUsersRequest(new ResultListener() {
                           public final void onResult(BaseResult listResult) {
                              ObjectListResponse response = (ObjectListResponse) listResult;
                              // Success is accepted when the list fetch succeeds and the list is
                              // null, empty or does not contain the contact. For example, items
                              // [A, B] with target C counts as unblocked.
                              if(response != null && response.success && (response.items == null || response.items.isEmpty() || !response.items.contains(target))) {
                                 AddMembersFragment.this.markUnblocked(target, target);
                              } else {
                                 // Failure path: the overlay is closed and an error dialog is
                                 // shown on the UI thread.
                                 AddMembersFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                       AddMembersFragment.this.progressOverlay.cancel();
                                       (new TwoButtonDialog(AddMembersFragment.this.getActivity(), R.string.contacts_screen_unblocking_failed_msg, R.string.ok, 0, null, null)).show();
                                    }
                                 });
                              }
                           }
                        });
                     }
                  }
               }, userId);
               // The overlay shows while the request runs. markUnblocked or the failure branch
               // closes it.
               AddMembersFragment.this.progressOverlay.show();
            }
         })).show();
      } else if(this.tryAddItem(contact)) {
         this.searchField.addToken(contact);
      }

   }

   /**
    * Every caller here passes the same contact twice. The flag is cleared at once on the
    * callback's thread. Then, on the UI thread, the contact becomes a token and a selected member,
    * and the title, button, list and overlay are refreshed.
    */
   private void markUnblocked(final Message3 contact, Message3 unblocked) {
      ((Contact2) unblocked).setBlocked(false);
      this.membersChanged = true;
      this.getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            final boolean blocked = false;
            ((Contact2) contact).setBlocked(blocked);
            // blocked is false here, so the contact is marked saved with refresh.
            contact.setSavedWithRefresh(!blocked);
            AddMembersFragment.this.searchField.addToken(contact);
            AddMembersFragment.this.selectedContacts.add(contact);
            AddMembersFragment.this.updateTitle();
            AddMembersFragment.this.updateDoneButton();
            // Redraws the rows so the newly selected contact appears highlighted.
            AddMembersFragment.this.contactsAdapter.notifyDataSetChanged();
            AddMembersFragment.this.progressOverlay.cancel();
         }
      });
   }

   public void onClick(View view) {
      switch(view.getId()) {
      // For an existing group, the selection goes straight back to the host. Otherwise a create
      // request is sent with the group name, the selection and the picture path.
      case 16908313:
         if(this.existingGroup) {
            this.finishWithMembers(this.selectedContacts);
         } else {
            this.hideKeyboard();
            this.progressOverlay.show();
            new CreateGroupRequest(new ResultListener() {
               public final void onResult(BaseResult baseResult) {
                  final FeedResponse response = (FeedResponse)baseResult;
                  // Every response closes the overlay first, whatever its outcome.
                  AddMembersFragment.this.getActivity().runOnUiThread(new SafeRunnable() {
                     public final void execute() {
                        AddMembersFragment.this.progressOverlay.cancel();
                     }
                  });
                  if(response != null) {
                     if(response.item != null) {
                        // Only after the server returns the created group is the local picture
                        // removed.
                        if(AddMembersFragment.this.groupPicturePath != null) {
                           (new File(AddMembersFragment.this.groupPicturePath)).delete();
                        }

                        response.item.setSavedWithRefresh(true);
                        EventTracker.getInstance().trackEvent(TrackingEvent.NEW_GROUP_CREATE, null);
                        // The host activity must be a HomeScreen. It is told to refresh, closes
                        // this screen and returns to its default screen.
                        AddMembersFragment.this.getActivity().runOnUiThread(new SafeRunnable() {
                           public final void execute() {
                              HomeScreen homeScreen = (HomeScreen)AddMembersFragment.this.getActivity();
                              homeScreen.setNeedsRefresh(true);
                              homeScreen.closeCurrentScreen();
                              homeScreen.navigateTo(null, false);
                              homeScreen.postRefresh();
                           }
                        });
                     } else {
                        // With no group returned, if offsets, sizes and indexes are all null or
                        // empty, a toast shows the server error or a generic message. If any of
                        // them has entries, for example indexes {3} with the others null, the
                        // rejected members are worked out and explained instead.
                        int[] offsets = response.getOffsets();
                        int[] sizes = response.getSizes();
                        int[] indexes = response.getIndexes();
                        if((offsets == null || offsets.length <= 0) && (sizes == null || sizes.length <= 0) && (indexes == null || indexes.length <= 0)) {
                           AddMembersFragment.this.getActivity().runOnUiThread(new SafeRunnable() {
                              public final void execute() {
                                 CustomToast.create(AddMembersFragment.this.getActivity(), response.error == null?AddMembersFragment.this.getText(R.string.error_occurred):response.error, CustomToast.LENGTH_SHORT).show();
                              }
                           });
                        } else {
                           // some members were rejected by the server; show why and drop them
                           GroupMemberValidationResult validation = GroupMemberValidator.buildValidationResult(AddMembersFragment.this.getResources(), response.getItems(), response.getContacts(), offsets, sizes, indexes);
                           final String message = validation.message;
                           // Kept in a field so the dialog's click listener can read it later.
                           AddMembersFragment.this.resolvedContacts = validation.members;
                           AddMembersFragment.this.getActivity().runOnUiThread(new SafeRunnable() {
                              public final void execute() {
                                 (new TwoButtonDialog(AddMembersFragment.this.getActivity(), message, R.string.ok, 0, new android.view.View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                       // On OK the field shakes, and each rejected member leaves
                                       // both the selection and the tokens.
                                       AddMembersFragment.this.searchField.startAnimation(AnimationUtils.loadAnimation(AddMembersFragment.this.getActivity(), R.anim.shake));
                                       AddMembersFragment.this.selectedContacts.removeAll(AddMembersFragment.this.resolvedContacts);

                                       for(int i = 0; i < AddMembersFragment.this.resolvedContacts.size(); ++i) {
                                          AddMembersFragment.this.searchField.removeToken(AddMembersFragment.this.resolvedContacts.get(i));
                                       }

                                       AddMembersFragment.this.updateTitle();
                                    }
                                 }, null)).show();
                              }
                           });
                        }
                     }
                  } else {
                     // A null response means the request failed without details, so only a generic
                     // toast is shown.
                     AddMembersFragment.this.getActivity().runOnUiThread(new SafeRunnable() {
                        public final void execute() {
                           CustomToast.create(AddMembersFragment.this.getActivity(), R.string.error_occurred, CustomToast.LENGTH_SHORT).show();
                        }
                     });
                  }
               }
            }, this.groupName, this.selectedContacts, this.groupPicturePath);
         }
         break;
      case R.id.back_btn:
         // Back hands over a null member list, together with membersChanged.
         this.finishWithMembers((ArrayList)null);
      }

   }

   /**
    * The host activity must be a HomeScreen.
    */
   private void finishWithMembers(ArrayList<Message3> resolvedContacts) {
      ((HomeScreen)this.getActivity()).finishGroupEdit(resolvedContacts, this.membersChanged);
   }

   /**
    * Focus is cleared first, then the input method manager is asked twice to hide the keyboard for
    * the field's window.
    */
   final void hideKeyboard() {
      this.searchField.clearFocus();
      InputMethodManager mgr = (InputMethodManager)this.getActivity().getSystemService("input_method");
      mgr.hideSoftInputFromInputMethod(this.searchField.getWindowToken(), 1);
      mgr.hideSoftInputFromWindow(this.searchField.getWindowToken(), 2);
   }

   /**
    * A token listener callback that leaves the selection untouched and only refreshes the title
    * and button from it.
    */
   public final void onSelectionChanged() {
      this.updateTitle();
      this.updateDoneButton();
   }

   /**
    * Called when a token leaves the field. Removal uses equals, and an item not in the selection
    * is ignored.
    */
   public final void onItemRemoved(Object removedItem) {
      Message3 item = (Message3)removedItem;
      this.selectedContacts.remove(item);
      this.updateTitle();
      this.updateDoneButton();
   }

   public final void showKeyboard() {
      InputMethodManager inputMgr = (InputMethodManager)this.getActivity().getSystemService("input_method");
      inputMgr.toggleSoftInput(2, 1);
   }

   /**
    * No-op TextWatcher callbacks, present only because the field registers this fragment as its
    * watcher.
    */
   public void beforeTextChanged(CharSequence c, int start, int before, int count) {
   }

   public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
   }

   public void afterTextChanged(Editable email) {
   }

   /**
    * Removes each listed adapter position, in array order.
    */
   public final void a(int[] items) {
      for(int i = 0; i < items.length; ++i) {
         this.contactsAdapter.removeItem(items[i]);
      }

   }

   /**
    * Counts the selection plus one for the local user. For example, 3 selected with maxMembers 10
    * shows "4/10".
    */
   final void updateTitle() {
      int numSelected = this.selectedContacts.size() + 1;
      if(numSelected == 0) {
         this.titleView.setText(this.titleResId);
      } else {
         this.titleView.setText(numSelected + "/" + GroupMemberValidator.maxMembers);
      }

   }

   /**
    * The owner or local user is not counted, so the selection alone must reach
    * minMembersWithoutOwner.
    */
   final void updateDoneButton() {
      this.doneButton.setEnabled(this.selectedContacts.size() >= GroupMemberValidator.minMembersWithoutOwner);
   }

   /**
    * Returns true only if the item was added. Callers add a token only on true. For example, with
    * maxMembers 10: 8 selected accepts a ninth (title "10/10"), while 9 selected pulses the title
    * and refuses. A null item returns false with nothing changed.
    */
   public final boolean tryAddItem(Object addedItem) {
      boolean success = false;
      if(addedItem != null) {
         if(this.selectedContacts.size() >= GroupMemberValidator.maxMembers - 1) {
            this.pulseAnimation.start();
         } else {
            this.selectedContacts.add((Message3)addedItem);
            success = true;
         }
      }

      return success;
   }

   /**
    * Needs groupRecord to be set. The owner is removed by equality so it is neither shown as a
    * token nor counted twice. Each remaining member is restored as a token, then the title and
    * button are refreshed.
    */
   private void initExistingGroup() {
      Message3 ownerContact = this.groupRecord.getOwner();
      this.selectedContacts.remove(ownerContact);
      Iterator iterator = this.selectedContacts.iterator();

      while(iterator.hasNext()) {
         Message3 selectedContact = (Message3)iterator.next();
         this.searchField.restoreToken(selectedContact);
      }

      this.updateTitle();
      this.updateDoneButton();
   }
}
