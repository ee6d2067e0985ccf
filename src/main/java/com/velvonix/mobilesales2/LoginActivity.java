/*
 * Drives the login screen through a ViewFlipper: a country list (child 3), context name entry
 * (child 2) and the email and password form (child 1). On create it jumps straight to MainActivity
 * when both a fallback login request and a session already exist. Otherwise it wires the views,
 * restores remembered credentials, and after a delay either fetches the country list or shows the
 * credentials page. A login is two requests: authorize sends "describe" with a
 * DeviceLoginCallback, which then sends "login" with a LoginResponseHandler. The public fields are
 * read and written by those callbacks and by the listener classes.
 */
package com.velvonix.mobilesales2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import app.db.ApiClient;
import app.db.UiUtils;
import app.handlers.ChangePasswordClickListener;
import app.handlers.HelpOptionClickListener;
import app.handlers.LoginContextResponseHandler;
import app.handlers.ContactAdminClickListener;
import app.handlers.LoginOptionSelectListener;
import app.handlers.RecordsResponseHandler;
import app.handlers.SupervisorContactClickListener;
import app.handlers.DialogMessageClickListener;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends DatabaseLockActivity {
	public EditText contextNameEdit;
	public EditText emailOrCodeEdit;
	public EditText passwordEdit;
	public TextView statusView;
	public TextView contextRememberView;
	public TextView accessRememberView;
	public ViewFlipper viewFlipper;
	public Button contextNameButton;
	public Button loginButton;
	public ProgressBar progressBar;
	public ListView countriesView;
	public ArrayAdapter<OptionItem> countriesAdapter;

	/**
	 * Short name of the chosen context: loaded from preferences and overwritten by
	 * ContextDescribeCallback. It is sent as "name" in describe and as "context" in login.
	 */
	public String contextShortName;
	/**
	 * Copied from the edit fields in authorize, so the callbacks use the values that were
	 * submitted, not later edits.
	 */
	public String email;
	public String password;
	public SharedPreferences preferences;
	/**
	 * True only after the login button is pressed; the automatic login from stored credentials
	 * sets it false, so LoginResponseHandler does not rewrite the encrypted credentials.
	 */
	public boolean rememberMe=false;
	/**
	 * Runs the delayed start-up step; onDestroy removes its pending callbacks.
	 */
	public final Handler handler=new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.login);

		setTitle(getString(R.string.app_name)+' '+ApiClient.getVersionName(this));

		// A stored login request plus a live session means a session is already open, so the form
		// is skipped.
		if(ApiClient.fallbackRequest!=null && UserSession.instance!=null) {
			finish();
			startActivity(new Intent(this, MainActivity.class));
			return;
		}

		// The same "Settings" file is opened by name in the callbacks, so all of them share these
		// keys.
		preferences=this.getSharedPreferences("Settings", MODE_PRIVATE);
		viewFlipper=findViewById(R.id.viewFlipper);
		contextNameEdit=findViewById(R.id.contextNameEdit);
		contextRememberView=findViewById(R.id.contextRememberView);
		contextNameButton=findViewById(R.id.contextNameBtn);
		emailOrCodeEdit=findViewById(R.id.emailOrCodeEdit);
		passwordEdit=findViewById(R.id.passwordEdit);
		statusView=findViewById(R.id.statusView);
		accessRememberView=findViewById(R.id.accessRememberView);

		contextRememberView.setPaintFlags(contextRememberView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		contextRememberView.setTextColor(Color.BLUE);
		accessRememberView.setPaintFlags(accessRememberView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		accessRememberView.setTextColor(Color.BLUE);

		countriesAdapter=new ArrayAdapter<OptionItem>(this, android.R.layout.simple_list_item_1, new ArrayList<OptionItem>());
		countriesView=findViewById(R.id.countriesView);
		countriesView.setAdapter(countriesAdapter);

		// Picking a country stores its code for later describe requests and moves to the context
		// name page.
		countriesView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OptionItem item=countriesAdapter.getItem(position);
				Editor prefEditor=preferences.edit();
				prefEditor.putString("context.country_code", item.code);
				prefEditor.commit();

				viewFlipper.setDisplayedChild(2);
			}
		});

		progressBar=findViewById(R.id.progressBar);
		loginButton=findViewById(R.id.loginBtn);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rememberMe=true;
				authorize("");
			}
		});

		TextWatcher watcher=new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				loginButton.setEnabled(emailOrCodeEdit.getEditableText().length()>0 &&
						passwordEdit.getEditableText().length()>0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		};

		contextNameButton.setOnClickListener(new ContextNameClickListener(this));
		// The context button is enabled only while a name is typed.
		contextNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				contextNameButton.setEnabled(s.length()>0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		// Asks the fixed service for help finding a context for this device and the typed name;
		// LoginContextResponseHandler handles the reply.
		contextRememberView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ApiClient.baseUrl="https://v2.salesapp.example";
					JSONObject holder=new JSONObject().put("action", "help");
					holder.put("help_type", "context_by_device").put("context",
							contextNameEdit.getEditableText().toString()).put("device_id", ApiClient.getDeviceId(getApplicationContext()));

					ApiClient.sendRequest(holder, R.string.sending_data_ell, LoginActivity.this,
							new LoginContextResponseHandler(LoginActivity.this));
				} catch(JSONException ex) {
				}
			}
		});

		accessRememberView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<OptionItem> options=new ArrayList<OptionItem>();

				String old=ApiClient.baseUrl;

				// WhatsApp or WhatsApp Business
				boolean installed=false;
				PackageManager packageManager=getPackageManager();
				// getPackageInfo throws when a package is not installed, so reaching the next line
				// means it exists. The business package is checked only if the first one is
				// missing.
				try {
					packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
					installed=true;
				} catch(Exception ex) {
				}
				if(!installed) {
					try {
						getPackageManager().getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
						installed=true;
					} catch(Exception ex) {
					}
				}

				// The WhatsApp option is offered only when either package is installed; the email
				// option is always offered.
				if(installed) {
					options.add(new OptionItem("whatsapp", getString(R.string.credentials_by_whatsapp)));
				}
				options.add(new OptionItem("email", getString(R.string.credentials_by_email)));

				Dialog dlg=UiUtils.createChoiceDialog(LoginActivity.this,
					getString(R.string.forgot_user_or_password), options, -2, R.string.none_of_these_options,
					new HelpOptionClickListener(LoginActivity.this, options),
					new SupervisorContactClickListener(LoginActivity.this));
				dlg.show();
			}
		});

		emailOrCodeEdit.addTextChangedListener(watcher);
		passwordEdit.addTextChangedListener(watcher);
		watcher.afterTextChanged(null);

		contextShortName=preferences.getString("context.short_name", "");
		// Remembered credentials are stored as hex text of encrypted bytes and are decoded and
		// decrypted here. An automatic login starts only when a context short name is also stored.
		// Any failure shows its message in the status line.
		if(preferences.getBoolean("rememberMe", false)) {
			String emailEnc=preferences.getString("rememberMe.email", "");
			String passwordEnc=preferences.getString("rememberMe.password", "");

			if(!ApiClient.isEmpty(emailEnc) && !ApiClient.isEmpty(passwordEnc)) {
				try {
					emailEnc=new String(ApiClient.decryptData(ApiClient.hexToBytes(emailEnc)));
					passwordEnc=new String(ApiClient.decryptData(ApiClient.hexToBytes(passwordEnc)));

					emailOrCodeEdit.setText(emailEnc);
					passwordEdit.setText(passwordEnc);

					rememberMe=false;
					if(!ApiClient.isEmpty(contextShortName))
						authorize("");
				} catch(Exception ex) {
					statusView.setText(ex.getMessage());
				}
			}
		}

		// After 1650 ms the screen shows either the country list, with a fresh country request
		// when no context is stored, or the credentials page with the stored name filled in.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(ApiClient.isEmpty(contextShortName)) {
					try {
						ApiClient.baseUrl="https://v2.salesapp.example";
						JSONObject holder=new JSONObject().put("action", "describeCountries");

						ApiClient.sendRequest(holder, 0, LoginActivity.this, new RecordsResponseHandler(LoginActivity.this));
					} catch(JSONException ex) {
					}

					viewFlipper.setDisplayedChild(3);
				} else {
					contextNameEdit.setText(contextShortName);
					viewFlipper.setDisplayedChild(1);
				}
			}
		}, 1650);
	}

	@Override
	public void onDestroy() {
		// Pending delayed runnables are removed so the start-up step cannot run against a
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 101 is matched in onOptionsItemSelected.
		MenuItem mnuRedefine=menu.add(0, 101, 0, R.string.redefine_company);
		mnuRedefine.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The current context keys are removed, but context.short_name_old is kept. It
			// prefills the name field, and ContextDescribeCallback compares it to decide whether
			// to wipe the tables.
			case 101:
				Editor prefEditor=getSharedPreferences("Settings", MODE_PRIVATE).edit();
				prefEditor.remove("context.title");
				prefEditor.remove("context.short_name");
				prefEditor.remove("context.type");
				prefEditor.remove("context.url");
				prefEditor.commit();

				contextNameEdit.setText(getSharedPreferences("Settings", MODE_PRIVATE).getString("context.short_name_old", ""));
				try {
					ApiClient.baseUrl="https://v2.salesapp.example";
					JSONObject holder=new JSONObject().put("action", "describeCountries");

					ApiClient.sendRequest(holder, 0, LoginActivity.this, new RecordsResponseHandler(LoginActivity.this));
				} catch(JSONException ex) {
				}
				viewFlipper.setDisplayedChild(3);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The message is additionalInfo, a blank line, then the resource text. "Yes" hands
	 * deviceAction to DialogMessageClickListener.
	 */
	public void showConfirmDialog(int messageId, String deviceAction, String additionalInfo) {
		String finalMessage=additionalInfo+"\r\n\r\n"+getString(messageId);
		Dialog dlg=UiUtils.createSimpleDialog(this, getString(R.string.app_name),
				finalMessage, R.string.yes, R.string.no, new DialogMessageClickListener(this, deviceAction),
				null, true);
		dlg.show();
	}
	
	/**
	 * Disables the form and shows progress until DeviceLoginCallback (on error) or
	 * LoginResponseHandler re-enables it. An empty deviceAction means a plain login.
	 */
	public void authorize(String deviceAction) {
		loginButton.setEnabled(false);
		emailOrCodeEdit.setEnabled(false);
		passwordEdit.setEnabled(false);
        statusView.setTextColor(Color.BLACK);
		statusView.setText(R.string.authorizing_ell);
		progressBar.setVisibility(View.VISIBLE);

		email=emailOrCodeEdit.getText().toString();
		password=passwordEdit.getText().toString();

		try {
			JSONObject holder=new JSONObject().put("action", "describe");
			holder.put("device_id", ApiClient.getDeviceId(getApplicationContext())).put("name", contextShortName).
				put("email", email);
			// Built from the device's brand, device and model build properties, separated by
			// spaces.
			holder.put("device_name", Build.BRAND+" "+Build.DEVICE+" "+Build.MODEL);
			holder.put("country_code", preferences.getString("context.country_code", ""));
			
			if(!ApiClient.isEmpty(deviceAction))
				holder.put("other_device_action", deviceAction);

			ApiClient.baseUrl="https://v2.salesapp.example";
			ApiClient.useCache=true;

			ApiClient.sendRequest(holder, 0, this, new DeviceLoginCallback(this, deviceAction));
		} catch(JSONException ex) {
		}
	}

	/**
	 * Each context's short_name becomes the option code and its name the shown label. The listener
	 * may be null, as ContextDescribeCallback passes it.
	 */
	public void showContextPicker(JSONArray contexts, int cancelButton, ContactAdminClickListener listener) throws JSONException {
		ArrayList<OptionItem> options=new ArrayList<OptionItem>();

		for(int i=0;i<contexts.length();i++) {
			JSONObject current=contexts.getJSONObject(i);
			options.add(new OptionItem(current.getString("short_name"), current.getString("name")));
		}

		Dialog dialog=UiUtils.createChoiceDialog(this, getString(R.string.select_context), options,
				-2, cancelButton, new LoginOptionSelectListener(this, options), listener);
		dialog.show();
	}

	/**
	 * The old-password field is prefilled with the last submitted password, and the hint states a
	 * minimum length of 8.
	 */
	public void showChangePasswordDialog() {
		LayoutInflater inflater=LayoutInflater.from(this);
		View changePasswordLayout=inflater.inflate(R.layout.change_password_dlg, null);

		TextView hint=changePasswordLayout.findViewById(R.id.passwordHint);
		hint.setText(getString(R.string.password_strength_hint_1, 8)+"\r\n"+
				getString(R.string.password_strength_hint_2)+"\r\n"+
				getString(R.string.password_strength_hint_3)+"\r\n"+
				getString(R.string.password_strength_hint_4));

		EditText oldPasswordEdit=changePasswordLayout.findViewById(R.id.oldPasswordEdit);
		oldPasswordEdit.setText(password);

		UiUtils.createViewDialog(this, getString(R.string.change_password), changePasswordLayout, R.string.change_password,
				R.string.cancel, new ChangePasswordClickListener(this, changePasswordLayout), null, true).show();
	}
}
