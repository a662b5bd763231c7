/*
 * Static definition of each wizard as one row, at the same index, in several parallel tables: page
 * Activity classes, page text, page titles and an overall title. getWizardIntent starts a wizard
 * on its first page, and WizardData reads the rows back from the id passed in the extras. Adding a
 * wizard means adding a row at the same index in every table.
 */
package com.pelrofen.mindr.wizard;

import android.content.Context;
import android.content.Intent;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.AccountInfoPreferencesActivity;
import com.pelrofen.mindr.preference.EmailPreferencesActivity;
import com.pelrofen.mindr.preference.EmergencyPreferencesActivity;
import com.pelrofen.mindr.preference.PasswordPreferencesActivity;
import com.pelrofen.mindr.preference.WarningCallPreferencesActivity;

public final class Wizards {
	
	public final static String WIZ_MODE = "com.pelrofen.mindr.WIZMODE";
	public final static String WIZ_PROMPTCLOSE = "com.pelrofen.mindr.WIZPROMPTCLOSE";
	public final static String WIZ_CURRENT = "com.pelrofen.mindr.WIZCURRENT";
	public final static String WIZ_ID = "com.pelrofen.mindr.WIZID";
	
	
	
	/**
	 * Dialog id that WizardTextActivity passes to showDialog for the close prompt.
	 */
	public final static int DIALOG_PROMPT = 200;

	/**
	 * Wizard ids are the row indexes into the tables below.
	 */
	public final static int InitialWizard = 0;
	public final static int Help = 1;
	public final static int SetupWizard = 2;
	public final static int DiscreetHelp = 3;
	
	/**
	 * WIZ_CURRENT is not set, so WizardData reads 0 and the wizard starts at its first page.
	 * promptclose is a message string id, or 0 for no prompt.
	 */
	public static Intent getWizardIntent(Context context, int wizard, int promptclose) {
		Intent i;
		i = new Intent(context, Wizards.WizardPages[wizard][0]);

		i.putExtra(Wizards.WIZ_MODE, true);
		i.putExtra(Wizards.WIZ_ID, wizard);
		i.putExtra(Wizards.WIZ_PROMPTCLOSE, promptclose);
		
		return i;
	}

	
	/**
	 * WizardData uses each entry as a format string with the page number, the page count and the
	 * page title.
	 */
	public static int[] WizardTitle = {
	 R.string.setupWizardTitle
	,R.string.helpWizardTitle
	,R.string.setupWizardTitle
	,R.string.whatisdiscreetTitle
	};
	
	/**
	 * The length of a row sets the wizard's page count. DiscreetHelp has one page, so its button
	 * bar is hidden.
	 */
	public static Class<?>[][] WizardPages = {
		{	 WizardTextAssetActivity.class
			,AccountInfoPreferencesActivity.class
			,EmergencyPreferencesActivity.class
			,WizardTextAssetActivity.class
			,WizardTextAssetActivity.class
			,WizardTextAssetActivity.class
		},
		{	 WizardTextAssetActivity.class
			,WizardTextAssetActivity.class
			,WizardTextAssetActivity.class
			,WizardTextAssetActivity.class
			,WizardTextAssetActivity.class
		},
		{	 AccountInfoPreferencesActivity.class
			,PasswordPreferencesActivity.class
			,EmergencyPreferencesActivity.class
			,WarningCallPreferencesActivity.class
			,EmailPreferencesActivity.class
		},
		{	 WizardTextAssetActivity.class
		}
	};

	/**
	 * A 0 means the page has no title of its own, as does a page past the end of a shorter title
	 * row.
	 */
	public static int[][] WizardTitles = {
		{  R.string.wizardIntroTitle
		   ,0
		   ,0
		   ,0
		   ,0
		   ,0
	  },{	
		  0 
		  ,0
		  ,0
		  ,0
		  ,0
	  },{	
		  0 
		  ,0
		  ,0
		  ,0
		  ,0
	  },{	
		   6
	  }
	};
	
	/**
	 * Read by index through WizardData.getText. A row may be shorter than its page row; missing
	 * entries count as 0.
	 */
	public static int[][] WizardText = {{
	   0
	  ,0
	  ,0
	  ,6
	  ,2
	  ,5
	},{	
		1
	  ,2
	  ,3
	  ,4
	  ,5
	},{	
		0
	  ,0
	  ,0
	  ,0
	  ,0
	},{	
		6
	}
	};



}
