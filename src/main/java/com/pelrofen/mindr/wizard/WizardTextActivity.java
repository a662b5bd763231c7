/*
 * Shows one wizard page as HTML text with previous, next and skip buttons. It builds its
 * WizardData from its own Intent. Each move starts the neighbouring page's Activity and finishes
 * this one, so one page sits on the back stack at a time. Subclasses can override the text and
 * title getters to change where the page content comes from.
 */
package com.pelrofen.mindr.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.DebugLog;

import java.lang.reflect.Field;

public class WizardTextActivity extends Activity {
	
	 protected WizardData data;
	 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState); 
        
        setContentView(R.layout.wizard_text);
        
        data = new WizardData(this);
        
        // A wizard with only one page needs no navigation bar.
        if (data.getLastIndex() == 0) {
        	findViewById(R.id.buttonBar).setVisibility(View.GONE);
        }
        
        TextView body = (TextView)findViewById(R.id.text);

        // ImageGetter resolves img tags in the HTML to drawables.
        body.setText(Html.fromHtml(getWizardText(), new ImageGetter(),null));
        
        if (data.getCurrent() == data.getLastIndex()) {
        	((Button)findViewById(R.id.next)).setText(R.string.finish);
        }
        
        if (data.getCurrent() == 0) {
        	findViewById(R.id.prev).setEnabled(false);
        }
        

        setTitle(getWizardTitle());
	}
	

	
	@Override
	public void onBackPressed() {
		// Back steps to the previous page. On the first page it acts like skip.
		prevPressed(null);
	}
	
	/**
	 * The public methods that take a View can be used as button click handlers.
	 */
	public void skipPressed(View view) {

		if (data.isPromptClose()) {
			// showDialog leads to onCreateDialog below, which builds the close prompt.
			showDialog(Wizards.DIALOG_PROMPT);
		}
		else
		{
			finish();
		}

	}

	public void prevPressed(View view) {

		Intent i = data.getPrevIntent();
		if (i!= null) {
		     startActivity(i);  
		     finish();
		}
		else
		{
			skipPressed(view);
		}

	}


	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == Wizards.DIALOG_PROMPT) {
			return data.getPromptDialog();

		}
		                   
		return super.onCreateDialog(id);
	}
	
	public void nextPressed(View view) {

		Intent i = data.getNextIntent();
		if (i!= null) {
		     startActivity(i);  
		}
		 // Finishing even when there is no next page lets the last page's Finish button close the
		 // wizard.
		 finish();

	}
	
	protected String getWizardText() {
		return this.getString(data.getText());
	}
	
	protected CharSequence getWizardTitle() {
		return data.getWizardTitle();
	}


	private class ImageGetter implements Html.ImageGetter {
	    /**
	     * For example, "logo;32;48" is drawn at 32 by 48. An unknown name fails the reflective
	     * lookup in R.drawable, is logged, and gives null.
	     */
	    public Drawable getDrawable(String source) {
	    	


	        // source is "name" or "name;width;height"
	        String[] parts = source.split(";");
	        
	        int id;
	        try {
	             Field field = R.drawable.class.getField(parts[0]);
	             if (field != null) {
	            	 id = field.getInt(null);
	             }
	             else
	            	 return null;
	                
	        } catch (Exception e) {
	        	DebugLog.e("ImageGetter","Failure to get drawable id.", e);
	        	return null;
	        }

	        
	        
	        Drawable d = getResources().getDrawable(id);
	        
	        // Any other number of parts falls back to the drawable's own size, so a width with no
	        // height is ignored.
	        if (parts.length == 3) {
	        	d.setBounds(0,0,Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
		     }
	        else
	        {
	        	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	        }
	        return d;
	     }
	 }


}
