package com.dravano.ui.contactswidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dravano.enummap.BitmapUtil;
import com.priberio.mirage.R;

/**
 * This custom image view is responsible to crop every
 * userpic in similar manner.
 */
public class RoundUserpic extends ImageView {

    public RoundUserpic(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(BitmapUtil.circleCrop(bitmap, getContext().getResources().getDimensionPixelSize(R.dimen.contacts_widget_contact_height)));
    }
}
