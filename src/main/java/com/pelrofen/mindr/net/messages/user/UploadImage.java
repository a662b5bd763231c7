/*
 * POSTs an image file to "upim" under form parameter "ff". A null Uri, or a path whose file does
 * not exist, marks the message not valid instead of attaching anything.
 */
package com.pelrofen.mindr.net.messages.user;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UploadImage extends UserMessage {
    private static final long serialVersionUID = -7570191827125432125L;
    private final static String FIELD_FILE = "ff";

    public UploadImage(Context context, Uri imagePath) {
        super(context, Method.POST, "upim");
        if (imagePath == null) {
            setNotValid();
        } else {
            if (new File(imagePath.getPath()).exists()) {
                addFormFile(FIELD_FILE, imagePath.toString());
            } else {
                setNotValid();
            }
        }
    }
}
