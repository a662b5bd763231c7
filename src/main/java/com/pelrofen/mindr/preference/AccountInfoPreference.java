/*
 * Shows the account entry in a preference list: a thumbnail widget loaded from the stored
 * thumbnail Uri, and a two-line summary of the login email and user name. Tapping the entry opens
 * AccountInfoPreferencesActivity through the Intent set in the constructor. onBindView captures
 * the ImageView and refreshes both parts. updateSummary lets callers refresh them again after
 * preferences change.
 */
package com.pelrofen.mindr.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Media;
import com.pelrofen.mindr.utils.Utils;

public class AccountInfoPreference extends Preference {
    /**
     * Null until onBindView runs, so updateImage does nothing before the view is bound.
     */
    private ImageView mImageView;
    private String mThumbKey;
    private String mNameKey;
    private String mNotSet;

    public AccountInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.pref_image);

        mThumbKey = context.getString(R.string.PrefAccountImageThumbKey);
        mNameKey = context.getString(R.string.PreferenceUserNameKey);
        mNotSet = context.getString(R.string.valueNameNotSet);
        setIntent(new Intent(getContext(), AccountInfoPreferencesActivity.class));
    }

    @Override
    protected void onBindView(View view) {
        if (mThumbKey != null) {
            mImageView = (ImageView) view.findViewById(R.id.image);
            updateImage();
        }
        updateSummaryText();
        super.onBindView(view);
    }

    private void updateImage() {
        if (mImageView != null) {
            SharedPreferences prefs = getSharedPreferences();
            String encodedUri = prefs.getString(mThumbKey, null);
            if (encodedUri != null) {
                Uri imageUri = Uri.parse(encodedUri);
                Media.setImageBitmap(mImageView, imageUri);
            } else {
                // Clears any thumbnail left from an earlier bind when no Uri is stored.
                mImageView.setImageBitmap(null);
            }
        }
    }

    public void updateSummary() {
        updateImage();
        updateSummaryText();
    }

    private void updateSummaryText() {
        SharedPreferences prefs = getSharedPreferences();
        String name = prefs.getString(mNameKey, null);
        String email = prefs.getString("Login", "");
        StringBuilder sb = new StringBuilder();
        String accountName = getContext().getString(R.string.valueNoLogin);
        String loginToken = prefs.getString("LoginToken", "");
        // Example: Login "a@b" with an empty LoginToken shows the no-login text on the first line,
        // then the name or the not-set text on the second line.
        if (!Utils.isEmpty(loginToken)) {
            accountName = email;
        }
        sb.append(accountName);
        sb.append("\n");
        sb.append(Utils.isEmpty(name) ? mNotSet : name);
        setSummary(sb.toString());
    }
}
