package com.zentedex.easynotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class EmailAccountSelector extends Activity {
	private static final String TAG = "EmailAccountSelector";

	  private ListView accountList;
	  
	  private Account[] accounts;
	  
	  private class Account {
		  private String accountName;
		  private int accountType;
		  private long unreadCount;
		  
		  public static final int GMAIL = 0;
		  
		  public Account(String _accountName, int _accountType, long _unreadCount) {
			  accountName = _accountName;
			  accountType = _accountType;
			  unreadCount = _unreadCount;
		  }

		  public int getAccountType() {
			  return accountType;
		  }
		  
		  public String getAccountName() {
			  return accountName;
		  }
		  
		  public long getUnreadCount() {
			  return unreadCount;
		  }
		  
	  }
	  
	  private class OnItemClickListener implements View.OnClickListener {
		  private String accountName;
		  OnItemClickListener(String _accountName) {
			  accountName = _accountName;
		  }
		  @Override
		  public void onClick(View view) {
	            Log.i(TAG, "onItemClick at account "+accountName);
	            // start email inbox
	            Intent intent = null;
	            try {
	            	intent = GmailMessage.getEmailInboxIntent(accountName);
	            } catch (Exception e) {
	                Log.e(TAG, "exception in handling GmailMessage intent");
	            }
	            if (intent != null) startActivity(intent);
		  }
	  }

	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  Log.i(TAG, "onCreate()");
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.email_account_selector);
	    
	    GmailProvider gp = EmailProviderFactory.getGmailProvider(this);

	    String[] gpAccounts = gp.getAccounts();
	    ArrayList<Account> al = new ArrayList<Account>();
	    for(int i=0; i<gpAccounts.length; i++) {
	    	long accountUnread = gp.getAccountInboxUnreadCount(gpAccounts[i]);
	    	Log.i(TAG, "there are "+accountUnread+" unread messages for account "+gpAccounts[i]);
	    	if (accountUnread > 0) {
	    		Account acc = new Account(gpAccounts[i], Account.GMAIL, accountUnread);
	    		al.add(acc);
	    	}
	    }
	    accounts = new Account[al.size()];
	    for(int i=0; i<al.size(); i++) {
	    	accounts[i] = al.get(i);
	    }
	    
	    accountList = (ListView)findViewById(R.id.list1);
		
	    accountList.setTextFilterEnabled(false);
	    accountList.setDividerHeight(2);
	    accountList.setHeaderDividersEnabled(false);
	    accountList.setFooterDividersEnabled(false);
	    accountList.setAdapter(new AccountAdapter(this, R.layout.email_account_selector_element, accounts));
	  }
	  
    private class AccountAdapter extends ArrayAdapter<Account> {
    	private Context context;
        private Account[] accounts;
        private int textViewResourceId;

        public AccountAdapter(Context _context, int _textViewResourceId, Account[] _accounts) {
            super(_context, _textViewResourceId, _accounts);
            accounts = _accounts;
            textViewResourceId = _textViewResourceId;
            context = _context;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
               LayoutInflater vi = (LayoutInflater)EmailAccountSelector.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = vi.inflate(textViewResourceId, null);
            }
            //TODO: maybe specify locale?
            final String s = accounts[position].getAccountName() + " (" + accounts[position].getUnreadCount()+")";
            if (s != null) {
            	ImageView iv = (ImageView) v.findViewById(R.id.img1);
                if (iv != null) {
                	switch(accounts[position].accountType) {
                		case Account.GMAIL:
                			iv.setImageResource(R.drawable.email);
                			break;
                	}
                	iv.setOnClickListener(new OnItemClickListener(accounts[position].getAccountName()));
                }
                TextView tv = (TextView) v.findViewById(R.id.text1);
                if (tv != null) {
                    tv.setText(s);
                    tv.setOnClickListener(new OnItemClickListener(accounts[position].getAccountName()));
                }
            }
            
            v.setOnClickListener(new OnItemClickListener(accounts[position].getAccountName()));
            return v;
        }
     }

}
