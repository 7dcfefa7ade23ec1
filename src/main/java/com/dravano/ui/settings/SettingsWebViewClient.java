/*
 * Controls link handling and the loading indicator for a settings WebView. mailto: links are split
 * by hand into recipient, cc, bcc, subject and body, then handed to an e-mail app through an
 * ACTION_SEND intent. Links ending in .mp4 open in an external video viewer, and every other URL
 * is left to the WebView. A loading dialog is shown when a page starts and cancelled when it
 * finishes.
 */
package com.dravano.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravano.ui.dialog.LoadingDialog;

final class SettingsWebViewClient extends WebViewClient {
	
	private final LoadingDialog progressDialog;
	final SettingsScreenFragment fragment;
	
	// Lifecycle
	// ------------------------------------------------------------------------
	
	public SettingsWebViewClient(SettingsScreenFragment fragment) {
		super();
		this.fragment = fragment;
		this.progressDialog = new LoadingDialog(fragment);
	}
	
	// Method: WebViewClient
	// ------------------------------------------------------------------------
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// true tells the WebView the URL was handled here and must not be loaded; false lets it
		// load the page itself.
		boolean success = false;
		
		// Handle mailto and video links.
		if (false == TextUtils.isEmpty(url)) {
			
			if (true == url.startsWith("mailto:")) {
				
				// Form an e-mail.
				success = true;
				
				// After these two replacements, the address and every field are delimited by
				// "&key=", which is what partEnd searches for. replaceFirst takes a regex, hence
				// the escaped "?".
				url = url.replaceFirst("mailto:", "");
				url = url.replaceFirst("\\?", "&");
				
				// Always true: the text before the first marker is taken as the recipient.
				Boolean containsTo = true;
				Boolean containsCc = url.contains("&cc=");
				Boolean containsBcc = url.contains("&bcc=");
				Boolean containsSubject = url.contains("&subject=");
				Boolean containsBody = url.contains("&body=");
				
				// These hold the start index of each marker in url; toLength stays 0 because the
				// recipient begins the string.
				int toLength = 0;
				int ccLength = 0;
				int bccLength = 0;
				int subjectLength = 0;
				int bodyLength = 0;
				
				if (true == containsCc) {
					ccLength = url.indexOf("&cc=");
				}
				
				if (true == containsBcc) {
					bccLength = url.indexOf("&bcc=");
				}
				
				if (true == containsSubject) {
					subjectLength = url.indexOf("&subject=");
				}
				
				if (true == containsBody) {
					bodyLength = url.indexOf("&body=");
				}
				
				String to = "";
				if ((containsTo == true) && ((containsCc == true) || (containsBcc == true) || (containsSubject == true) || (containsBody == true))) {
					to = url.substring(0, toLength + partEnd(url, -1));
				} else if (containsTo == true) {
					to = url;
				}
				
				String cc = "";
				if ((containsCc == true) && ((containsBcc == true) || (containsSubject == true) || (containsBody == true))) {
					cc = url.substring(ccLength, partEnd(url, ccLength));
				} else if (containsCc == true) {
					cc = url.substring(ccLength);
				}
				cc = cc.replace("&cc=", "");
				
				String bcc = "";
				if ((containsBcc == true) && ((containsSubject == true) || (containsBody == true))) {
					bcc = url.substring(bccLength, partEnd(url, bccLength));
				} else if (containsBcc == true) {
					bcc = url.substring(bccLength);
				}
				bcc = bcc.replace("&bcc=", "");
				
				String subject = "";
				if ((containsSubject == true) && (containsBody == true)) {
					// Continuing the example, subject spans from 7 up to &body= at 26, giving
					// &subject=Hi%20there, which becomes "Hi there" once the marker is stripped
					// and decoded.
					subject = url.substring(subjectLength, partEnd(url, subjectLength));
				} else if (containsSubject == true) {
					subject = url.substring(subjectLength);
				}
				subject = subject.replace("&subject=", "");
				
				String body = "";
				if (containsBody == true) {
					// Runs to the next marker or the end of url; in the example this is
					// &body=Line%0Aend, which becomes "Line", a newline, then "end".
					body = url.substring(bodyLength, partEnd(url, bodyLength));
				}
				body = body.replace("&body=", "");

				// Decode the escaped spaces.
				subject = subject.replace("%20", " ");
				
				// Decode the escaped spaces and line breaks.
				body = body.replace("%20", " ");
				// Only %20 and %0A are decoded; any other percent escape stays as written.
				body = body.replace("%0A", "\n");
				
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				// EXTRA_EMAIL, cc and bcc each get a one-element array.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });

				if (true == containsCc) {
					emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { cc });
				}
				
				if (true == containsBcc) {
					emailIntent.putExtra(android.content.Intent.EXTRA_BCC, new String[] { bcc });
				}
				
				if (true == containsSubject) {
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				}
				
				if (true == containsBody) {
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				}
				
				final Context context = view.getContext();
				// If no app handles the intent, the exception is swallowed and the link still
				// counts as handled, so the WebView does not try to load it.
				try {
					context.startActivity(emailIntent);
				} catch (ActivityNotFoundException e) {
					// No app can send the e-mail.
				}
				
			} else if (true == url.endsWith(".mp4")) {
				
				// Open the video in an external viewer.
				success = true;
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "video/mp4");
				// Started through the fragment, with the URL as data and the video/mp4 type.
				this.fragment.startActivity(intent);
				
			}
		}
		
		return success;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
		this.progressDialog.show();
		
		super.onPageStarted(view, url, favicon);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		
		this.progressDialog.cancel();
		
		super.onPageFinished(view, url);
	}
	
	/**
	 * Returns the index of the earliest marker found after start, or the url length when none
	 * follows. Searching from start + 1 skips the marker that begins at start itself, and start -1
	 * searches from index 0 to find where the recipient ends.
	 */
	private static int partEnd(String url, int start) {
		int end = url.length();
		for (String marker : new String[] { "&cc=", "&bcc=", "&subject=", "&body=" }) {
			int index = url.indexOf(marker, start + 1);
			if ((index >= 0) && (index < end)) {
				end = index;
			}
		}
		return end;
	}
	
}
