/*
 * Shows either the signed-in account or a login form, depending on whether a "LoginToken" is
 * stored. setView builds the chosen layout, and the text watcher and checkbox listener keep the OK
 * button enabled only when the form is complete. okClicked, logoutClicked and reloginClicked each
 * run a Login or Logout message in an AsyncTask. Their onPostExecute then rebuilds the view,
 * closes the activity, or opens one of the dialogs that onCreateDialog creates by id. When
 * EXTRA_ANON is set, a successful login or the start-anonymous view ends the activity with result
 * code 1. Outside the MAIN state, the login form is replaced by a dialog that closes the activity.
 */
package com.pelrofen.mindr.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.net.messages.Login;
import com.pelrofen.mindr.net.messages.Logout;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Action;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;
import com.pelrofen.mindr.utils.VersionManager;

import java.util.Date;
import java.util.regex.Pattern;

public class LoginActivity extends Activity implements TextWatcher, CompoundButton.OnCheckedChangeListener {

	/**
	 * Local dialog ids for onCreateDialog; shared ids such as Dialogs.NETWORKERROR are resolved
	 * first by Dialogs.getSimpleDialog.
	 */
	private static final int DIALOG_INVALIDPASS = 1;
	private static final int DIALOG_INVALIDUSER = 2;
	private static final int DIALOG_ACCOUNTEXISTS = 3;
	private static final int DIALOG_INVALIDLOGIN = 4;
	private static final int DIALOG_INVALIDSESSION = 5;
	private static final int DIALOG_INVALIDEMAIL = 6;
	private static final int DIALOG_LOGOUT = 10;
	private static final int DIALOG_EULA = 11;
	private static final int DIALOG_MONITORING = 12;

	public static final String EXTRA_ANON = "Anon";
	
	private View progressBar;
	private ViewGroup topView;
	private View okButton;
	private EditText login;
	private EditText password;
	/**
	 * Set to null in setView. While null, enableOKButton leaves it out of its check, and okClicked
	 * passes false as the last argument to Login.
	 */
	private EditText confirm;
	private CheckBox terms;
	private View createAccount;

	private Login loginMessage;

	private static Pattern emailPattern = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}");
	private boolean anonymous = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		topView = new LinearLayout(this);
		setContentView(topView);

		anonymous = getIntent().getBooleanExtra(EXTRA_ANON, false);

		setView(false);
	}

	private static InputFilter[] accountNameFilter() {
		InputFilter filter[] = new InputFilter[1];

		filter[0] = new InputFilter() {
			// The '-' comes last inside the brackets, so it is taken as itself and not as a range.
			Pattern p = Pattern.compile("[a-zA-Z0-9._%+@-]");

			// If any inserted character is outside the allowed set, returning "" drops the whole
			// insertion; for example, pasting "ab c" adds nothing because of the space. Returning
			// null keeps the input unchanged.
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
					int dend) {
				for (int i = start; i < end; i++) {
					if (!p.matcher(source.subSequence(i, i + 1)).matches()) {
						return "";
					}
				}
				return null;
			}
		};

		return filter;
	}

	/**
	 * forceLogin true shows the login form even when a "LoginToken" is stored, which logoutClicked
	 * uses when no "Rands" value exists.
	 */
	private void setView(boolean forceLogin) {
		topView.removeAllViews();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Cleared on every rebuild so no reference survives from a layout that has been removed.
		confirm = null;
		terms = null;
		createAccount = null;

		MindrState.State state = MindrState.getState(this);

		String loginToken = prefs.getString("LoginToken", null);

		if (!forceLogin && !Utils.isEmpty(loginToken)) {
			setTitle(R.string.logoutTitle);

			topView.addView(View.inflate(this, R.layout.logout, null));

			((TextView) findViewById(R.id.login)).setText(prefs.getString("Login", ""));
			((TextView) findViewById(R.id.subscription)).setText(prefs.getString("SName", getString(R.string.trial)));
			// A missing "SExpiry" defaults to 0, which formats as the epoch date.
			long expiry = prefs.getLong("SExpiry", 0);
			String expiryDate = DateFormat.getLongDateFormat(this).format(new Date(expiry));
			((TextView) findViewById(R.id.expiry)).setText(expiryDate);
			findViewById(R.id.logout).setVisibility(
					state == MindrState.State.MAIN ? View.VISIBLE : View.GONE);

		} else {

			boolean flashLogout = prefs.getBoolean("flogout", false);

			// The login form is built only in the MAIN state; otherwise the monitoring dialog ends
			// the activity and no form views are set up.
			if (state != MindrState.State.MAIN) {
				showDialog(DIALOG_MONITORING);
				return;
			}

			setTitle(R.string.loginTitle);

			topView.addView(View.inflate(this, R.layout.login, null));

			okButton = findViewById(R.id.okButton);
			login = (EditText) findViewById(R.id.login);
			login.setFilters(accountNameFilter());
			password = (EditText) findViewById(R.id.password);

			okButton.setEnabled(false);

			login.setText(prefs.getString("Login", ""));

			login.addTextChangedListener(this);
			password.addTextChangedListener(this);

			createAccount = findViewById(R.id.createAccount);

			if (flashLogout) {
				findViewById(R.id.flash).setVisibility(View.VISIBLE);
				if (state != MindrState.State.MAIN) {
					login.setEnabled(false);
				}
			}

			// Looked up by name, so the inflated layout may lack this view; an id of 0 means it is
			// absent and is skipped.
			int id = getResources().getIdentifier("createAccountLink", "id", "com.pelrofen.mindr");
			if (id != 0) {
				TextView tv = (TextView) findViewById(id);
				tv.setText(Html.fromHtml(getString(R.string.createAccount)));
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}

			TextView forgotPassword = (TextView) findViewById(R.id.forgotPasswordLink);
			forgotPassword.setText(Html.fromHtml("<u>" + forgotPassword.getText() + "</u>"));
			forgotPassword.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String forgotPasswordUrl = getString(R.string.forgotPasswordLink);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordUrl));
					startActivity(intent);
				}
			});

			// Focus goes to whichever field needs input first, so a remembered login sends the
			// cursor to the password.
			if (Utils.isEmpty(login.getText().toString())) {
				login.requestFocus();
			} else {
				password.requestFocus();
			}

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			// The start-anonymous option appears only for an anonymous request and only while
			// VersionManager.isExpired reports false.
			if (anonymous && !VersionManager.isExpired(this)) {
				findViewById(R.id.startAnon).setVisibility(View.VISIBLE);
			}
		}

		progressBar = findViewById(R.id.progressBar);
	}

	public void newClicked(View v) {
		String createAccountLink = getString(R.string.createAccountLink);
		String deviceId = Utils.getDeviceId(this);
		if (!Utils.isEmpty(deviceId)) {
			// The device id is added as a query parameter only when one is available; otherwise
			// the bare link opens.
			createAccountLink += "?d=" + deviceId;
		}

		 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountLink));
		 startActivity(intent);
	}

	public void okClicked(View v) {

		if (NetworkConnection.isAvailable(this)) {
			okButton.setEnabled(false);
			// The email check runs only when the layout has no createAccount view; when the view
			// exists, it is disabled for the request instead.
			if (createAccount != null) {
				createAccount.setEnabled(false);
			} else {
				if (!emailPattern.matcher(login.getText()).matches()) {
					login.requestFocus();
					showDialog(DIALOG_INVALIDEMAIL);
					return;
				}
			}

			progressBar.setVisibility(View.VISIBLE);

			loginMessage = new Login(this, login.getText().toString(), password.getText().toString(),
					confirm != null);

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					loginMessage.execute();
					return null;
				}

				// A valid login finishes the activity or returns result 1 for an anonymous
				// request. A refused login shows the server's error, and a failed exchange shows
				// the HTTP error dialog.
				protected void onPostExecute(Void result) {
					progressBar.setVisibility(View.GONE);

					if (createAccount != null) {
						createAccount.setEnabled(true);
					}

					if (loginMessage.isSuccess()) {
						if (loginMessage.isValidLogin()) {
							if (anonymous) {
								startAnonymous(null);
							} else {
								finish();
							}
						} else {
							showError(loginMessage.returnValue());
						}
					} else {
						// HTTP error dialog
						showDialog(Dialogs.NETWORKERROR);
						ErrorLog.logHttpError(LoginActivity.this, loginMessage);
					}
					// Cleared so that a later cancelClicked has no finished message left to
					// cancel.
					loginMessage = null;
					super.onPostExecute(result);
				}

			}.execute();

		} else {

			// After a forced logout, the offline case also reveals the start-anonymous view and a
			// dialog that offers it.
			if (SharedPrefs.getDefaultSharedPreferences(this).getBoolean("flogout", false) == true) {
				findViewById(R.id.startAnon).setVisibility(View.VISIBLE);
				// no connection dialog after a forced logout
				showDialog(Dialogs.NONETWORKTRYANON);
			} else {
				// no connection dialog
				showDialog(Dialogs.NONETWORK);
			}
		}
	}

	/**
	 * The login and password fields are null in the logout layout, where showError may also be
	 * called, so a missing field gets no focus.
	 */
	private static void focus(View field) {
		if (field != null) {
			field.requestFocus();
		}
	}

	private void showError(int returnValue) {
		// Codes 1 to 6 map to dialogs; 1 focuses the password field, 5 focuses nothing, and other
		// codes show nothing.
		switch (returnValue) {
		case 4:
			focus(login);
			showDialog(DIALOG_INVALIDLOGIN);
			break;
		case 3:
			focus(login);
			showDialog(DIALOG_ACCOUNTEXISTS);
			break;
		case 2:
			focus(login);
			showDialog(DIALOG_INVALIDUSER);
			break;
		case 1:
			focus(password);
			showDialog(DIALOG_INVALIDPASS);

			break;
		case 6:
			focus(login);
			showDialog(DIALOG_INVALIDEMAIL);
			break;
		case 5:
			showDialog(DIALOG_INVALIDSESSION);
			break;
		default:
			break;
		}
	}

	public void logoutClicked(final View view) {

		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(this);
		String rands = prefs.getString("Rands", null);

		// Without a "Rands" value there is no session to end on the server, so the login form is
		// shown directly.
		if (Utils.isEmpty(rands)) {
			setView(true);
			return;
		} else if (!NetworkConnection.isAvailable(this)) {
			showDialog(Dialogs.NONETWORK);
			return;
		}

		final AsyncTask<String, Void, Void> logoutTask = new AsyncTask<String, Void, Void>() {

			private Logout logoutMessage;

			@Override
			protected Void doInBackground(String... params) {
				logoutMessage = new Logout(LoginActivity.this, params[0]);

				logoutMessage.execute();

				return null;

			};

			@Override
			protected void onPostExecute(Void result) {

				progressBar.setVisibility(View.GONE);

				// A valid logout rebuilds the view. A refused one re-enables both buttons and
				// shows the error. A failed exchange shows the HTTP error dialog.
				if (logoutMessage.isValidLogout()) {
					setView(false);
				} else if (logoutMessage.isSuccess()) {
					view.setEnabled(true);
					findViewById(R.id.refresh).setEnabled(true);
					showError(logoutMessage.returnValue());
				} else {
					showDialog(Dialogs.NETWORKERROR);
					ErrorLog.logHttpError(LoginActivity.this, logoutMessage);
				}

				logoutMessage = null;
			}
		};

		// Once "SExpiry" has passed, logout is sent with an empty password and no prompt; before
		// then, the password prompt runs the task only for non-empty input.
		if (prefs.getLong("SExpiry", 0) < System.currentTimeMillis()) {
			progressBar.setVisibility(View.VISIBLE);
			view.setEnabled(false);
			findViewById(R.id.refresh).setEnabled(false);
			logoutTask.execute("");
		} else {
			Dialogs.getPasswordPrompt(this, R.string.passwordTitle, 0, new Action<String>() {

				@Override
				public void onAction(String input) {
					if (!Utils.isEmpty(input)) {

						progressBar.setVisibility(View.VISIBLE);
						view.setEnabled(false);
						findViewById(R.id.refresh).setEnabled(false);
						logoutTask.execute(input);
					}
				}

			}).show();

		}
	}

	public void reloginClicked(final View view) {

		String rands = SharedPrefs.getDefaultSharedPreferences(this).getString("Rands", null);

		if (Utils.isEmpty(rands)) {
			return;
		} else if (!NetworkConnection.isAvailable(this)) {
			showDialog(Dialogs.NONETWORK);
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		view.setEnabled(false);
		// Logout is disabled while the refresh runs so the two requests do not overlap;
		// onPostExecute re-enables it.
		findViewById(R.id.logout).setEnabled(false);

		loginMessage = new Login(this, rands);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				loginMessage.execute();

				return null;

			};

			@Override
			protected void onPostExecute(Void result) {

				progressBar.setVisibility(View.GONE);

				// On failure, logout is re-enabled only in the MAIN state, matching its visibility
				// in setView. A refused session gets the server's error, a failed exchange the
				// HTTP error dialog.
				if (loginMessage.isValidLogin()) {
					setView(false);
				} else {
					view.setEnabled(true);
					findViewById(R.id.logout).setEnabled(
							MindrState.getState(getBaseContext()) == MindrState.State.MAIN ? true : false);
					if (loginMessage.isSuccess()) {
						showError(loginMessage.returnValue());
					} else {
						showDialog(Dialogs.NETWORKERROR);
						ErrorLog.logHttpError(LoginActivity.this, loginMessage);
					}
				}
				loginMessage = null;
			}

		}.execute();
	}

	public void cancelClicked(View v) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		// Cancels a login that is still running; the field is null once any request has finished.
		if (loginMessage != null) {
			loginMessage.cancel();
		}
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Shared dialog ids come from Dialogs first; only ids it returns null for reach the
		// switch.
		Dialog dialog = Dialogs.getSimpleDialog(this, id);
		if (dialog != null) {
			return dialog;
		}
		switch (id) {
		case DIALOG_INVALIDPASS:
			return Dialogs.getSimpleMessageDialog(this, R.string.messageInvalidPasswordTitle,
					R.string.messageInvalidPassword);
		case DIALOG_INVALIDUSER:
			return Dialogs
					.getSimpleMessageDialog(this, R.string.messageInvalidUserTitle, R.string.messageInvalidUser);
		case DIALOG_ACCOUNTEXISTS:
			return Dialogs.getSimpleMessageDialog(this, R.string.messageAccountExistsTitle,
					R.string.messageAccountExists);
		case DIALOG_INVALIDLOGIN:
			return Dialogs.getSimpleMessageDialog(this, R.string.messageInvalidLoginTitle,
					R.string.messageInvalidLogin);
		case DIALOG_INVALIDSESSION:
			return Dialogs.getSimpleMessageDialog(this, R.string.messageInvalidSessionTitle,
					R.string.messageInvalidSession);
		case DIALOG_INVALIDEMAIL:
			return Dialogs
					.getSimpleMessageDialog(this, R.string.messageInvalidEmailTitle, R.string.messageInvalidEmail);
		case DIALOG_LOGOUT:
			return Dialogs.getSimpleMessageDialog(this, R.string.messageLogoutTitle, R.string.messageLogout);
		case DIALOG_EULA:
			AlertDialog.Builder builder = Dialogs.EULABuilder(this);
			builder.setNegativeButton(R.string.ok, null);
			return builder.create();
		case DIALOG_MONITORING:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.messageMonitoringTitle);
			builder.setMessage(R.string.messageMonitoring).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			// Both the cancel button and dismissal by back end the activity, since no login form
			// was built behind this dialog.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();

				}
			});
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		enableOKButton();
	}

	private void enableOKButton() {
		// For example, login "a" with password "x" enables OK, while an empty field, a
		// confirmation that differs from the password, or an unchecked terms box keeps it
		// disabled.
		okButton.setEnabled(login.getText().length() > 0
				&& password.getText().length() > 0
				&& (confirm == null || confirm.getText().toString().equals(password.getText().toString()))
				&& (terms == null || terms.isChecked()));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		enableOKButton();
	}

	public void startAnonymous(View v) {
		// Result code 1 with no data; reached from the start-anonymous view or after a valid login
		// when EXTRA_ANON was set.
		setResult(1, null);
		finish();
	}
}
