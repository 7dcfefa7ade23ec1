/*
 * Row state for every view type of the contact list. getView fills only the fields its inflated
 * layout has, gives a header an empty holder, and sets the holder as the row's tag and as its
 * buttons' tags. item and actionHandler are reassigned on every bind, so onClick acts on the row's
 * current item. a() and b() return the front and back layers for the swipe base class.
 */
package com.dravano.ui.contactsListScreen;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberio.mirage.data.Media;

public final class ContactViewHolder extends com.nhaarman.listviewanimations.a.a.h {
  public ImageView avatarView;
  public TextView usernameView;
  public TextView fullNameView;
  public ImageView verifiedIcon;
  public Button leftButton;
  public Button rightButton;
  public RelativeLayout frontLayer;
  public LinearLayout backLayer;
  public View separatorView;
  
  public TextView addUserButton;
  public TextView addGroupButton;
  
  public ImageButton infoButton;
  public ImageButton mutedButton;
  
  public ContactRowListener actionHandler;
  public Media item;
  
  public int lastPosition = -1;
  
  @Override
  public View a() {
    return frontLayer;
  }

  @Override
  public View b() {
    return backLayer;
  }
}
