/*
 * Routes the user one second after each resume: to login without an access token, to the welcome
 * profile screen when the entrance count is 0, otherwise to home. A link containing "add/" is
 * first resolved through PostSearchUserRequest and the returned contact text passed on in extras.
 * Navigation waits in 1 s steps while sync is running or busy, using the shared Handler, and
 * onPause removes everything queued, so navigation resumes only after the next onResume.
 */
package com.dravano.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dravano.api.request.BaseResult;
import com.dravano.api.request.MeRequest;
import com.dravano.api.request.PostSearchUserRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.PairResponse;
import com.dravano.net.response.SingleObjectResponse;
import com.dravano.application.GlobalContext;
import com.dravano.session.AppSessionPrefs;
import com.dravano.tracking.EventTracker;
import com.priberio.mirage.R;
import com.priberio.mirage.app.MirageFragmentActivity;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;

public class SplashScreen extends SmartActivity
{
	Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Crashlytics.start(this);

		// When the task already holds other activities and this start came from the launcher's
		// main intent, the splash just finishes instead of starting over.
		if (!isTaskRoot())
		{
			final Intent intent = getIntent();
			final String action = intent.getAction();

			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN))
			{
				finish();
				return;
			}
		}

		setContentView(R.layout.splash_screen);

        handler = new Handler();

	}

    private Handler handler;

    private Runnable delayedNavigation;

	@Override
	protected void onResume()
	{
		super.onResume();

        handler.postDelayed(new SafeRunnable()
        {
            @Override
            public final void execute()
            {
                boolean tokenSaved = !TextUtils.isEmpty(AppSessionPrefs.getInstance().getAccessToken());

                if (tokenSaved)
                {
					final Uri data = getIntent().getData();
					final String dataStr = data == null ? null : data.toString();
					
					if (!TextUtils.isEmpty(dataStr))
					{
						// Example: a link ending in "/add/k1" gives the share key "k1"; a link
						// without "add/" gives null.
						final String[] split = dataStr.split("add/");
						String shareKey = split.length > 1 ? split[1] : null;
						
						if (!TextUtils.isEmpty(shareKey))
						{
	        				extras = new Bundle();
							
	                		new PostSearchUserRequest(new ResultListener()
	        				{
								@Override
								public void onResult(BaseResult result)
								{
									final PairResponse response = (PairResponse) result;
									
									if (response != null)
									{
										if (response.text != null)
										{
											// The contact text is passed to the next screen under
											// "contact".
											extras.putString("contact", response.text);
										}
									}
									
							        navigateNext();
								}
							}, shareKey);
						}
						else
						{
	
	                        navigateNext();
						}
					}
					else
					{

                        navigateNext();
					}
                }
				else
				{

					// extras is whatever the field holds, null unless set on an earlier run.
					openScreen(LoginScreen.class, extras);
				}
            }
        }, 1000);
    }

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pending navigation is posted again by onResume.
		handler.removeCallbacksAndMessages(null);
	}

    final void navigateNext()
    {
        // A new bundle replaces extras here, so a resolved "contact" is not passed to the welcome
        // screen.
        if (AppSessionPrefs.getInstance().getEntranceCount() == 0)
        {
            extras = new Bundle();
            extras.putInt("screen type", ProfileScreen.SCREEN_TYPE_WELCOME);
            openScreen(ProfileScreen.class, extras);
        }
        else
        {
        	if (GlobalContext.getInstance().isSyncRunning())
        	{
        	    // The runnable is created once and reposted every second until sync stops running.
        	    if (delayedNavigation == null)
        	    {
        	        delayedNavigation = new SafeRunnable()
					{
                        @Override
                        public final void execute()
                        {
                            navigateNext();
                        }
                    };
        	    }
        	    handler.postDelayed(delayedNavigation, 1000);
        	}
        	else 
        	{
        		Contact2 selfContact = ContactRepository.getInstance().getSelfContact();
        		
        		// A missing self contact or path is fetched before home opens; a null reply or
        		// object shows a toast and closes the app's splash.
        		if (selfContact == null || TextUtils.isEmpty(selfContact.getPath()))
        		{
					new MeRequest(new ResultListener()
					{
						@Override
						public void onResult(BaseResult result)
						{
							final SingleObjectResponse response = (SingleObjectResponse) result;

							if (response == null || response.getObject() == null)
							{
								ScreenNavigator.showToastRes(SplashScreen.this, R.string.splash_screen_database_parsing_failed, Toast.LENGTH_LONG);
								finish();
							}
							else
							{
								openScreen(HomeScreen.class, extras);
							}
						}
					});
        		}
        		else
        		{
					openScreen(HomeScreen.class, extras);
        		}
			}
        }
    }

    /**
     * While sync is busy, retries every second with the same arguments.
     */
    final void openScreen(final Class<? extends MirageFragmentActivity> screenClass, final Bundle extras)
    {
    	if (GlobalContext.getInstance().isSyncBusy())
    	{
	        handler.postDelayed(new SafeRunnable()
	        {
	            @Override
	            public final void execute()
	            {
	                openScreen(screenClass, extras);
	            }
	        }, 1000);
	    }
	    else if (GlobalContext.isInForeground())
	    {
	    	new ActivityLauncher(this, screenClass)
	    			.withFinish(true)
	    			.withAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
	    			.withExtras(extras)
	    			.start();
    	}
    }

	@Override
	protected void onStart()
	{
		super.onStart();

		// Records an app open on every start of the splash.
		EventTracker.getInstance().trackAppOpen(this);
	}
}
