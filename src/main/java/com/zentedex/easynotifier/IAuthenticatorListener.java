/*
 * Callbacks through which GoogleAuthenticator reports a token request's outcome, passing back the
 * caller's intent and service ID.
 */
package com.zentedex.easynotifier;

import android.content.Intent;

public interface IAuthenticatorListener
{
    public void onAuthenticateSuccess(String authTokenType, String authToken, Intent intent, int serviceID);
    public void onAuthenticateFailed(String authTokenType, Intent intent, int serviceID);
}
