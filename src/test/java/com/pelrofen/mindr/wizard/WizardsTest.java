package com.pelrofen.mindr.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.pelrofen.mindr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WizardsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void eachWizardWalksItsPagesWithNextAndPrev() {
		Application app = RuntimeEnvironment.getApplication();
		for (int wizard = Wizards.InitialWizard; wizard <= Wizards.DiscreetHelp; wizard++) {
			Intent page = Wizards.getWizardIntent(app, wizard, R.string.wizardPromptCloseShort);
			int last = Wizards.WizardPages[wizard].length - 1;
			for (int current = 0; current <= last; current++) {
				Class<? extends Activity> screen = (Class<? extends Activity>) Wizards.WizardPages[wizard][current];
				assertEquals(screen.getName(), page.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(screen, page).setup().get();
				assertTrue(((TextView) activity.findViewById(R.id.text)).getText().length() > 0);
				// A settings step is titled with its own screen's title.
				if (activity instanceof PreferenceActivity) {
					CharSequence own = ((PreferenceActivity) activity).getPreferenceScreen().getTitle();
					assertNotNull(own);
					assertEquals(app.getString(Wizards.WizardTitle[wizard], current + 1, last + 1, own), activity.getTitle().toString());
				}
				shadowOf(activity).clearNextStartedActivities();

				if (current > 0) {
					activity.findViewById(R.id.prev).performClick();
					assertEquals(current - 1, shadowOf(activity).getNextStartedActivity().getIntExtra(Wizards.WIZ_CURRENT, -1));
				}
				activity.findViewById(R.id.next).performClick();
				page = shadowOf(activity).getNextStartedActivity();
				if (current < last) {
					assertEquals(current + 1, page.getIntExtra(Wizards.WIZ_CURRENT, -1));
				} else {
					assertNull(page);
					assertTrue(activity.isFinishing());
				}
			}
		}
	}

	@Test
	public void aPagePastItsTitleRowHasTheDefaultTitle() {
		Application app = RuntimeEnvironment.getApplication();
		int[] titles = Wizards.WizardTitles[Wizards.Help];
		Wizards.WizardTitles[Wizards.Help] = new int[0];
		try {
			Intent page = Wizards.getWizardIntent(app, Wizards.Help, 0).putExtra(Wizards.WIZ_CURRENT, 1);
			Activity activity = Robolectric.buildActivity(WizardTextAssetActivity.class, page).setup().get();
			assertEquals(app.getString(Wizards.WizardTitle[Wizards.Help], 2, 5, ""), activity.getTitle().toString());
		} finally {
			Wizards.WizardTitles[Wizards.Help] = titles;
		}
	}
}
