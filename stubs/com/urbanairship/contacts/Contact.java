// Stand-in for the push SDK's named user: a push service can't be had here.
package com.urbanairship.contacts;

public class Contact {

    private String mNamedUserId;

    public void identify(String namedUserId) {
        mNamedUserId = namedUserId;
    }

    public void reset() {
        mNamedUserId = null;
    }
}
