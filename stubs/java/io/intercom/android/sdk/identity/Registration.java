// Stand-in for the Intercom Android SDK (see README): not the real package.
package io.intercom.android.sdk.identity;

/**
 * Stand-in for Intercom's user registration: the email or user id a user is known by.
 */
public class Registration {
    private String email;
    private String userId;

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public String getUserId() {
        return userId;
    }
}
