// Stand-in for the Intercom Android SDK (see README): not the real package.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Intercom messaging client, whose served SDK no longer has these calls. It sends
 * nothing anywhere: it keeps the registered user and the attributes it is given, so that a run
 * can read them back.
 */
public class Intercom {
    private static final Intercom client = new Intercom();

    private Registration registration;
    private final Map<String, Object> userAttributes = new HashMap<String, Object>();

    public static Intercom client() {
        return client;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
    }

    public synchronized void updateUser(Map<String, ?> attributes) {
        userAttributes.putAll(attributes);
    }

    public synchronized Registration getRegistration() {
        return registration;
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return new HashMap<String, Object>(userAttributes);
    }
}
