/*
 * Preference row that shows a thumbnail and, when tapped, opens ImageSelectActivity through an
 * intent built from its XML attributes. The thumbnail path is read from a separate preference
 * named by thumbKey. A click registers this object as a change listener. The next change to the
 * thumbnail key redraws the image and unregisters the listener, and a change to any key other than
 * the thumbnail key or this preference's own key also unregisters it.
 */
package com.pelrofen.mindr.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Media;
import com.pelrofen.mindr.utils.Utils;

public class ImagePreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {
	/** The view showing the thumbnail. */
	private ImageView mImageView;
	private String mThumbKey;
	private boolean mRegistered;

	public ImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.pref_image);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.imagepref);
	 
		// Unset string attributes come back null. Size and save id default to 0 and are added to
		// the intent only when positive.
		mThumbKey = a.getString(R.styleable.imagepref_thumbKey);	// source to update thumbnail
		String thumbName = a.getString(R.styleable.imagepref_thumbName);		// thumbnail name
		String imageName = a.getString(R.styleable.imagepref_imageName);		// image name
		int thumbSize = a.getInt(R.styleable.imagepref_thumbSize, 0);
		int saveID = a.getInt(R.styleable.imagepref_saveID, 0);

		a.recycle();

		// The framework starts this intent after onClick on every tap.
		Intent i = new Intent(getContext(), ImageSelectActivity.class);
		addExtra(i, "com.pelrofen.mindr.ImageName", imageName);
		addExtra(i, "com.pelrofen.mindr.ThumbName", thumbName);
		addExtra(i, "com.pelrofen.mindr.ImagePref", getKey());
		addExtra(i, "com.pelrofen.mindr.ThumbPref", mThumbKey);
		if (thumbSize > 0)
			i.putExtra("com.pelrofen.mindr.ThumbSize", thumbSize);
		if (saveID > 0)
			i.putExtra("com.pelrofen.mindr.SaveID", saveID);
		setIntent(i);
		
	}

	/**
	 * Null or empty values are left out, so the receiver sees no extra instead of an empty one.
	 */
	private void addExtra(Intent i, String key, String value) {
		if (!Utils.isEmpty(value))
			i.putExtra(key, value);
	}

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        // Without a thumbnail key no image view is looked up, and updateImage does nothing.
        if (mThumbKey != null) {
            mImageView = (ImageView) view.findViewById(R.id.image);
            updateImage();
        }
    }
    
    private void updateImage() {
    	if (mImageView != null) {
    		// The stored text is parsed as a URI; if it is missing, the image is cleared.
    		String path = getSharedPreferences().getString(mThumbKey, null);
    		if (path != null)
    			Media.setImageBitmap(mImageView, Uri.parse(path));
    		else
    			mImageView.setImageBitmap(null);
    	}
    }
    
    @Override
    protected void onClick() {
    	
        //register for changes to picture pref
        if (mThumbKey != null && !mRegistered) {
			getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
       		mRegistered = true;			
        }
    	
    	super.onClick();
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

		// A change to this preference's own key leaves the listener registered, so it keeps
		// waiting for the thumbnail key.
		if (key.equals(mThumbKey)) {
			updateImage();
			cleanupListeners();	//all done
		}
		else if (mRegistered && !key.equals(getKey())) {
			//wrong key, dump everything
			cleanupListeners();
		}
	}

	/**
	 * Unregisters the preference change listener
	 */
	public void cleanupListeners() {
		
		// Repeated calls do nothing after the first unregistration.
		if (mRegistered)
		{
			//unregister for changes
			SharedPreferences sp = getSharedPreferences();
			if (sp != null)
				sp.unregisterOnSharedPreferenceChangeListener(this);
			
			mRegistered = false;
		}
	}	
}
