package com.dravano.ui.group;

import com.priberio.mirage.data.Message3;

import java.util.ArrayList;

/**
 * Output of buildValidationResult: the contacts named and the combined error text.
 */
public final class GroupMemberValidationResult {

	/**
	 * Returned contact list
	 */
	ArrayList<Message3> members;
	/**
	 * Returned result message
	 */
	String message;

}
