/*
 * Builds the fixed in-app team contact from string resources, a fixed user id and number, and an
 * android.resource photo URI. Static checks recognise that contact by user id or name, and
 * recognise a team account id chosen by server environment.
 */
package com.priberio.mirage.contacts;

import android.content.Context;
import android.content.res.Resources;

import com.dravano.application.GlobalContext;
import com.dravano.config2.ScaleConfig;
import com.dravano.net.ServerEnvironment;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;

public final class TeamMirageContact extends Contact2 {
	public TeamMirageContact() {
		Context ctx = GlobalContext.getInstance();
		Resources resources = ctx.getResources();
		setFirstName(resources.getString(R.string.team_mirage_first_name));
		setLastName(resources.getString(R.string.team_mirage_last_name));
		setUsername("");
		setUserId("_teamUser");
		setPhoneNumber("00");
		setPhotoUri((new StringBuilder()).append("android.resource://").append(ctx.getPackageName()).append("/2130837712").toString());
	}

	/**
	 * Matches either the user id set in the constructor or the literal name. A null argument gives
	 * false.
	 */
	public static boolean isTeamUser(String s) {
		return "_teamUser".equals(s) || "Team Mirage".equals(s);
	}

	/**
	 * Picks one of two ids depending on whether ScaleConfig.maxCount equals
	 * ServerEnvironment.PRODUCTION. A null argument throws a NullPointerException.
	 */
	public static boolean isTeamAccountId(String s) { return s.equals( ScaleConfig.maxCount == ServerEnvironment.PRODUCTION ? "54181483ecbb3d62a" : "53dabdba570c938e8" ); }

}
