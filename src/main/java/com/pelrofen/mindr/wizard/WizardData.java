/*
 * Wizard state for one page Activity, read once from the extras of the Intent that started it. The
 * wizard id selects one row from each Wizards table, giving the page classes, per-page text and
 * titles, and the overall title. Navigation intents copy all the same extras and change only the
 * current index, so every page rebuilds the same state. The Activity must already have its Intent
 * when this is constructed.
 */
package com.pelrofen.mindr.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelrofen.mindr.R;

public final class WizardData {
	private boolean wizardMode;
	private int promptClose;
	private int current;
	private Class<?>[] pages;
	private int[] textArray;
	private int[] titleArray;
	private int title;
	private final Activity mWizardPage;
	

	public WizardData(Activity wizardPage) {
		super();
		mWizardPage = wizardPage;

			wizardMode= mWizardPage.getIntent().getBooleanExtra(Wizards.WIZ_MODE, false);
			promptClose= mWizardPage.getIntent().getIntExtra(Wizards.WIZ_PROMPTCLOSE, 0);
			current = mWizardPage.getIntent().getIntExtra(Wizards.WIZ_CURRENT, 0);
			// With no id extra this falls back to wizard 0. The id must index a row that exists in
			// every Wizards table.
			int wizard = mWizardPage.getIntent().getIntExtra(Wizards.WIZ_ID, 0);
			pages = Wizards.WizardPages[wizard];
			textArray = Wizards.WizardText[wizard];
			titleArray = Wizards.WizardTitles[wizard];
			title =  Wizards.WizardTitle[wizard];


	}
	
	
	/**
	 * The prompt shows only before the last page: with 6 pages, current 5 gives false even with a
	 * prompt set.
	 */
	public boolean isPromptClose() {
		return (promptClose > 0 && current < getLastIndex());
	}


	public int getCurrent() {
		return current;
	}
	
	public int getLastIndex() {
		return pages.length - 1;
	}
	
	public int[] getTextArray() {
		return textArray;
	}

	/**
	 * A text row shorter than the page row gives 0 for the later pages.
	 */
	public int getText() {
		if (current < textArray.length) {
			return textArray[current];
		}
		else {
			return 0;
		}
	}
	
	public int[] getTitleArray() {
		return titleArray;
	}

	
	public int getPageTitle() {
		if (current < titleArray.length) {
			return titleArray[current];
		}
		else {
			return 0;
		}
	}
	
	public Class<?>[] getPages() {
		return pages;
	}

	public int getTitleID() {
		return title;
	}

	public CharSequence getWizardTitle() {
		int titleid = getPageTitle();
		

		// The overall title is a format string filled with the 1-based page number, the page count
		// and the page title, or "" when the page has none. For example, current 0 of 6 pages
		// gives 1 and 6.
		if (title > 0) {
			return mWizardPage.getString(title, current+1, getLastIndex()+1, titleid > 0 ? mWizardPage.getString(titleid): "");
		}
		else {

			if (titleid > 0) {
				return mWizardPage.getString(titleid);
			}
			else
				return mWizardPage.getTitle();
		}

	}


	public CharSequence getWizardTitle(CharSequence title) {
		
		if (this.title > 0) {
			return mWizardPage.getString(this.title, current+1, getLastIndex()+1, title);
		}
		else {

			return title;
		}

	}

	public boolean isWizardMode() {
		return wizardMode;
	}
	

		

	public Intent getPrevIntent() {
		// A null result tells the caller there is no earlier page.
		if (current == 0) return null;
		else return getIntent(current - 1);
	}

	public Intent getNextIntent() {
		if (current+1 >= pages.length) return null;
		else return getIntent(current + 1);
	}

	private Intent getIntent(int page) {

		Intent i = new Intent(mWizardPage, pages[page]);
		// Copying every extra carries the mode, wizard id and prompt setting forward; only
		// WIZ_CURRENT is then overwritten.
		i.putExtras(mWizardPage.getIntent().getExtras());
		i.putExtra(Wizards.WIZ_CURRENT, page);
		return i;
	}


	public Dialog getPromptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mWizardPage);
		// promptClose doubles as the string resource id for the message.
		builder.setMessage(promptClose)
		.setTitle(R.string.wizardPromptCloseTitle)
		.setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) { 
						// "Yes" closes only this page Activity; "No" just dismisses the dialog.
						mWizardPage.finish();
					}
				});
		return builder.create();
	}

}
