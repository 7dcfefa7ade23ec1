/*
 * Confirmation popup for adding a user. Given a Contact2, it shows the picture, full name,
 * username and an icon, with cancel and done buttons. Given null, it keeps the no-user message and
 * only the cancel button.
 */
package com.dravano.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravano.application.BuildFlavor;
import com.dravano.application.GlobalContext;
import com.dravano.application.ShapeType;
import com.dravano.ui.contactswidget.RoundUserpic;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;

public final class UserConfirmDialog extends TwoImageButtonDialog
{
  public UserConfirmDialog(Context context, Contact2 user, android.view.View.OnClickListener buttonOneListener, android.view.View.OnClickListener buttonTwoListener)
  {
    // When user is null, a 0 image and a null second listener are passed, so TwoImageButtonDialog
    // hides the done button and its separator.
    super(context, 0, R.string.dialog_confirm_add_user_no_user, R.drawable.popup_cancel, user != null ? R.drawable.popup_done : 0, buttonOneListener, user != null ? buttonTwoListener : null);
      RoundUserpic userPic = (RoundUserpic)this.dialog.findViewById(R.id.user_pic);
      TextView fullName = (TextView)this.dialog.findViewById(R.id.user_full_name);
      TextView username = (TextView)this.dialog.findViewById(R.id.username);
      ImageView verifiedIcon = (ImageView)this.dialog.findViewById(R.id.verified_icon);
      if (user != null)
      {
        // An empty picture URL falls back to a bundled drawable. Otherwise the image cache loads
        // the URL as a circle with the default placeholder.
        if (TextUtils.isEmpty(user.getUrl()))
          userPic.setImageDrawable(context.getResources().getDrawable(R.drawable.notification_icon));
        else
          GlobalContext.getImageCache().loadImage(userPic, user.getUrl(), BuildFlavor.DEFAULT_PLACEHOLDER, ShapeType.CIRCLE);
        fullName.setText(user.getFullName());
        username.setText(user.getUsername());
        // The icon is set to 0 (View.VISIBLE) only when isLocked() is true, and to 8 (View.GONE)
        // otherwise.
        verifiedIcon.setVisibility(!user.isLocked() ? 8 : 0);
        // The message view is hidden because the user details take its place.
        this.contentText.setVisibility(View.GONE);
      }
  }

  @Override
  public final int getLayoutId()
  {
    return R.layout.dialog_confirm_add_user;
  }
}
