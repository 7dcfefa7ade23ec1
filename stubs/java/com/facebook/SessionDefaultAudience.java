// Stand-in for the Facebook SDK's sign-in service type SessionDefaultAudience (who sees what the app posts): the one value the app's Facebook settings name.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
