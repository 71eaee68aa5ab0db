package com.zentedex.easynotifier.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.zentedex.easynotifier.EmailUtils;
import com.zentedex.easynotifier.GmailProvider;
import com.zentedex.easynotifier.Log;
import com.zentedex.easynotifier.R;

/**
 * This custom preference checks that every Google account on the user device grants the oauth2
 * authorization needed to read its Gmail mails.
 * 
 * If an authorization is missing, the preference is unchecked and the end user is warned with a pop up.
 */
public class EmailComponentSwitcherPreference extends ApplicationSwitcherPreference 
{
  private static final String TAG = "EmailComponentSwitcherPreference";

  public EmailComponentSwitcherPreference(Context context, AttributeSet attrs, int defStyle) 
  {
    super(context, attrs, defStyle);
  }

  public EmailComponentSwitcherPreference(Context context, AttributeSet attrs) 
  {
    super(context, attrs);
  }

  public EmailComponentSwitcherPreference(Context context) 
  {
    super(context);
  }
  
  @Override
  protected void onClick() 
  {
    // The superclass flips and persists the checked state first, so isChecked() below already
    // reads the new state.
    super.onClick();
    
    // this preference is called in case its check state changes
    if (isChecked())
    {
      // perform a GMAIL account authorization test for any GMAIL account
      new AuthorizationTask().execute(this.isChecked());
    }
    // otherwise switch the email components according to the unchecked state
    else EmailUtils.applicationSwitcher(context, this.isChecked());
  }
  
  /**
   * This class is used to perform a GMAIL account authorization test on background (its logic runs into the doInBackground() method)
   * 
   * This checks any existing GMAIL account on the user device that does need an authorization against his GMAIL email.
   */
  private class AuthorizationTask extends AsyncTask<Boolean, Void, Boolean> 
  {
    /**
     * Shown in onPreExecute and dismissed in onPostExecute, both of which run on the UI thread; it
     * is an indeterminate spinner.
     */
    ProgressDialog pd;
    
    @Override
    protected void onPreExecute() 
    {
      super.onPreExecute();
      pd = ProgressDialog.show(getContext(), getContext().getString(R.string.dialog_permission_check_title), getContext().getString(R.string.dialog_permission_check_msg), true);
    }

    @Override
    protected Boolean doInBackground(Boolean... _params) 
    {
      // returned value
      Boolean result = true;
      // blockingGetAuthToken blocks and must not be called on the main thread, which is why this
      // check runs in doInBackground.
      AccountManager am = AccountManager.get(getContext());
      // resulting array of Gmail accounts on the user device
      Account[] _gAccounts = am.getAccountsByType(GmailProvider.ACCOUNT_TYPE);
      // loop over any Gmail account found on the user device to make sure each one does provide
      // an authorization (allowed by the end user) through the oauth2 protocol requirement
      for (Account gAccount : _gAccounts)
      {
        // With no Google accounts the loop never runs, the result stays true, and the components
        // get switched on.
        Log.i(TAG, "AuthorizationTask() gmail account found: " + gAccount.name);
        // Any exception from the token request, such as a canceled operation or an authenticator
        // error, counts as a failed authorization and ends the loop.
        try
        {
          // only check the authorizations when the preference is being enabled
          if (_params[0])
          {
            // test oauth2:https://mail.google.com/mail/feed/atom/ 
            Log.i(TAG, "Checking for authorization...");
            // With notifyAuthFailure set to true, an account whose user has not yet granted access
            // gets a system notification asking for it, and null is returned.
            String authToken = am.blockingGetAuthToken(gAccount, "oauth2:https://mail.google.com/mail/feed/atom/", true);
            if (authToken == null) 
            {
              result = false;
              Log.i(TAG, "account: " + gAccount + ", can't get the auth token for oauth2:https://mail.google.com/mail/feed/atom/");
              // The first account missing either scope ends the check, so later accounts are not
              // asked.
              break;
            }
            else Log.i(TAG, "account: " + gAccount +", got the auth token for oauth2:https://mail.google.com/mail/feed/atom/");
            // test oauth2:https://mail.google.com/
            authToken = am.blockingGetAuthToken(gAccount, "oauth2:https://mail.google.com/", true);
            // Both scopes must be granted for the account to pass.
            if (authToken == null) 
            {
              result = false;
              Log.i(TAG, "account: " + gAccount +", can't get the auth token for oauth2:https://mail.google.com/");
              break;
            }
            else Log.i(TAG, "account: " + gAccount +", got the auth token for oauth2:https://mail.google.com/");
          }
        } 
        catch (Exception e) 
        {
          e.printStackTrace();
          result = false;
          break;
        }
      }
      
      return result;
    }
    
    @Override
    protected void onPostExecute(Boolean _isAuthOk)
    {
      super.onPostExecute(_isAuthOk);

      // dismiss any progress dialog
      pd.dismiss();
      
      // any Gmail account has not provided an authorization (allowed by the end user) through the oauth2 protocol requirement
      // then warn the end user we can't authorize it and uncheck this preference
      if (!_isAuthOk)
      {
        // This persists the unchecked state; applicationSwitcher is not called on this path.
        setChecked(false);
        
        // building and open a popup dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        // set popup's title
        alert.setTitle(getContext().getString(R.string.dialog_permission_request_title));
        // set popup's message
        alert.setMessage(getContext().getString(R.string.dialog_permission_request_msg));
        // set popup's icon
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        // setting a positive button and no listener
        alert.setPositiveButton(android.R.string.ok, null);
        // display the dialog 
        alert.show();
      }
      // otherwise switch the email components according to the checked state
      else EmailUtils.applicationSwitcher(context, isChecked());
    }
  }
}
