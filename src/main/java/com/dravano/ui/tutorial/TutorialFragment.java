/*
 * Runs the tutorial overlay over the HomeScreen activity as a series of tip panels, each inflated
 * from one layout, laid out against the screen size and the contacts list, and faded in with
 * shared 300 ms animations. The stage reached is stored in AppSessionPrefs by the show methods,
 * and onActivityCreated and advance() post a stage number as a message to TutorialHandler after
 * startDelay. advance() posts the stored stage plus one, while setWaiting and advancePending let a
 * caller hold that step back and release it later. The two Animation objects are shared by every
 * panel, so a listener set for one panel fires for whichever view starts that animation next, and
 * each listener clears itself when done. complete() drops every pending message and removes the
 * fragment from the home screen.
 */
package com.dravano.ui.tutorial;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.application.GlobalContext;
import com.dravano.config.ConfigurationManager;
import com.dravano.config3.ScreenMetrics;
import com.dravano.enummap.BitmapUtil;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.contactswidget.ContactViewHolder;
import com.dravano.ui.contactswidget.CounterMessagesView;
import com.dravano.ui.contactswidget.progresswheel.ProgressWheelContactsWidget;
import com.priberio.mirage.R;
import com.priberio.mirage.data.ContactRepository;

@SuppressLint("NewApi")
public class TutorialFragment extends Fragment
{
	
	public static String TAG = "Tutorial Fragmrnt"; 
	/**
	 * Root of the inflated layout; onCreateView also publishes it as overlay.
	 */
	private View rootLayout;
	HomeScreen homeScreen;
	View rootView;
	/**
	 * Set by showTeamTips; showEducationTips(true) fades it out, and scheduleTipsIfIdle checks
	 * whether it is showing.
	 */
	View teamMirageTips;
	/**
	 * Built in onCreate around this fragment; message what values are tutorial stage numbers.
	 */
	TutorialHandler handler;
	/**
	 * Milliseconds before a posted stage runs, read from configuration key UI.TutorialStartDelay
	 * with 1000 as the default.
	 */
	private long startDelay;
	private TextView tip1Text;
	private TextView tip2Text;
	/**
	 * Set by showTeamTips and faded out by showReleaseTip, so showReleaseTip needs showTeamTips to
	 * have run first.
	 */
	private LinearLayout tipsLayout;
	/**
	 * Set by showCounterTips; scheduleTipsIfIdle only advances from stage 1 while this panel
	 * exists and is hidden.
	 */
	View counterTips;
	/**
	 * Shared fade-in and fade-out, 300 ms each; listeners are swapped on them per panel and reset
	 * to null after use.
	 */
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	View addContactsTips;
	float scaleFactor;
	/**
	 * Set by showReleaseTip.
	 */
	public TextView releaseTipText;
	/** The whole tutorial layer over the home screen. */
	public View overlay;
	/** While set, advance() holds the next stage back until setWaiting(false). */
	private boolean waiting;
	/**
	 * Records an advance() call made while waiting; several such calls collapse into one deferred
	 * advance.
	 */
	private boolean advancePending;

	
	/**
	 * Fragments need a public no-argument constructor so the system can recreate them.
	 */
	public TutorialFragment()
	{
	}
	
	/**
	 * Builds the view-independent state: the handler, the two alpha animations and the start
	 * delay, so all of these exist before onActivityCreated posts the first stage.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		handler = new TutorialHandler(this);
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(300);
		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(300);
		startDelay = ConfigurationManager.getInstance().getLong("UI.TutorialStartDelay", 1000L);
		scaleFactor = ScreenMetrics.scaleFactor;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.tutorial_screen, container, false);
		rootLayout = rootView.findViewById(R.id.root);
		overlay = rootLayout;
		// Returning true consumes every touch that no tip panel takes, so it does not reach the
		// home screen views below the overlay.
		rootLayout.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				return true;
			}
		});
		return rootView;
	}
	    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// The hosting activity must be a HomeScreen; any other activity makes this cast throw
		// ClassCastException.
		homeScreen = (HomeScreen)getActivity();
		int tutorialStage = AppSessionPrefs.getInstance().getTutorialStage();
		// The stored stage number is sent as the message's what value, so a saved stage
		// resumes at that step after startDelay. A recreated fragment shows a fresh overlay,
		// and the old handler's messages are cleared in onDestroy, so only one step runs.
		handler.sendEmptyMessageDelayed(tutorialStage, startDelay);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	public void onDestroy()
	{
		// A null token removes every pending message and runnable on this handler, so no stage
		// fires after the fragment is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Shows the education tips with the animated tap hints.
	 */
	public final void showEducationTips(boolean frist)
	{
		// Each call looks the views up again in rootView, so onCreateView must have run.
		final View educationTips = rootView.findViewById(R.id.education_tips);
		RelativeLayout contentLayout = (RelativeLayout)educationTips.findViewById(R.id.content_layout);
		final ImageView tapImg = (ImageView)educationTips.findViewById(R.id.tap_img);
		final TextView tip1 = (TextView)educationTips.findViewById(R.id.tip1_text);
		final TextView tip2 = (TextView)educationTips.findViewById(R.id.tip2_text);
		RelativeLayout contactsWidgetContainer = (RelativeLayout)educationTips.findViewById(R.id.contacts_widget_container);
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) contactsWidgetContainer.getLayoutParams();
		// The contacts area is the screen height minus the width, pinned to the bottom: on a 1080
		// x 1920 screen it is 840 px tall.
		lp.height = ScreenMetrics.screenHeight - ScreenMetrics.screenWidth;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		contactsWidgetContainer.setLayoutParams(lp);
		
		lp = (android.widget.RelativeLayout.LayoutParams)contentLayout.getLayoutParams();
		// The content fills the space above the contacts list; if the list is 840 px tall on a
		// 1920 px screen this is 1080. Before the list is laid out getHeight() returns 0 and the
		// content takes the full height.
		lp.height = ScreenMetrics.screenHeight - homeScreen.contactsListView.getHeight();
		lp.width = ScreenMetrics.screenWidth;
		contentLayout.setLayoutParams(lp);
		final ImageView tapImg2 = (ImageView)educationTips.findViewById(R.id.tap_img2);
		// The first part replaces the team panel, records stage 3 and shows two texts; the first
		// tap on the panel switches to the second part and records stage 4.
		if (frist) {
			if (teamMirageTips != null) {
				teamMirageTips.startAnimation(fadeOutAnimation);
				teamMirageTips.setVisibility(View.GONE);
			}
			AppSessionPrefs.getInstance().setTutorialStage(3);
			tip1.setText(getResources().getText(R.string.tips_overlay_main_1));
			tip2.setText(getResources().getText(R.string.tips_overlay_main_2));
			tip2.setVisibility(View.VISIBLE);
			
			// Runs when educationTips fades in below: the tap image drops from above into place
			// with a bounce, and the listener removes itself so later fade-ins on other panels do
			// not repeat it.
			fadeInAnimation.setAnimationListener(new AnimationListener()
			{
				
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				
				@SuppressLint("NewApi")
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// setY with minus the height puts the image just above its layout position, so
					// animating translationY to 0 brings it back down.
					tapImg.setY(-tapImg.getHeight());
					RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)tapImg.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					tapImg.setLayoutParams(lp);
					tapImg.animate().setDuration(1000).setInterpolator(new BounceInterpolator()).translationY(0).setListener(new Animator.AnimatorListener()
					{
						
						@Override
						public void onAnimationStart(Animator animation)
						{
							tapImg.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animator animation)
						{
						}
						
						@Override
						public void onAnimationEnd(Animator animation)
						{
						}
						
						@Override
						public void onAnimationCancel(Animator animation)
						{
						}
					});
					fadeInAnimation.setAnimationListener(null);
				}
			});
			
			educationTips.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View arg0) 
				{
					// setupTapGesture replaces this click listener, so this two-part switch runs
					// only once and later taps follow the gesture path.
					setupTapGesture(educationTips);
					// Chain: the fade-out ends by showing the third text and fading tip1 back in,
					// and that fade-in ends by sliding the two tap images apart.
					fadeOutAnimation.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation)
						{
						}
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							tip1.setText(getResources().getText(R.string.tips_overlay_main_3));
							fadeOutAnimation.setAnimationListener(null);
							tip1.startAnimation(fadeInAnimation);
						}
					});
					fadeInAnimation.setAnimationListener(new AnimationListener()
					{
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							fadeInAnimation.setAnimationListener(null);
							// With a 100 px tall image the first image moves to translationX -65
							// and the second moves by +65, splitting the pair evenly around the
							// centre.
							tapImg.animate().translationX(tapImg.getHeight()*-0.65f).setInterpolator(new OvershootInterpolator()).setDuration(800);
							tapImg2.setVisibility(View.VISIBLE);
							tapImg2.animate().translationXBy(tapImg.getHeight()*0.65f).setInterpolator(new OvershootInterpolator()).setDuration(800);
						}
					});
					// Starting the shared fade-out sets the chain above going; tip2 is hidden at
					// once so it does not come back after the fade.
					tip1.startAnimation(fadeOutAnimation);
					tip2.startAnimation(fadeOutAnimation);
					tip2.setVisibility(View.INVISIBLE);
					AppSessionPrefs.getInstance().setTutorialStage(4);
				}
			});
		}
		else 
		{
			tip1.setText(getResources().getText(R.string.tips_overlay_main_3));
			tip2.setVisibility(View.INVISIBLE);
			setupTapGesture(educationTips);
			fadeInAnimation.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation) {
				}
		
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
		
				@Override
				public void onAnimationEnd(Animation animation) {
					fadeInAnimation.setAnimationListener(null);
					RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)tapImg.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					tapImg.setLayoutParams(lp);
					lp = (android.widget.RelativeLayout.LayoutParams)tapImg2.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					tapImg2.setLayoutParams(lp);
					tapImg.setVisibility(View.VISIBLE);
					tapImg.animate().translationX(tapImg.getHeight() * -0.65f).setInterpolator(new OvershootInterpolator()).setDuration(800);
					tapImg2.setVisibility(View.VISIBLE);
					tapImg2.animate().translationXBy(tapImg2.getHeight() * 0.65f).setInterpolator(new OvershootInterpolator()).setDuration(800);
				}
			});
		}
		
		// Starting the fade-in fires whichever listener was set above for this path.
		educationTips.startAnimation(fadeInAnimation);
		educationTips.setVisibility(View.VISIBLE);	
	}
	
	
	/**
	 * Replaces both the click and the touch listener of v. Touches go to a GestureDetector with
	 * TapGestureListener; when the detector reports an event as handled, the view's own touch
	 * handling and so its click listener are skipped.
	 */
	private void setupTapGesture(final View v)
	{
		final GestureDetector detector = new GestureDetector(getActivity(), new TapGestureListener(this, v));

		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				v.startAnimation(fadeOutAnimation);
				v.setVisibility(View.GONE);
				// Message 5 is posted 300 ms later, once the 300 ms fade-out has run.
				handler.sendEmptyMessageDelayed(5, 300);
			}
		});
		v.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return detector.onTouchEvent(event);				
			}
		});
	}
    
	/**
	 * Records stage 1, scrolls the list to the top, lays the panel over the first contact and
	 * waits for a tap on the message counter, which hides the panel and opens the messages.
	 */
	public final void showCounterTips() 
	{
		AppSessionPrefs.getInstance().setTutorialStage(1);
		homeScreen.contactsListView.smoothScrollTo(0, 0);
		counterTips = rootView.findViewById(R.id.education_tips_counter);		
		RelativeLayout contactWidgetContainer = (RelativeLayout)counterTips.findViewById(R.id.contact_widget_container);
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) contactWidgetContainer.getLayoutParams();
		lp.height = ScreenMetrics.screenHeight - ScreenMetrics.screenWidth;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		contactWidgetContainer.setLayoutParams(lp);
		final TextView tip1 = (TextView)counterTips.findViewById(R.id.tip_text1);
		final TextView tip2 = (TextView)counterTips.findViewById(R.id.tip_text2);
		tip1.setText(getResources().getText(R.string.tips_overlay_counter1));
		tip2.setText(getResources().getText(R.string.tips_overlay_counter2));
		RelativeLayout content = (RelativeLayout)counterTips.findViewById(R.id.content);
		lp = (android.widget.RelativeLayout.LayoutParams) content.getLayoutParams();
		// Bottom margin equal to the contacts area, so the content covers only the top of the
		// screen: 840 px on a 1080 x 1920 screen.
		int contentMargin = ScreenMetrics.screenHeight - ScreenMetrics.screenWidth;
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		lp.setMargins(0, 0, 0, contentMargin);
		content.setLayoutParams(lp);
		
		LinearLayout counterTipsLayout = (LinearLayout)counterTips.findViewById(R.id.tips_layout);
		lp = (android.widget.RelativeLayout.LayoutParams) counterTipsLayout.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		counterTipsLayout.setLayoutParams(lp);
		
		float listMargin = getResources().getDimension(R.dimen.contacts_widget_list_view_margin);
		int scrolledX = homeScreen.contactsListView.getColumnWidth();
		ImageView arrow = (ImageView)counterTips.findViewById(R.id.arrow);
		LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams)arrow.getLayoutParams();
		// Centres the arrow on the first column: a 360 px column and a 20 px list margin give 180
		// + 10 = 190.
		int leftMargin = (int) (scrolledX / 2 + listMargin/2);
		int top = (int)getResources().getDimension(R.dimen.education_arrow_top_bottom_margin);
		int bottom = (int)getResources().getDimension(R.dimen.education_arrow_top_bottom_margin);
		int right = 0;
		arrowParams.setMargins(leftMargin, top, right, bottom);
		arrow.setLayoutParams(arrowParams);
		// The panel consumes touches so only its own views react while it shows.
		counterTips.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

        View frame = counterTips.findViewById(R.id.frame);
        frame.setBackgroundResource(R.drawable.circle);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        // Places the circle frame over the first contact: list margin plus half a column, minus
        // half the contact height, plus a fixed correction; 20 + 180 - 60 gives 140 before the
        // correction. scrolledX / 2 is integer division.
        float leftMarginF = listMargin + scrolledX/2 - getResources().getDimension(R.dimen.contacts_widget_contact_height)/2 + getResources().getDimension(R.dimen.education_counter_frame_fix_margin);
        int topMargin = (int) getResources().getDimension(R.dimen.education_counter_frame_top_margin);
        layoutParams.setMargins((int)leftMarginF,topMargin,0,0);
        frame.setLayoutParams(layoutParams);

        final CounterMessagesView counter = (CounterMessagesView)counterTips.findViewById(R.id.counter);
        counter.setAnimated(false);
		counter.setHomeScreen(homeScreen);
		counter.setOnClickListener(new OnClickListener()
		{

            @Override
			public void onClick(final View v)
			{
                // The counter is disabled for 1000 ms so quick repeated taps cannot run this
                // listener twice.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000);
				counterTips.startAnimation(fadeOutAnimation);
				counterTips.setVisibility(View.GONE);
				counter.showMessages();
			}
		});
		
		counterTips.startAnimation(fadeInAnimation);
		counterTips.setVisibility(View.VISIBLE);
	}
	

	
	
	/**
	 * topTip true shows the first part, two texts where a tap on the sample contact hides the
	 * panel and adds the welcome message, leaving the stored stage as it is. topTip false records
	 * stage 2 and shows one hint: a tap pulses it and a long press shows the release tip and
	 * advances.
	 */
	public final void showTeamTips(boolean topTip)
	{
		homeScreen.contactsListView.smoothScrollTo(0, 0);

		teamMirageTips = rootView.findViewById(R.id.education_tips_team_mirage);
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) teamMirageTips.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		teamMirageTips.setLayoutParams(lp);

		final RelativeLayout contactWidgetContainer = (RelativeLayout)teamMirageTips.findViewById(R.id.contact_widget_container);
		lp = (android.widget.RelativeLayout.LayoutParams) contactWidgetContainer.getLayoutParams();
		lp.height = ScreenMetrics.screenHeight - ScreenMetrics.screenWidth;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		contactWidgetContainer.setLayoutParams(lp);

        tipsLayout = (LinearLayout)teamMirageTips.findViewById(R.id.tips_layout);
		RelativeLayout.LayoutParams tipsLayoutLP = (RelativeLayout.LayoutParams) tipsLayout.getLayoutParams();
		tipsLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
        // Bottom margin equal to the contacts area keeps the tips above it.
        tipsLayoutLP.setMargins(0, 0, 0, ScreenMetrics.screenHeight - ScreenMetrics.screenWidth);
		tipsLayout.setLayoutParams(tipsLayoutLP);

		teamMirageTips.setOnTouchListener(new OnTouchListener() 
		{
          @Override
          public boolean onTouch(View v, MotionEvent event) 
          {
              return true;
          }
        });
		
		final RelativeLayout contactLayout = (RelativeLayout)teamMirageTips.findViewById(R.id.second_contact);
		ImageView picture = (ImageView)contactLayout.findViewById(R.id.round_contact_image);
		ProgressWheelContactsWidget progressWheel = (ProgressWheelContactsWidget) contactLayout.findViewById(R.id.pw_spinner);

		tip1Text = (TextView)teamMirageTips.findViewById(R.id.tip1_text);
		tip2Text = (TextView)teamMirageTips.findViewById(R.id.tip2_text);
		tipsLayout.setVisibility(View.VISIBLE);
		if (topTip) {
			tip1Text.setText(getResources().getText(R.string.tips_overlay_team_1));
			tip2Text.setText(getResources().getText(R.string.tips_overlay_team_2));
			tip1Text.setVisibility(View.VISIBLE);
			tip2Text.setVisibility(View.VISIBLE);
		}
		else {
			AppSessionPrefs.getInstance().setTutorialStage(2);
			tip1Text.setText(getResources().getText(R.string.tips_overlay_team_3));
			tip1Text.setVisibility(View.VISIBLE);
			tip2Text.setVisibility(View.GONE);
		}
		
		
		// The team picture is rounded to the contact height so it matches the list's contact
		// images.
		Bitmap newBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.team_mirage);
		Bitmap roundCorner = BitmapUtil.getRoundedBitmap(newBitmap, GlobalContext.getInstance().getResources().getDimensionPixelSize(R.dimen.contacts_widget_contact_height));
	    picture.setImageBitmap(roundCorner);
		ViewGroup.LayoutParams layoutParams = progressWheel.getLayoutParams();
		layoutParams.height = (int) getResources().getDimension(R.dimen.education_contacts_widget_progress_wheel_size_small);
		layoutParams.width = (int) getResources().getDimension(R.dimen.education_contacts_widget_progress_wheel_size_small);
		progressWheel.setBackgroundResource(R.drawable.circle);
		progressWheel.setVisibility(View.VISIBLE);
		TextView userFullName = (TextView)contactLayout.findViewById(R.id.user_full_name);
		userFullName.setText(ContactRepository.getInstance().getPlaceholderContact().getFullName());
		userFullName.setTextColor(getResources().getColor(R.color.mirage_white));
		
		// Only the contacts list is set on the holder; that is what homeScreen.onContactTouch
		// receives for this sample contact.
		final ContactViewHolder holder = new ContactViewHolder();
		holder.contactsWidget = homeScreen.contactsListView;
		
		contactLayout.setOnTouchListener(new OnTouchListener()
		{	
			@Override
			public boolean onTouch(View arg0, MotionEvent motionEvent) 
			{
				homeScreen.onContactTouch(motionEvent, holder);
				// Returning false leaves the touch unconsumed, so the click and long-click
				// listeners below still receive it.
				return false;
			}
		});
		if (topTip)
		{
			contactLayout.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View arg0) 
				{
					teamMirageTips.startAnimation(fadeOutAnimation);
					teamMirageTips.setVisibility(View.GONE);
					// The hello is answered by Team Mirage's welcome, which moves on to the counter tips.
					homeScreen.addWelcomeMessage();
				}
			});     	
			// The first part has no long-press action.
			contactLayout.setOnLongClickListener(null);
		}
		else
		{
			ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(tip1Text, "scaleX", 1.0f, 1.15f);
			ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(tip1Text, "scaleX", 1.15f, 1.0f);
			ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(tip1Text, "scaleY", 1.0f, 1.15f);
			ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(tip1Text, "scaleY", 1.15f, 1.0f);
			final AnimatorSet scaleUp = new AnimatorSet();
			// Both scale-ups start together and both scale-downs follow; with 150 ms set on each
			// child the hint grows to 1.15 and back over 300 ms.
			scaleUp.play(scaleDownX).with(scaleDownY).after(scaleUpX).after(scaleUpY);
			scaleUp.setDuration(150);
			contactLayout.setOnClickListener(new OnClickListener()
			{	
				@Override
				public void onClick(View arg0) 
				{
					// A plain tap only pulses the hint to press and hold
					scaleUp.start();
				}
			});
			contactLayout.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v) 
				{
					showReleaseTip();
					// The next stage waits for the capture's send (message 13); a failed send ends the tutorial.
					setWaiting(true);
					advance();
					
					// Returning false leaves the long press unconsumed, so releasing also delivers
					// a click and pulses the hint.
					return false;
				}
			});
		}
		
		teamMirageTips.startAnimation(fadeInAnimation);
		teamMirageTips.setVisibility(View.VISIBLE);
		
	}
	/**
	 * Swaps the team hints for the release text; needs tipsLayout from showTeamTips.
	 */
	public final void showReleaseTip()
	{
		releaseTipText = (TextView)rootView.findViewById(R.id.release_to_send);
		releaseTipText.setText(getResources().getText(R.string.tips_overlay_text));
		releaseTipText.setVisibility(View.VISIBLE);
		tipsLayout.startAnimation(fadeOutAnimation);
		tipsLayout.setVisibility(View.GONE);
	}
	
	/**
	 * show tips for how to add new contact
     */
    public final void showSearchContactTip()
    {
        // Records stage 5; the panel consumes all touches, and only a tap on the search image
        // dismisses it.
        AppSessionPrefs.getInstance().setTutorialStage(5);

        View searchContact = rootView.findViewById(R.id.education_search_contact);
        TextView searchText = (TextView)searchContact.findViewById(R.id.tip_text);
        searchText.setText(getResources().getText(R.string.tips_overlay_add_contact));

        searchContact.setOnTouchListener(new OnTouchListener()
        {	
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                return true;
            }
        });

        ImageView searchImage = (ImageView)searchContact.findViewById(R.id.search_view);
        searchImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rootView.findViewById(R.id.education_search_contact).setVisibility(View.GONE);
                // The last tip is done: the tutorial ends for good.
                complete(true);
            }
        });

        searchContact.startAnimation(fadeInAnimation);
        searchContact.setVisibility(View.VISIBLE);
    }
	/**
	 * show tips to introduce for adding more
	 * contacts.
	 */
	public final void showAddContactTip()
	{	
        // Also records stage 5; scrolls the list to the end and frames the add button below the
        // scrolled rows, then a tap on it opens the final layout.
        AppSessionPrefs.getInstance().setTutorialStage(5);
		addContactsTips = rootView.findViewById(R.id.education_add_contacts);
		homeScreen.contactsListView.fullScroll(View.FOCUS_DOWN);
		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) addContactsTips.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		addContactsTips.setLayoutParams(lp);

		RelativeLayout contactsWidgetContainer = (RelativeLayout)addContactsTips.findViewById(R.id.contacts_widget_container);
		lp = (android.widget.RelativeLayout.LayoutParams) contactsWidgetContainer.getLayoutParams();
		lp.height = ScreenMetrics.screenHeight - ScreenMetrics.screenWidth;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		contactsWidgetContainer.setLayoutParams(lp);
		
		TextView addContactsText = (TextView)addContactsTips.findViewById(R.id.tip_text);
		addContactsText.setText(getResources().getText(R.string.tips_overlay_add_contact));
		addContactsTips.setOnTouchListener(new OnTouchListener()
		{	
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				return true;
			}
		});
		
		final View addMoreContactsLayout = addContactsTips.findViewById(R.id.add_more_contacts_layout);
		View addContactsFrame = addContactsTips.findViewById(R.id.add_contacts_frame);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) addContactsFrame.getLayoutParams();
        // Top margin below the scrolled rows: 3 rows of 150 px give 450.
        int topMargin1 = (int) (homeScreen.contactsListView.getScrolledRows() * getResources().getDimension(R.dimen.contacts_list_screen_row_height));
        // Fallback that pins the frame above the bottom margin: 840 - 60 - 150 = 630. With 3 rows
        // 450 + 150 = 600 is below 840 and 450 is used; with 5 rows 750 + 150 reaches 840 and 630
        // is used.
        int topMargin2 = (int) (ScreenMetrics.screenHeight - ScreenMetrics.screenWidth - getResources().getDimension(R.dimen.education_add_contact_bottom_margin) - getResources().getDimension(R.dimen.education_add_contact_height));
        // Keep the frame above the bottom margin when it would not fit below the scrolled rows
        int topMargin = topMargin1 + getResources().getDimension(R.dimen.education_add_contact_height) >= ScreenMetrics.screenHeight - ScreenMetrics.screenWidth ? topMargin2 : topMargin1;
        int bottomMargin = (int) getResources().getDimension(R.dimen.education_add_contact_bottom_margin);
        layoutParams.setMargins(0,topMargin,0,bottomMargin);
        addContactsFrame.setLayoutParams(layoutParams);

        final View finalRelativeLayout = rootView.findViewById(R.id.education_final);
        final RelativeLayout icon = (RelativeLayout)finalRelativeLayout.findViewById(R.id.icon);
        final ImageView ballBlue = (ImageView)finalRelativeLayout.findViewById(R.id.ball_blue);
        final ImageView ballBlack = (ImageView)finalRelativeLayout.findViewById(R.id.ball_black);
        final ImageView ballBrown = (ImageView)finalRelativeLayout.findViewById(R.id.ball_brown);
        final View background = finalRelativeLayout.findViewById(R.id.background);
        // The final layout stays hidden until the add button is tapped.
        finalRelativeLayout.setVisibility(View.INVISIBLE);
        addMoreContactsLayout.setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View v)
            {
                finalRelativeLayout.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
                ballBrown.setVisibility(View.VISIBLE);
                ballBlue.setVisibility(View.VISIBLE);
                ballBlack.setVisibility(View.VISIBLE);
                background.setVisibility(View.VISIBLE);
                background.setBackgroundColor(getResources().getColor(R.color.mirage_blue));

                // The button is disabled for 2000 ms; the runnable re-enables the same view.
                v.setEnabled(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addMoreContactsLayout.setEnabled(true);
                    }
                }, 2000);

                // A new icon listener is set on every tap; it hides the icon, the balls and the
                // background but leaves finalRelativeLayout itself visible.
                icon.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (finalRelativeLayout.getVisibility() == View.VISIBLE) {
                            icon.setVisibility(View.GONE);
                            ballBlack.setVisibility(View.GONE);
                            ballBlue.setVisibility(View.GONE);
                            ballBrown.setVisibility(View.GONE);
                            background.setVisibility(View.GONE);
                        }
                    }
                });

            }
        });

		addContactsTips.startAnimation(fadeInAnimation);
		addContactsTips.setVisibility(View.VISIBLE);
	}

    /**
     * Moves on to the stage after the saved one.
     */
    public final void advance() {
        // While waiting only the flag is set; setWaiting(false) replays the call.
        if (waiting) {
            advancePending = true;
            return;
        }
        // Stage 2 stored gives message 3 after startDelay.
        handler.sendEmptyMessageDelayed(AppSessionPrefs.getInstance().getTutorialStage() + 1, startDelay);
    }

    /**
     * Setting true does not cancel messages already posted; clearing it runs at most one deferred
     * advance.
     */
    public final void setWaiting(boolean wait) {
        waiting = wait;
        if (!wait && advancePending) {
            advancePending = false;
            advance();
        }
    }

    /**
     * Ends the tutorial and takes it off the home screen; finished marks it done for good.
     */
    public final void complete(boolean finished) {
        // With finished false the completion mark is not saved, so the stored stage stays and a
        // later onActivityCreated starts from it again.
        if (finished) {
            AppSessionPrefs.getInstance().markTutorialCompleted();
        }
        // Pending stages are dropped before the fragment is removed so none fires against the home
        // screen afterwards.
        handler.removeCallbacksAndMessages(null);
        homeScreen.markChatListDirty();
        homeScreen.removeFragment(this);
    }

    /**
     * At stage 0 with the team panel not showing, message 0 is posted again after startDelay. At
     * stage 1, once the counter panel exists and is hidden and no chat is open, advance() moves
     * on. Other stages do nothing.
     */
    public final void scheduleTipsIfIdle() {
        AppSessionPrefs sessionPrefs = AppSessionPrefs.getInstance();
        int tutorialState = sessionPrefs.getTutorialStage();
        if (tutorialState == 0 && (teamMirageTips == null || teamMirageTips.getVisibility() != View.VISIBLE)) {
            handler.sendEmptyMessageDelayed(0, startDelay);
        } else if (tutorialState == 1 && counterTips != null && counterTips.getVisibility() != View.VISIBLE && !homeScreen.isChatOpen()) {
            // The counter was tapped and its message watched: on to the team tip's second part.
            advance();
        }
    }
	
}
