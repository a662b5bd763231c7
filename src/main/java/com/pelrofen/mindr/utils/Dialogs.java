/*
 * Builds the app's recurring dialogs. These include text and EULA viewers built from asset files,
 * an exception viewer that also records the error, and a password gate that picks which callback
 * to run. It also builds text, password and yes/no prompts, message dialogs with links or HTML,
 * and a per-profile run-screen chooser. Most methods only return a built dialog and leave show()
 * to the caller. showException and showPasswordDialog show their dialogs themselves. Callbacks run
 * from the button listeners, after the user presses a button.
 */
package com.pelrofen.mindr.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Dialogs {
	public final static String EULA_FILE = "EULA";
	public final static String PRIVACY_FILE = "PrivacyPolicy";
	public final static String PERMISSIONS_FILE = "Permissions";
	
	/**
	 * Loads the EULA asset into a scrollable text dialog; the builder comes back without buttons,
	 * so the caller adds them.
	 */
	public static AlertDialog.Builder EULABuilder(Context context) {
		AlertDialog.Builder alert = smallTextDialogBuilder(context, fileContents(context, EULA_FILE));
		alert.setTitle(R.string.EULATitle).setCancelable(true);
		return alert;
	}
	
	/**
	 * Inflates R.layout.smalltext and puts the text into its R.id.text view; the caller sets the
	 * title and buttons.
	 */
	public static AlertDialog.Builder smallTextDialogBuilder(Context context, CharSequence textContents) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View textLayout = inflater.inflate(R.layout.smalltext, null);
		((TextView)textLayout.findViewById(R.id.text)).setText(textContents);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setView(textLayout);
		return alert;
	}
	
	/**
	 * Shows the exception's toString() and message. It also stores the exception through
	 * ErrorLog.logError, with "Exception" as the tag and the given tag as the message.
	 */
	public static void showException(Context context, String tag, Exception e) {
		AlertDialog.Builder alert = smallTextDialogBuilder(context, e.toString() + "\n" + e.getMessage());
		alert.setTitle("Exception - " + tag);
		alert.setNegativeButton("Cancel", null);
		ErrorLog.logError(context, "Exception", tag, e);
		AlertDialog dialog = alert.create();
		dialog.show();
	}

	/**
	 * Reads an asset line by line and appends "\n" after each line, so two lines "a" and "b" give
	 * "a\nb\n". On any failure it returns fixed error text instead of throwing. The finally block
	 * closes the reader in both cases.
	 */
	public static CharSequence fileContents(Context context, String assetFile) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFile)), 8192); // 8K buffer
			StringBuilder contents = new StringBuilder();
			String currentLine = null;
			while ((currentLine = reader.readLine()) != null) {
				contents.append(currentLine).append("\n");
			}
			return contents;
		} catch (IOException e) {
			return "Error reading EULA file.";
		} catch (Exception e) {
			return "Non-IO error reading EULA file.";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}
	}
	
	/**
	 * Gate for a protected action. If the passIdA preference is empty, runnable runs at once and
	 * no dialog appears. Otherwise the dialog compares the typed code in order. A match with passA
	 * or the admin password runs runnable. Otherwise a match with a non-empty passB runs
	 * extraRunnable, followed by runnable when runBoth is true. Anything else shows an
	 * invalid-password toast. Example: with passA "1234" and passB "9999", typing "9999" with
	 * runBoth false runs only extraRunnable.
	 */
	public static void showPasswordDialog(final Context c, int titleId, int passIdA, final Runnable runnable, int passIdB, final Runnable extraRunnable, final boolean runBoth) {
		final String passA = PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(passIdA), null);
		if(Utils.isEmpty(passA)) {
			runnable.run();
		} else {
			// A passIdB of 0 means there is no second password, so passB stays null and only passA
			// or the admin password can succeed.
			final String passB = passIdB == 0 ? null : PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(passIdB), null);
			LayoutInflater factory = LayoutInflater.from(c);
			View passwordDialogView = factory.inflate(R.layout.password_dialog, null);
			final EditText text = (EditText)passwordDialogView.findViewById(R.id.password_edit);
			AlertDialog dialog = new AlertDialog.Builder(c)
				.setView(passwordDialogView)
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(true)
				.setTitle(titleId)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String code = text.getText().toString();
								if (!Utils.isEmpty(code)) {
									// The admin password is read when OK is pressed, not when the
									// dialog opens, so a change made meanwhile still counts.
									String adminPass = PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(R.string.PrefAdminPasswordKey), null);
									if (code.equals(passA) || code.equals(adminPass)) {
										runnable.run();
									} else {
										if (!Utils.isEmpty(passB) && passB.equals(code)) {
											extraRunnable.run();
											if(runBoth) {
												runnable.run();
											}
										} else {
											Toast.makeText(c.getApplicationContext(),
												c.getString(R.string.invalidPasswordMessage), Toast.LENGTH_SHORT).show();
										}
									}
								} else {
									Toast.makeText(c.getApplicationContext(),
										c.getString(R.string.emptyPasswordMessage), Toast.LENGTH_SHORT).show();
								}
							}
                        })
                        .create();
			
			text.requestFocus();
			// Asks for the soft keyboard to be open when the dialog appears, so the user can type
			// right away.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
		}
	}
	
	/**
	 * Single-line text prompt. filters, such as length limits, are applied only when non-null.
	 * message is used only when it is a positive resource id. OK passes the typed text to
	 * textAction; Cancel does nothing.
	 */
	public static Dialog getTextPrompt(Context context, int title, int message, InputFilter[] filters, final Action<String> textAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		if(filters != null) {
			input.setFilters(filters);
		}
		builder.setTitle(title).setView(input).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Editable val = input.getText();
				textAction.onAction(val != null ? val.toString() : null);
			}
		}).setNegativeButton(R.string.cancel, null);
		if(message > 0) {
			builder.setMessage(message);
		}
		AlertDialog dialog = builder.create();
		input.requestFocus();
		return dialog;
	}
	
	/**
	 * Same as getTextPrompt, except that the input is masked with PasswordTransformationMethod and
	 * no input filters are applied.
	 */
	public static Dialog getPasswordPrompt(Context context, int title, int message, final Action<String> textAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		builder.setTitle(title).setView(input).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Editable val = input.getText();
				textAction.onAction(val != null ? val.toString() : null);
			}
		}).setNegativeButton(R.string.cancel, null);
		if(message > 0) {
			builder.setMessage(message);
		}
		AlertDialog dialog = builder.create();
		input.requestFocus();
		return dialog;
	}
	
	/**
	 * Yes/no prompt whose message comes from a resource id. Either runnable may be null, and that
	 * button then just closes the dialog. cancelable decides whether back or an outside tap can
	 * dismiss it without either callback.
	 */
	public static Dialog getYNPrompt(Context context, int title, int message, final Runnable yes, final Runnable no, boolean cancelable) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					if(yes != null) yes.run();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					if(no != null) no.run();
					break;
				}
			}
		};
		return new AlertDialog.Builder(context).setTitle(title).
				setMessage(context.getString(message)).
				setPositiveButton(R.string.yes, listener).
				setNegativeButton(R.string.no, listener).
				setCancelable(cancelable).
				create();
	}
	
	/**
	 * String-message variant of the yes/no prompt; it returns AlertDialog so the caller gets the
	 * concrete type.
	 */
	public static AlertDialog getYNPrompt(Context context, int title, String message, final Runnable yes, final Runnable no, boolean cancelable) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					if(yes != null) yes.run();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					if(no != null) no.run();
					break;
				}
			}
		};
		return new AlertDialog.Builder(context).setTitle(title).
				setMessage(message).
				setPositiveButton(R.string.yes, listener).
				setNegativeButton(R.string.no, listener).
				setCancelable(cancelable).
				create();
	}
	
	/**
	 * Maps one of the NETWORK* ids below to its message dialog; any other id returns null.
	 */
	public static Dialog getSimpleDialog(Context a, int id) {
		Dialog dialog = null;
		switch (id) {
		case (NETWORKERROR):
			dialog = getSimpleMessageDialog(a, R.string.messageErrorConnectingTitle,
					R.string.messageErrorConnecting);
			break;
		case(NONETWORK):
			dialog = getSimpleMessageDialog(a, R.string.messageNoNetworkTitle, R.string.messageNoNetwork);
			break;
		case(NONETWORKTRYANON):
			dialog = getSimpleMessageDialog(a, R.string.messageNoNetworkAnonTitle, R.string.messageNoNetworkAnon);
			break;
		}
		return dialog;
	}

	public static final int NETWORKERROR = 1000;
	public static final int NONETWORK = 1001;
	public static final int NONETWORKTRYANON = 1002;
	
	/**
	 * The overloads that take resource ids resolve the message string here and forward to the
	 * String version, which builds the dialog.
	 */
	public static AlertDialog getSimpleMessageDialog(Context context, int title, int message) {
		return getSimpleMessageDialog(context, title, context.getString(message));
	}
	
	public static Dialog getSimpleMessageDialog(Context context, int title, int message, final DialogInterface.OnClickListener listener) {
		return getSimpleMessageDialog(context, title, context.getString(message), listener);
	}
	
	public static AlertDialog getSimpleMessageDialog(Context context, int title, String message) {
		return getSimpleMessageDialog(context, title, message, null);
	}
	
	/**
	 * The message is linkified with Linkify.ALL, so URLs, e-mail addresses and phone numbers
	 * become tappable. A title of 0 or less leaves the dialog untitled. The single OK button is
	 * placed in the negative slot and calls listener, which may be null.
	 */
	public static AlertDialog getSimpleMessageDialog(Context context, int title, String message, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if(title > 0) {
			b.setTitle(title);
		}
		SpannableString ms = new SpannableString(message);
		Linkify.addLinks(ms, Linkify.ALL);
		return b.setMessage(ms).setNegativeButton( R.string.ok, listener).create();
	}
    
	/**
	 * Parses the message resource as HTML with Html.fromHtml, for example bold or line-break tags,
	 * and gives a single Cancel button.
	 */
	public static Dialog getHTMLMessageDialog(Context context, int title, int message) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if(title > 0) {
			b.setTitle(title);
		}
		return b.setMessage(Html.fromHtml(context.getString(message))).setNegativeButton( R.string.cancel, null).create();
	}
	
	/**
	 * Single-choice list of run-screen modes for the named profile, or for the current profile
	 * when profile is null. The saved index, 0 by default, is pre-selected. A tap commits the new
	 * index to the profile, passes it to postUpdate if one is given, then dismisses.
	 */
	public static Dialog getRunScreenDialog(Context activity, String profile, final Action<Integer> postUpdate) {
		final SharedPrefs prof;
		if(profile == null) {
			prof = SharedPrefs.getCurrentProfile(activity);
		} else {
			prof = SharedPrefs.getProfile(activity, profile);
		}
		int mode = prof.getInt(R.string.ProfileRunScreenKey,0);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.RunScreenMenu);
		builder.setSingleChoiceItems(R.array.runScreenModeArray, mode, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        SharedPrefs.Editor edit = prof.edit();
				edit.putInt(R.string.ProfileRunScreenKey, item);
				edit.commit();
				if(postUpdate != null) {
					postUpdate.onAction(item);
				}
				dialog.dismiss();
		    }
		});
		return builder.create();
	}
}
