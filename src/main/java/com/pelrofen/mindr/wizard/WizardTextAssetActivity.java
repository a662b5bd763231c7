package com.pelrofen.mindr.wizard;

import android.text.Html;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Dialogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A wizard text page whose text is the asset numbered by Wizards.WizardText for the page, found
 * through R.string.assetLocale. A page title that is an asset number rather than a string id is
 * that asset's first heading.
 */
public class WizardTextAssetActivity extends WizardTextActivity {

	private static final Pattern HEADING = Pattern.compile("<h1>(.*?)</h1>", Pattern.DOTALL);

	@Override
	protected String getWizardText() {
		return readPage(data.getText());
	}

	@Override
	protected CharSequence getWizardTitle() {
		int title = data.getPageTitle();
		if (isAssetNumber(title)) {
			Matcher m = HEADING.matcher(readPage(title));
			return data.getWizardTitle(m.find() ? Html.fromHtml(m.group(1)).toString() : "");
		}
		return super.getWizardTitle();
	}

	/**
	 * Resource ids carry a package number in their top byte; asset numbers are small.
	 */
	private static boolean isAssetNumber(int id) {
		return id > 0 && (id >>> 24) == 0;
	}

	private String readPage(int number) {
		return Dialogs.fileContents(this, getString(R.string.assetLocale, "wizard/" + number + ".html")).toString();
	}
}
