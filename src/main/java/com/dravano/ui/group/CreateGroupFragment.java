/*
 * First step of group creation: the user enters a name and an optional photo, and Next opens the
 * member picker with the trimmed name and the photo. Name edits are debounced through nameHandler.
 * Each edit cancels the pending check and schedules validateName 300 ms later, which sets
 * nameValid and the Next button. Photos chosen through CameraLauncher come back in
 * onActivityResult, and the loading overlay shows while one loads.
 */
package com.dravano.ui.group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravano.net.NetUtil;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.ScreenNavigator;
import com.dravano.ui.dialog.LoadingDialog;
import com.dravano.ui.photo.picker.CameraLauncher;
import com.dravano.ui.photo.picker.PhotoPickerCallback;
import com.dravano.ui.widget.PhotoListener;
import com.dravano.ui.widget.ProfileNameListener;
import com.dravano.ui.widget.ProfileScreenMainView;
import com.priberio.mirage.R;

public class CreateGroupFragment extends Fragment implements View.OnClickListener, ProfileNameListener, PhotoListener {
   TextView nextButton;
   ProfileScreenMainView profileView;
   LoadingDialog overlay;
   Handler nameHandler;
   private final int nameMessageId = 101;
   /**
    * Result of the latest debounced check. Next cannot be enabled while it is false.
    */
   boolean nameValid;
   private final int nameCheckDelay = 300;

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.create_group, container, false);
      ((TextView)view.findViewById(16908310)).setText(R.string.profile_screen_title_group);
      view.findViewById(R.id.back_btn).setOnClickListener(this);
      view.findViewById(16908313).setVisibility(View.GONE);
      this.profileView = (ProfileScreenMainView)view.findViewById(R.id.profile_screen_layout);
      this.nextButton = (TextView)view.findViewById(R.id.next);
      this.nextButton.setEnabled(false);
      this.nextButton.setOnClickListener(this);
      this.overlay = new LoadingDialog(this.getActivity());
      this.profileView.setHint(R.string.profile_screen_hint_group);
      this.profileView.setMaxLength(GroupMemberValidator.nameMaxChars);
      this.profileView.setPhotoListener((PhotoListener) this);
      this.profileView.setNameListener((ProfileNameListener) this);
      this.profileView.initViews();
      this.nameHandler = new Handler() {
         public final void handleMessage(Message msg) {
            switch(msg.what) {
            case 101:
               // Clears any other queued check so only one validation runs per pause.
               CreateGroupFragment.this.nameHandler.removeMessages(101);
               CreateGroupFragment.this.nameValid = CreateGroupFragment.this.validateName((String)msg.obj);
               CreateGroupFragment.this.updateNextButton(CreateGroupFragment.this.nameValid);
               break;
            default:
               super.handleMessage(msg);
            }

         }
      };
      return view;
   }

   /**
    * Next needs both the argument and nameValid. So a finished photo load, which passes true,
    * still leaves Next disabled while the name is invalid.
    */
   private void updateNextButton(boolean enabled) {
      this.nextButton.setEnabled(enabled && this.nameValid);
   }

   public void onResume() {
      super.onResume();
      // While this screen is visible the window uses this soft input mode. onPause sets a
      // different one.
      this.getActivity().getWindow().setSoftInputMode(16);
      // The profile view's onShown runs 400 ms after resume.
      this.profileView.postDelayed(new Runnable() {
         public final void run() {
            CreateGroupFragment.this.profileView.onShown();
         }
      }, 400L);
   }

   public void onPause() {
      super.onPause();
      this.getActivity().getWindow().setSoftInputMode(51);
   }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      PhotoPickerCallback callback = new PhotoPickerCallback() {
         public final void onPhotoReady(Uri photoUri) {
            CreateGroupFragment.this.overlay.cancel();
            CreateGroupFragment.this.profileView.setPhoto(photoUri);
            CreateGroupFragment.this.updateNextButton(true);
         }

         public final void onPhotoLoading() {
            CreateGroupFragment.this.overlay.show();
         }
      };
      // CameraLauncher decides whether this result is a photo pick. The callback shows the overlay
      // while loading, then sets the photo and re-checks Next.
      CameraLauncher.handleResult(requestCode, resultCode, data, this.getActivity(), callback);
   }

   // validation is debounced until typing pauses
   public final void onNameChanged(String name) {
      // For example, typing "ab" then "abc" within 300 ms validates only "abc".
      this.nameHandler.removeMessages(101);
      Message msg = this.nameHandler.obtainMessage(101, name);
      this.nameHandler.sendMessageDelayed(msg, 300L);
   }

   public void onDestroy() {
      // A queued check would otherwise run validateName against the view after destroy.
      this.nameHandler.removeMessages(101);
      super.onDestroy();
   }

   /**
    * A name is valid when its trimmed length is at least nameMinChars, the whole untrimmed name
    * matches namePattern, and the trimmed length is at most nameMaxChars. The too-long message
    * appears only when the first two pass and the third fails. Other failures show the information
    * text, and a valid name clears the message with 0. For example, "   " trims to length 0 and
    * fails when nameMinChars is 1 or more.
    */
   protected final boolean validateName(String name) {
      int nameMessageResId = R.string.profile_screen_group_information_text;
      int trimLength = name.trim().length();
      boolean nameValid;
      if(trimLength >= GroupMemberValidator.nameMinChars && GroupMemberValidator.namePattern.matcher(name).matches()) {
         if(trimLength > GroupMemberValidator.nameMaxChars) {
            nameMessageResId = R.string.profile_screen_invalid_group_name_too_long;
            nameValid = false;
         } else {
            nameValid = true;
         }
      } else {
         nameValid = false;
      }

      if(nameValid) {
         nameMessageResId = 0;
      }

      this.profileView.setNameMessage(nameMessageResId);
      return nameValid;
   }

   public void onClick(View view) {
      switch(view.getId()) {
      case R.id.next:
         // Nothing else happens unless the network check passes.
         if(NetUtil.checkNetworkAndToast(this.getActivity())) {
            boolean photoChanged = this.profileView.isPhotoChanged();
            boolean nameChanged = this.profileView.isNameChanged();
            // With neither name nor photo changed, the screen just closes instead of opening the
            // member picker.
            if(!photoChanged && !nameChanged) {
               this.dismissProfile();
            } else {
               ScreenNavigator.openGroupFragment(this.getActivity(), null, null, this.profileView.getName().trim(), this.profileView.getPhoto(), R.id.profile_screen);
            }

            this.profileView.clearInputFocus();
         }
         break;
      case R.id.back_btn:
         this.dismissProfile();
      }
   }

   /**
    * The host activity must be a HomeScreen.
    */
   private void dismissProfile() {
      this.profileView.clearInputFocus();
      HomeScreen homeScreen = (HomeScreen)this.getActivity();
      homeScreen.closeCurrentScreen();
   }

   /**
    * Hands this fragment to CameraLauncher; the pick result is handled in onActivityResult.
    */
   public final void onPhotoClicked() {
      CameraLauncher.pickPhoto(this);
   }
}
