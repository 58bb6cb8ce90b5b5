/*
 * Login screen that collects server, user and password, and keeps a list of up to five recent
 * logins in UserDefault slots KEY_LOGIN+0 to KEY_LOGIN+4. The login button starts a
 * LoginProgressDialogAsync spinner and calls NetworkAccess.login, after registering this activity
 * as the response target. The outcome comes back through loginResult, which saves the login and
 * opens MainActivity on success, shows a toast on failure, and stops the spinner either way. The
 * options menu opens dialogs for the proxy name and the version, and a clean action that wipes the
 * saved logins and restarts the screen.
 */
package com.raldanix.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

public class LoginActivity extends ListActivity implements NetworkAccessResponse {
	private EditText mServerField;
	private EditText mUserField;
	private EditText mPasswordField;
	private CheckBox mCheckBox;
	private ArrayAdapter<LoginRecord> adapter;
	/**
	 * Ordered by LoginRecord.compareTo, so first() is the most recent login.
	 */
	private TreeSet<LoginRecord> recentLogin;
	private static final int FIND_IP = 1;
	private ProgressDialog mDialog;
	private static final int DIALOG_PROXY_NAME = 1;
	private static final int DIALOG_ABOUT_SETTING_ID = 2;
	private static final int DIALOG_CLEAN_SETTING_ID = 3;
	/**
	 * The running spinner task, or null; it is cancelled before a new one starts and when the
	 * screen pauses.
	 */
	private LoginProgressDialogAsync lpda;

	/**
	 * Opens the downloaded-files browser at "/dav/", the same start path that LocalFolderActivity
	 * decodes under the download root.
	 */
	public void mydownloadButtonClicked(View view) {
		Intent intent = new Intent().setClass(this, LocalFolderActivity.class);
		intent.putExtra("title", getResources().getString(R.string.mydownload));
		intent.putExtra("path", "/dav/");
		startActivity(intent);
	}

	public void loginButtonClicked(View view) {
		NetworkAccess nai = NetworkAccess.sharedInstance();
		// A second tap while a login is still running cancels the network calls and the old
		// spinner first, so only one spinner is shown.
		if (lpda != null && lpda.getStatus() != AsyncTask.Status.FINISHED) {
			nai.cancelAllAsync();
			lpda.cancel(true);
			lpda = null;
		}
		// Set before the task is built because the message is static and onPreExecute reads it.
		LoginProgressDialogAsync.setWaitMsg((String) getResources().getText(R.string.pleasewait));

		lpda = new LoginProgressDialogAsync(this);
		lpda.execute();
		// Registered before login so that the result reaches loginResult on this screen.
		nai.setResponse(this);
		nai.login(mServerField.getText().toString(), mUserField.getText()
				.toString(), mPasswordField.getText().toString());
	}

	public void findButtonClicked(View view) {
		Intent i = new Intent(this, IPFinderActivityFix.class);
		startActivityForResult(i, FIND_IP);
	}

	private void saveSuccessfulLogin() {
        UserDefault userDefault = UserDefault.sharedInstance();
	    NetworkAccess nai = NetworkAccess.sharedInstance();
	    String server = mServerField.getText().toString();
	    // If the configured proxy name appears in the server text after a name, only the part
	    // before it is saved as the server. An empty proxy name matches at index 0 and is no proxy.
	    int index = server.indexOf(userDefault.getString(UserDefault.KEY_PROXY));
	    if (index > 0) { // this is a proxy server
	    	// Assumes a one-character separator before the proxy name.
	    	server = server.substring(0, index - 1); // -1 also drops the character before the proxy name
	    }
		// use the formatted server name for add, to remove duplications
		Iterator<LoginRecord> i = recentLogin.iterator();
		boolean found = false;
		while (i.hasNext()) {
			LoginRecord lr = i.next();
			if (lr.getServer().equals(server) &&
					lr.getUser().equals(nai.getUser())) {
				lr.setLastLogin(new Date());
				found = true;
			}
		}
		if (!found) {
			recentLogin.add(new LoginRecord(server, nai.getUser(), new Date()));
		}
		// Writes the first five records, newest first, into the five slots and blanks any slot
		// left over, so older records beyond five are dropped.
		i = recentLogin.iterator();
		int index2 = 0;
		while (i.hasNext() && index2 < 5) {
			userDefault.putString(UserDefault.KEY_LOGIN + index2, i.next().getSaveString(), false);
			index2++;
		}
		while (index2 < 5) {
			userDefault.putString(UserDefault.KEY_LOGIN + index2, "", false);
			index2++;
		}
		userDefault.putString(UserDefault.KEY_PASSWORD, mPasswordField.getText().toString(), true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// NetworkAccess is set up here when no shared instance exists yet, for example on the
		// first launch.
		NetworkAccess na = NetworkAccess.sharedInstance();
		if (na == null) {
			NetworkAccess.initNetworkAccess(getApplication());
			na = NetworkAccess.sharedInstance();
		}
		
	    na.setResponse(this);
		
		mServerField = (EditText) findViewById(R.id.server_field);
		mUserField = (EditText) findViewById(R.id.user_field);
		mPasswordField = (EditText) findViewById(R.id.password_field);
		mCheckBox = (CheckBox) findViewById(R.id.checkBox_password);
		lpda = null;
        UserDefault userDefault = UserDefault.sharedInstance();
        // Clears any stored password each time the screen is created.
        userDefault.putString(UserDefault.KEY_PASSWORD, "", true);
		recentLogin = new TreeSet<LoginRecord>();
		for (int i = 0; i < 5; i++) {
			// reading a saved login may throw a NullPointerException
			String str = null;
			try
			{
				str = userDefault.getString(UserDefault.KEY_LOGIN + i);			
			} catch (NullPointerException e) {
				Log.i("ERROR_LoginActivity", "str = null");
			}
			// Empty slots are skipped, so an all-blank store gives no list and no prefilled
			// fields.
			if (str != null && str.length() != 0) {
				recentLogin.add(new LoginRecord(str));
			}
		}
		if (recentLogin.size() > 0) {
			LoginRecord lr = recentLogin.first();
			mServerField.setText(lr.getServer());
			mUserField.setText(lr.getUser());
			// The adapter works on an array copy of the set, so later changes to recentLogin do
			// not show until the screen is rebuilt.
			LoginRecord[] lra = new LoginRecord[recentLogin.size()];
			adapter = new ArrayAdapter<LoginRecord>(this, R.layout.listitem, recentLogin.toArray(lra)) {

				@Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			        if (convertView == null) {
			            LayoutInflater vi =
			                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			            convertView = vi.inflate(R.layout.listitem, null);
			        }

			        TextView tv = (TextView) convertView.findViewById(R.id.ListItemText);
			        tv.setText(getItem(position).toString());
			        return convertView;
			    }
			};
			setListAdapter(adapter);
		}
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// The visible-password variation of the text class shows the characters in
					// plain text.
					mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}

		});
	}

	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		LoginRecord lr = adapter.getItem(position);
		mServerField.setText(lr.getServer());
		mUserField.setText(lr.getUser());
	}
	
	/**
	 * Called back by NetworkAccess once the login finishes.
	 */
	@Override
	public void loginResult(boolean success) {
		if (success) {
			saveSuccessfulLogin();
			Intent i = new Intent(this, MainActivity.class);
		    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			String lfr;
			// Known server reasons map to localized messages, and any other reason text is shown
			// as is.
			lfr = NetworkAccess.getloginFailReason();
			if (lfr != null) {
				if (lfr.equals("Wrong Username or Password"))
					Toast.makeText(this, R.string.loginfailedWUP, Toast.LENGTH_LONG).show();
				else if (lfr.equals("Device non-exist"))
					Toast.makeText(this, R.string.loginfailedDNE, Toast.LENGTH_LONG).show();
				else if (lfr.equals("Too many open files"))
					Toast.makeText(this, R.string.loginfailed, Toast.LENGTH_SHORT).show();	
				else if (lfr.equals("Device offline"))
					Toast.makeText(this, R.string.loginfailedDO, Toast.LENGTH_LONG).show();
				else if (lfr.equals("OK"))
					Toast.makeText(this, R.string.loginfailed, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, lfr, Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(this, R.string.loginfailed, Toast.LENGTH_SHORT).show();
			// Cleared so a later failure does not show this reason again.
			NetworkAccess.setloginFailReason(null);
		}
		// Stops the spinner after both success and failure.
		if (lpda != null && lpda.getStatus() != AsyncTask.Status.FINISHED) {
			lpda.beforeCancell();
			lpda.cancel(true);
			lpda = null;
		}
	}
	
	@Override
	public void logoutFinished() {
	}

	@Override
	protected void onPause() {
		// Stops the spinner task so its dialog does not stay on screen after the activity is left.
		if (lpda != null && lpda.getStatus() != AsyncTask.Status.FINISHED) {
			lpda.beforeCancell();
			lpda.cancel(true);
			lpda = null;
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FIND_IP) {
			if (resultCode == RESULT_OK) {
				mServerField.setText(data.getStringExtra(IPFinderActivityFix.EXTRA_SERVER_IP));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items are added without ids, so the chosen item is found by comparing its title
		// text.
		String title = item.getTitle().toString();
		Resources r = this.getResources();
		if (title.equals(r.getString(R.string.proxyname))) {
			showDialog(DIALOG_PROXY_NAME);
		} else if (title.equals(r.getString(R.string.version))) {
			showDialog(DIALOG_ABOUT_SETTING_ID);
		} else if (title.equals(r.getString(R.string.clean))) {
			showDialog(DIALOG_CLEAN_SETTING_ID);
		} 

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time before it is shown, so items are not added
		// twice.
		menu.clear();
		Resources r = this.getResources();
		menu.add(r.getString(R.string.proxyname));
		menu.add(r.getString(R.string.version));
		menu.add(r.getString(R.string.clean));	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources r = this.getResources();
		if (id == DIALOG_PROXY_NAME) {
			builder.setTitle(r.getString(R.string.proxyname));
			final EditText et = new EditText(this);
			final UserDefault ud = UserDefault.sharedInstance();
			et.setText(ud.getString(UserDefault.KEY_PROXY));
			builder.setView(et);
			builder.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int whichButton) {
					ud.putString(UserDefault.KEY_PROXY, et.getText().toString(), true);
				}
			});
			builder.setNegativeButton(r.getString(R.string.cancel), null);
			dialog = builder.create();
		} else if (id == DIALOG_ABOUT_SETTING_ID) {
			builder.setTitle(r.getString(R.string.version));
			String msg = null;
			String versionName = null;
			try {
				PackageInfo pInfo = 
					this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				// If the package lookup fails, versionName stays null and the message shows
				// "null".
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			msg = r.getString(R.string.version) + " : " + versionName;
			builder.setMessage(msg);			
			builder.setNegativeButton(r.getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,	int which) {
				}
			});
			dialog = builder.create();				
		} else if (id == DIALOG_CLEAN_SETTING_ID) {
			// The clean action shows no dialog: it blanks the five login slots, then restarts this
			// screen so the list is empty, and returns null.
			UserDefault userDefault = UserDefault.sharedInstance();
			for (int i = 0; i < 5; i++) {
				userDefault.putString(UserDefault.KEY_LOGIN + i, "", true);
			}
			finish();
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Cancels any network calls still running when the screen is destroyed.
		NetworkAccess nai = NetworkAccess.sharedInstance();
		nai.cancelAllAsync();
		super.onDestroy();
	}
}
