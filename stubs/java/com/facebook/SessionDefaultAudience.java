// Stand-in for the Facebook SDK's default-audience setting (served only as an AAR): the audience a new session's posts get.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
