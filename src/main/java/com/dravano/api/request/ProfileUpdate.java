/*
 * Mutable set of profile fields that PutMeRequest reads to decide which params and attachment to
 * send.
 */
package com.dravano.api.request;

public final class ProfileUpdate {
    public String username;
    public String firstName;
    public String lastName;
    public String email;
    public String profilePicture;
}
