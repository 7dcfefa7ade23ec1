/*
 * Keeps the app's contacts in step with the system contacts table. While it runs, it watches that
 * table, and each change or retry alarm calls scheduleSync. scheduleSync runs
 * ContactUtils.syncContacts on a pool thread unless a sync is running or the last one ended within
 * the threshold. Otherwise it sets an alarm that restarts this service.
 */
package com.priberio.mirage.contacts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.dravano.config.ConfigurationManager;
import com.dravano.ui.SafeRunnable;

public class ContactProviderChangedService extends Service {

	private ContentObserver co;

	private PendingIntent p;

	private Runnable runnable;

	/**
	 * Set while a sync runs, so changes arriving meanwhile only schedule a retry.
	 */
	volatile boolean trd;

	/**
	 * Elapsed-realtime end of the last sync; 0 means no sync yet, or one forced by an alarm.
	 */
	volatile long t;

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}

	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		final Bundle b;
		if (null == intent) {
			b = null;
		} else {
			b = intent.getExtras();
		}

		if (null != b) {
			// Alarm deliveries carry EXTRA_ALARM_COUNT; clearing t forces the next check to sync
			// even within the threshold.
			if (b.containsKey(Intent.EXTRA_ALARM_COUNT)) {
				// an alarm woke the service
				t = 0;
				scheduleSync();
			}
		}

		return START_STICKY;
	}

	public void onCreate() {
		super.onCreate();

		// register content observer
		if (null == co) {
			co = new ContactChangeObserver(this, new Handler());
		}

		getContentResolver().registerContentObserver(
			ContactsContract.Contacts.CONTENT_URI,
			true,
			co);
	}

	public void onDestroy() {
		super.onDestroy();

		getContentResolver().unregisterContentObserver(co);
	}

	/**
	 * Run a sync if none is running and the threshold has passed, otherwise schedule an alarm to retry it
	 */
	final void scheduleSync() {

		final ConfigurationManager c = ConfigurationManager.getInstance();
		final long threshold = c.getLong("UpdateFromAddressBook.ThresholdMs", 30 * 60 * 1000);

		final long now = SystemClock.elapsedRealtime();

		final AlarmManager lm = ((AlarmManager) getSystemService(Context.ALARM_SERVICE));

		if (null == p) {
			p = PendingIntent.getService(this, 0, new Intent(this, ContactProviderChangedService.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// A pending retry is cancelled first, so at most one alarm is outstanding.
		lm.cancel(p);

		// With the 30-minute default, a sync ending at t=1000000 blocks new runs until elapsed
		// time passes 2800000.
		if (!trd && (t == 0L || now > t + threshold)) {
			trd = true;

			if (null == runnable) {
				runnable = new SafeRunnable() {
					@Override
					public void execute() {
						ContactUtils.syncContacts();
						t = SystemClock.elapsedRealtime();
						trd = false;
					}
				};
			}

			AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);

		} else {

			// schedule a new alarm to retry syncing once the threshold has passed
			lm.set(AlarmManager.ELAPSED_REALTIME, (trd ? now : t) + threshold, p);
		}
	}
}
