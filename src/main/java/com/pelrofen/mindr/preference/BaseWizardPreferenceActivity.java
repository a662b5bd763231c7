/*
 * Base for preference screens that can also run as one step of a wizard, driven by the WizardData
 * built in onCreate. In wizard mode it switches to a layout with HTML help text read from assets,
 * and numbers the title by step. Back, prev, next and skip are routed through WizardData's intents
 * and prompt dialog. Subclasses supply the preference XML and the help file name.
 */
package com.pelrofen.mindr.preference;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.wizard.WizardData;
import com.pelrofen.mindr.wizard.Wizards;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseWizardPreferenceActivity extends BasePreferenceActivity {
    protected WizardData data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = new WizardData(this);

        // getPreferenceID runs after data is set, so subclasses can choose the layout by wizard
        // mode.
        addPreferencesFromResource(getPreferenceID());

        if (data.isWizardMode()) {
            setContentView(R.layout.wizard_preference);

            TextView view = (TextView) findViewById(R.id.text);
            view.setText(Html.fromHtml(getWizardText()));
            view.setMovementMethod(ScrollingMovementMethod.getInstance());

            if (data.getCurrent() == data.getLastIndex()) {
                Button next = (Button) findViewById(R.id.next);
                next.setText(R.string.finish);
            }
            if (data.getCurrent() == 0) {
                View prev = findViewById(R.id.prev);
                prev.setEnabled(false);
            }
        }

        disableScrollbarFading();
    }

    @Override
    public void setTitle(CharSequence title) {
        // data is null until onCreate creates it, so earlier titles pass through unchanged.
        // Example: step index 1 with last index 3 formats the title resource with 2, 4 and the
        // title.
        if ((data != null) && data.isWizardMode() && data.getTitleID() > 0) {
            CharSequence newTitle = getString(data.getTitleID(), data.getCurrent() + 1, data.getLastIndex() + 1, title);
            super.setTitle(newTitle);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void onBackPressed() {
        if (!data.isWizardMode()) {
            super.onBackPressed();
        } else {
            // In wizard mode, Back acts as Prev: it goes to the previous step or falls back to
            // skip handling.
            prevPressed(null);
        }
    }

    public void skipPressed(View view) {
        // When WizardData asks for a prompt, the dialog decides what happens; otherwise the screen
        // simply closes.
        if (data.isPromptClose()) {
            showDialog(Wizards.DIALOG_PROMPT);
        } else {
            finish();
        }
    }

    public void prevPressed(View view) {
        Intent intent = data.getPrevIntent();
        if (intent != null) {
            startActivity(intent);
            finish();
        } else {
            skipPressed(view);
        }
    }

    public void nextPressed(View view) {
        Intent intent = data.getNextIntent();
        // finish runs with or without a next intent, so a null intent just closes this screen.
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == Wizards.DIALOG_PROMPT) {
            return data.getPromptDialog();
        }
        return super.onCreateDialog(id);
    }

    protected String getWizardText() {
        String text;
        try {
            // The help file name is formatted into the assetLocale resource to build the localized
            // asset path.
            InputStream in = getAssets().open(getString(R.string.assetLocale, getHelpFilename()));

            // How long?
            int len = in.available();

            // Allocate a buffer
            byte[] b = new byte[len];

            // Read the file into a byte array
            in.read(b);

            // Close the asset input stream
            in.close();

            // Convert the bytes into a char string
            text = new String(b);
        } catch (IOException ioex) {
            // Any failure to open or read the asset is rethrown unchecked, so onCreate fails in
            // wizard mode.
            throw new RuntimeException(ioex);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return text;
    }

    abstract protected String getHelpFilename();

    abstract protected int getPreferenceID();
}
