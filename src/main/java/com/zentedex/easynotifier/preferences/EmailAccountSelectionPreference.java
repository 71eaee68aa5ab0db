package com.zentedex.easynotifier.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.zentedex.easynotifier.EmailProviderFactory;
import com.zentedex.easynotifier.EmailUtils;

/**
 * Chooses the Gmail accounts to notify for, stored as "==ALL==" or as the chosen names joined by
 * the separator that EmailUtils.isAccountSelected splits on.
 */
public class EmailAccountSelectionPreference extends DialogPreference
{
  public static final String ALL = "==ALL==";
  public static final String SEPARATOR = "ENT=sep=a=r=tor=999";

  private String[] accounts;
  private boolean[] checked;

  public EmailAccountSelectionPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  {
    accounts = EmailProviderFactory.getGmailProvider(getContext()).getAllAccounts();
    checked = new boolean[accounts.length];
    for (int i = 0; i < accounts.length; i++)
    {
      checked[i] = EmailUtils.isAccountSelected(accounts[i], getContext());
    }
    builder.setMultiChoiceItems(accounts, checked, new DialogInterface.OnMultiChoiceClickListener()
    {
      public void onClick(DialogInterface dialog, int which, boolean isChecked)
      {
        checked[which] = isChecked;
      }
    });
  }

  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
    if (!positiveResult)
    {
      return;
    }
    StringBuilder chosen = new StringBuilder();
    boolean all = true;
    for (int i = 0; i < accounts.length; i++)
    {
      if (!checked[i])
      {
        all = false;
      }
      else
      {
        if (chosen.length() > 0)
        {
          chosen.append(SEPARATOR);
        }
        chosen.append(accounts[i]);
      }
    }
    persistString(all ? ALL : chosen.toString());
  }
}
