/*
 * Obtains an OAuth2 token from the Android AccountManager for one Google account and scope, then
 * reports success or failure to an IAuthenticatorListener. authenticate clears the retry flag and
 * calls getAuthToken, which looks up the account and requests the token asynchronously.
 * OnTokenAcquired receives the result and checks it with isAuthTokenValid; after the first failed
 * check it invalidates the cached token and asks once more. The intent and serviceID set by the
 * caller play no part in the request and are passed back unchanged in each listener call.
 */
package com.zentedex.easynotifier;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GoogleAuthenticator
{
    private static final String TAG = "GoogleAuthenticator";
    public static final String AUTH_TOKEN_TYPE_MAIL = "https://mail.google.com/"; 
    public static final String AUTH_TOKEN_TYPE_FEED_ATOM = "https://mail.google.com/mail/feed/atom/";
    public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    
    private String accountName;
    private String authTokenType;
    /**
     * Set once a rejected token has been invalidated, so a second rejection reports failure
     * instead of requesting again.
     */
    private boolean authTokenInvalidated;
    private Context context;
    private IAuthenticatorListener authenticatorListener;
    private int serviceID;
    private Intent intent;

    public GoogleAuthenticator(String accountName, String authTokenType, IAuthenticatorListener authenticatorListener, Context context)
    {
        this.accountName = accountName;
        this.authTokenType = authTokenType;
        this.authenticatorListener = authenticatorListener;
        this.context = context;
        // The listener receives these defaults, -1 and null, if the setters are never called.
        this.serviceID = -1;
        this.intent = null;
    }
    
    public void setServiceID(int serviceID)
    {
        this.serviceID = serviceID;
    }
    
    public int getServiceID()
    {
        return serviceID;
    }
      
    public void setIntent(Intent intent)
    {
        this.intent = intent;
    }
    
    public Intent getIntent()
    {
        return intent;
    }
    
    /**
     * Clearing the flag here allows each authenticate call one invalidate-and-retry cycle.
     */
    public void authenticate() throws GoogleAuthenticatorException
    {
        authTokenInvalidated = false;
        getAuthToken();
    }
    
    private void getAuthToken() throws GoogleAuthenticatorException
    {
	    // A null account makes this method throw at once, while token results arrive later through
	    // the callback.
	    Account gAccount = EmailUtils.getGoogleAccountForAccount(accountName, context);
	    
	    if(gAccount != null)
	    {
	        AccountManager am = AccountManager.get(context);
	        // The scope is prefixed with "oauth2:" to request an OAuth2 token. The callback is
	        // delivered through a Handler created with OnError as its Handler.Callback.
	        am.getAuthToken(gAccount,
	                         "oauth2:"+authTokenType,
	                         true, // Notify user of a 'pending intent'...
	                         new OnTokenAcquired(),
	                         new Handler(new OnError())); 
	    }
	    else
	    {
	        throw new GoogleAuthenticatorException("Account "+accountName+" not exists");
	    }
    }
    
    /**
     * Logs the message and reports failure for this authenticator's token type.
     */
    private class OnError implements Handler.Callback
    {
        public boolean handleMessage(Message msg)
        {
            Log.e(TAG, "auth error: " + msg.toString());
            authenticatorListener.onAuthenticateFailed(authTokenType, intent, serviceID);
            return true;
        }
    }

    private class OnTokenAcquired implements AccountManagerCallback<Bundle>
    {
        public void run(AccountManagerFuture<Bundle> result)
        {
            try
            {
                Bundle bundle = result.getResult();
                // When the result carries an intent to launch, neither listener method is called
                // from this callback.
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                 
                if(launch == null)
                {
                    String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    String auth_account_type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
                      
                    Log.i(TAG, "authToken received: " + (authToken != null));
                    Log.i(TAG, AccountManager.KEY_ACCOUNT_TYPE+" = " + auth_account_type);

                    // A token that fails validation the first time is invalidated and requested
                    // again through getAuthToken. If the replacement also fails, failure is
                    // reported.
                    if(!isAuthTokenValid(authToken, authTokenType))
                    {
                        if(!authTokenInvalidated)
                        {
                            AccountManager.get(context).invalidateAuthToken(GmailProvider.ACCOUNT_TYPE, authToken);
                            authTokenInvalidated = true;
                            getAuthToken();
                        }
                        else
                        {
                            authenticatorListener.onAuthenticateFailed(authTokenType, intent, serviceID);
                        }
                    }
                    else
                    {
                        authenticatorListener.onAuthenticateSuccess(authTokenType, authToken, intent, serviceID);
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, whether from getResult, from the retry or from the success
                // listener itself, ends in onAuthenticateFailed.
                Log.e(TAG, "OnTokenAcquired: " + e);
                authenticatorListener.onAuthenticateFailed(authTokenType, intent, serviceID);
            }
        }
    }
    
    /**
     * Only the Atom feed scope is checked over the network: it requests the feed URL with the
     * token in an OAuth Authorization header and counts any exception as invalid. The mail scope
     * is accepted without a request, and any other scope is rejected.
     */
    private boolean isAuthTokenValid(String authToken, String authTokenType)
    {
        boolean isValid = true;
      
        if(authTokenType.equals(AUTH_TOKEN_TYPE_FEED_ATOM))
        {
            HttpURLConnection conn = null;
            try
            {
                URL url = new URL(authTokenType);
            
                conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("client_id", CLIENT_ID);
                conn.setRequestProperty("Authorization", "OAuth "+authToken);
                
                // Opening the input stream is what sends the request; the response body is closed
                // unread.
                InputStream is = conn.getInputStream();
                is.close();
            }
            catch(Exception e)
            {
                Log.e(TAG, e.toString());
                isValid = false;
            }
            finally
            {
                // An error status makes getInputStream throw; the connection is released anyway.
                if (conn != null)
                    conn.disconnect();
            }
            
            Log.i(TAG, "isAuthTokenValid() returning "+(isValid ? "TRUE" : "FALSE"));
        }
        else if(authTokenType.equals(AUTH_TOKEN_TYPE_MAIL))
        {
            Log.i(TAG, "isAuthTokenValid() returning "+(isValid ? "TRUE" : "FALSE"));
        }
        else
        {
            isValid = false;
            Log.i(TAG, "isAuthTokenValid() returning "+(isValid ? "TRUE" : "FALSE"));
        }
      
        return isValid;
    }
}
