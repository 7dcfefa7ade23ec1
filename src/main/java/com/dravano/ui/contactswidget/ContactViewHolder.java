package com.dravano.ui.contactswidget;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.ui.contactswidget.progresswheel.ProgressWheelContactsWidget;
import com.priberio.mirage.data.Media;

/**
 * This class serves as a "view holder", holding the references for the different
 * components of each contact frame
 */
public final class ContactViewHolder {
    /**
     * Plain public fields with no defaults. Each stays null until the code filling this holder
     * assigns it.
     */
    public ImageView userpic;
    public ImageView overlayIcon;
    public ImageView actionIcon;
    public ImageView selectionIcon;
    public TextView nameText;
    public RelativeLayout container;
    public ProgressWheelContactsWidget progressWheel;
    public Media contact;
    /** The widget the cell belongs to; the tutorial's demo cell names it too. */
    public ContactItem contactsWidget;
}
