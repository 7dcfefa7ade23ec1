/*
 * Asks the user for a star rating. A rating of 3 or less opens an e-mail chooser with a feedback
 * draft, while anything higher opens the app's store page. Either choice is recorded in
 * AppSessionPrefs before the dialog cancels, and the Not now button records its own choice and
 * dismisses. The layout is split into a top view of fixed height and a bottom view filling the
 * rest of the screen.
 */
package com.dravano.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.dravano.config3.ScreenMetrics;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.R;

public final class RateUsDialog extends MirageDialog
  implements View.OnClickListener, RatingBar.OnRatingBarChangeListener
{
  public RateUsDialog(Context context)
  {
    super(context);
    this.dialog = new Dialog(context, R.style.RateUsDialog);
    this.dialog.setContentView(R.layout.rate_us_dialog);
    this.dialog.findViewById(R.id.not_now_btn).setOnClickListener(this);
    RatingBar ratingBar = (RatingBar)this.dialog.findViewById(R.id.mirage_rating_bar);
    ratingBar.setOnRatingBarChangeListener(this);
    View topView = this.dialog.findViewById(R.id.rate_us_dialog_top_view);
    ViewGroup.LayoutParams topParams = topView.getLayoutParams();
    topParams.height = ScreenMetrics.TOP_VIEW_HEIGHT;
    topView.setLayoutParams(topParams);
    View bottomView = this.dialog.findViewById(R.id.rate_dialog_bottom_view);
    ViewGroup.LayoutParams bottomParams = bottomView.getLayoutParams();
    bottomParams.height = (ScreenMetrics.SCREEN_HEIGHT - ScreenMetrics.TOP_VIEW_HEIGHT);
    bottomView.setLayoutParams(bottomParams);
  }

  @Override
  public final void onClick(View view)
  {
    if (view.getId() == R.id.not_now_btn)
    {
      // Records in AppSessionPrefs that the user picked Not now, then dismisses without any
      // rating.
      AppSessionPrefs.getInstance().setRateUsWhenNow();
      this.dialog.dismiss();
    }
  }

  @Override
  public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
  {
    // Every rating change counts as a choice, because fromUser is never checked.
    AppSessionPrefs.getInstance().markRateUsChosen();
    // The threshold is inclusive: a rating of 3.0 sends e-mail, while 3.5 goes to the store.
    if (rating <= 3.0F)
    {
      // low ratings open a feedback e-mail instead of the store page
      String recipient = this.context.getString(R.string.rate_us_to);
      String versionName = null;
      try
      {
        // If the package lookup fails, versionName stays null and the version line is left out of
        // the body.
        versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
      }
      // The footer starts after three newlines so the user can type above it. It then lists the
      // signature, the manufacturer and model, the Android release and, when known, the app
      // version.
      StringBuilder builder = new StringBuilder("\n\n\n");
      builder.append(this.context.getResources().getString(R.string.settings_screen_email_signature)).append('\n').append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n').append("Android ").append(Build.VERSION.RELEASE);
      if (!TextUtils.isEmpty(versionName))
        builder.append('\n').append("MIRAGE version " + versionName);
      Intent intent = new Intent("android.intent.action.SENDTO");
      // SENDTO with a mailto URI keeps the chooser to apps that handle mailto, addressed to the
      // rate_us_to string.
      intent.setData(Uri.fromParts("mailto", recipient, null));
      intent.putExtra("android.intent.extra.SUBJECT", this.context.getString(R.string.rate_us_subject));
      intent.putExtra("android.intent.extra.TEXT", this.context.getString(R.string.rate_us_body) + builder.toString());
      this.context.startActivity(Intent.createChooser(intent, this.context.getText(R.string.rate_us_dialog_title)));
      cancel();
    }
    else
    {
        String packageName = context.getPackageName();
        try
        {
            // The market: scheme is tried first. If no activity handles it, the web store URL is
            // opened, and any failure there is ignored; the dialog cancels in both cases.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse((new StringBuilder()).append("market://details?id=").append(packageName).toString())));
        }
        catch (ActivityNotFoundException notFound)
        {
            try
            {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse((new StringBuilder()).append("http://play.google.com/store/apps/details?id=").append(packageName).toString())));
            }
            catch (Exception e)
            {
            }
        }
        cancel();
    }
  }
}
