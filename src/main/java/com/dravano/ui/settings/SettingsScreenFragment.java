/*
 * Shows the settings list and handles each row. Four rows load web pages into an embedded WebView,
 * one opens a language panel inside detailContainer, and one starts an email to the support
 * address with device details. The list, the web view and the language panel work as layers, and
 * onBackPressed closes them in that order before leaving the screen. onCreate must run first,
 * because every other method uses the views and strings it looks up. Taps on the page and email
 * rows are reported to EventTracker.
 */
package com.dravano.ui.settings;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravano.application.GlobalContext;
import com.dravano.net.ServerUrls;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.config3.Analytics;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.app.MiragePreferenceActivity;

import java.util.HashMap;
import java.util.Map;

public class SettingsScreenFragment extends MiragePreferenceActivity implements View.OnClickListener {

    private ViewGroup rootView;
    private WebView webView;
    /**
     * Used in the contact email body; when it is empty, the version line is left out.
     */
    String appVersion;
    private String contactMail;
    /**
     * Created on the first tap of the language row and kept afterwards, so later taps only show it
     * again. While it is null, onBackPressed skips the language-panel step.
     */
    private LanguageFragment languageFragment;
    private TextView titleView;
    private ViewGroup topBar;
    /**
     * Parent of the language fragment. onBackPressed checks this container's visibility, not the
     * fragment's.
     */
    private ViewGroup detailContainer;
    LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);

        // Inflated without a parent; the cast to ViewGroup further down requires the layout's root
        // to be a ViewGroup.
        View rootView = inflater.inflate(R.layout.settings_screen, null);

        topBar = (ViewGroup) rootView.findViewById(R.id.top_bar);
        titleView = (TextView) topBar.findViewById(android.R.id.title);
        titleView.setText(R.string.settings_screen_title);

        appVersion = Analytics.getAppVersion(this);

        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.setWebViewClient(new SettingsWebViewClient(this));
        // Below API 16, returning true consumes every long press, so the WebView's own long-press
        // handling never runs on those versions.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

        contactMail = getString(R.string.settings_screen_contact_us_mail_address);

        // click listeners
        rootView.findViewById(R.id.back_btn).setOnClickListener(this);

        detailContainer = (ViewGroup) rootView.findViewById(R.id.detail_fragment);

        // onListItemClick treats positions 0 to 5 as fixed sections, so the adapter's row order
        // has to match them.
        setListAdapter(new SettingsAdapter(this));
        this.rootView = (ViewGroup) rootView;
        setContentView(this.rootView);

    }

    /**
     * Click listener method
     * 
     * @param v The clicked view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Hiding the web view first makes the following onBackPressed skip its web-view
                // step. With a page open, one tap on this button closes the page and, unless the
                // language panel is showing, also leaves the screen.
                setWebViewVisibility(View.INVISIBLE);
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Stays empty for the language row and for any position past 5, so those taps are not
        // tracked.
        Map<String, String> attributes = new HashMap<String, String>(1);
        String url = ServerUrls.webUrl;
        switch (position) {
            case 0: {
                openUrl(url + getString(R.string.settings_url_suffix_about));
                attributes.put("section", "About Mirage");
                break;
            }
            case 1: {
                // Replaces the "{version_number}" placeholder anywhere in the full URL. For
                // example, a suffix "help?v={version_number}" with version name "2.3" gives webUrl
                // + "help?v=2.3".
                String versionName = Analytics.getVersionName(GlobalContext.getInstance(), false);
                String replaceString = "{version_number}";
                url += getString(R.string.settings_url_suffix_how);
                openUrl(StringUtils.replaceAll(url, new StringPair(replaceString, versionName)));
                attributes.put("section", "How to use");
                break;
            }
            case 2: {
                openUrl(url + getString(R.string.settings_url_suffix_terms));
                attributes.put("section", "Terms of use");
                break;
            }
            case 3: {
                openUrl(url + getString(R.string.settings_url_suffix_privacy));
                attributes.put("section", "Privacy policy");
                break;
            }
            case 4: {
                // The title changes to the language heading here, and onBackPressed restores the
                // settings title when it hides the panel.
                titleView.setText(R.string.settings_screen_language);
                detailContainer.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                if (languageFragment == null) {
                    languageFragment = new LanguageFragment();
                    transaction.add(R.id.detail_fragment, languageFragment);
                } else {
                    transaction.show(languageFragment);
                }
                transaction.show(languageFragment);
                transaction.commit();
                break;
            }
            case 5: {
                // The body starts with three blank lines, followed by the signature, manufacturer
                // and model, the Android release, and the app version when it is known.
                StringBuilder bld = new StringBuilder("\n\n\n");
                bld.append(getResources().getString(R.string.settings_screen_email_signature))
                        .append('\n')
                        .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                        .append("Android ").append(Build.VERSION.RELEASE);
                if (!TextUtils.isEmpty(appVersion)) {
                    bld.append('\n').append("MIRAGE version " + appVersion);
                }
                // ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle mailto
                // links.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactMail,
                        null));
                i.putExtra(Intent.EXTRA_TEXT, bld.toString());
                startActivity(Intent.createChooser(i,
                        getResources().getText(R.string.settings_screen_send_email)));
                attributes.put("section", "Contact us");
            }
        }

        if (!attributes.isEmpty()) {
            EventTracker.getInstance().trackEvent(TrackingEvent.SETTINGS, attributes);
        }
    }

    private void setWebViewVisibility(int visibility) {
        webView.setVisibility(visibility);
        // Hiding also drops the loaded page, using clearView below API 18 and a blank page from 18
        // on, so the old content is gone before the next openUrl shows the view again.
        if (View.INVISIBLE == visibility) {
            if (android.os.Build.VERSION.SDK_INT < 18) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    private void openUrl(String url) {
        webView.loadUrl(url);
        setWebViewVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Stops any page still loading before the activity is torn down.
        webView.stopLoading();
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        // Empties the root so its child views, including the WebView, are detached from the window
        // along with the activity.
        rootView.removeAllViews();
        super.onDetachedFromWindow();
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer per press: an open page first, then a visible language panel, and
        // otherwise the default behaviour that leaves the screen.
        boolean isWebViewShowing = webView.getVisibility() == View.VISIBLE;
        if (isWebViewShowing) {
            setWebViewVisibility(View.INVISIBLE);
        } else if (languageFragment != null && detailContainer.getVisibility() == View.VISIBLE) {
            titleView.setText(R.string.settings_screen_title);
            detailContainer.setVisibility(View.INVISIBLE);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.hide(languageFragment);
            transaction.commit();
        } else {
            super.onBackPressed();
        }
    }
}
