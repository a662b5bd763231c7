/*
 * Shows text loaded from a named file, with an optional title, and returns RESULT_OK or
 * RESULT_CANCELED to the caller when a button is clicked.
 */
package com.pelrofen.mindr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrofen.mindr.utils.Dialogs;

public class EULAActivity extends Activity {
  public static String FILE = "com.pelrofen.mindr.EULA.File";
  public static String TITLE = "com.pelrofen.mindr.EULA.Title";
  public static String CONFIRM = "com.pelrofen.mindr.EULA.Confirm";
  
  @Override
  protected void onCreate( Bundle bund) {
    super.onCreate( bund);
    
    setContentView( R.layout.eula);
    // TITLE carries a string resource id; a non-int value makes getIntExtra return the default
    // title.
    if (getIntent().hasExtra( TITLE))
      setTitle( getIntent().getIntExtra( TITLE, R.string.EULATitle));
    
    if (getIntent().hasExtra( FILE))
      ((TextView) findViewById( R.id.text)).setText(Dialogs.fileContents( this, getIntent().getStringExtra( FILE)));
    
    // Only the presence of CONFIRM counts, not its value; without it the cancel button is hidden,
    // leaving OK.
    if (getIntent().hasExtra( CONFIRM))
      ((Button) findViewById( R.id.okButton)).setText( R.string.EULAAccept);
    else
      findViewById( R.id.cancelButton).setVisibility( View.GONE);
  }

  public void okClicked( View v) {
    setResult( RESULT_OK);
    finish();
  }

  public void cancelClicked( View v) {
    setResult(RESULT_CANCELED);
    finish();
  }
}
