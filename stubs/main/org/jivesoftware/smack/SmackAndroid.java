/*
 * Stand-in for Smack's Android initialiser (the Smack served on Maven Central has no such class):
 * the app calls init once when its e-mail service starts and uses nothing else of Smack.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private static SmackAndroid instance;

    private final Context context;

    private SmackAndroid(Context context) {
        this.context = context;
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid(context.getApplicationContext());
        }
        return instance;
    }
}
