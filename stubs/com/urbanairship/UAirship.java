// Stand-in for the push SDK's entry point: a push service can't be had here. It holds the
// notification switch and the named user in memory and sends nothing.
package com.urbanairship;

import com.urbanairship.contacts.Contact;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static final UAirship INSTANCE = new UAirship();

    private final PushManager mPushManager = new PushManager();
    private final Contact mContact = new Contact();

    public static UAirship shared() {
        return INSTANCE;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public Contact getContact() {
        return mContact;
    }
}
