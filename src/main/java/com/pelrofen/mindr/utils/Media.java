package com.pelrofen.mindr.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File helpers that place media, log and data files under a "mindr" folder on external storage,
 * one subfolder per FILE_TYPE_* value.
 */
public final class Media
{
	public static final int FILE_TYPE_IMAGE = 1;
	public static final int FILE_TYPE_VIDEO = 2;
	public static final int FILE_TYPE_AUDIO = 3;
	public static final int FILE_TYPE_LOG = 4;
	public static final int FILE_TYPE_DATA = 5;

	private static final String FILE_IMAGE_DIR = File.separator + "image";
	private static final String FILE_VIDEO_DIR = File.separator + "video";
	private static final String FILE_AUDIO_DIR = File.separator + "audio";
	private static final String FILE_LOG_DIR = File.separator + "logs";
	private static final String FILE_DATA_DIR = File.separator + "data";

	public static Uri getOutputFileUri(Context ctx, String fileName, int fileType)
	{
		File file = getOutputFile(ctx, fileName, fileType);
		if (file == null)
			return null;

		return Uri.fromFile(file);
	}

	/**
	 * Only makes sure the type's folder exists; shows a toast and returns false when it can't be
	 * created, and returns false silently for an unknown type.
	 */
	public static boolean checkOutputDir(Context ctx, int fileType)
	{
		// if this method is used, we do not need a file name
		String fileDir = getFileDir(fileType);
		if (fileDir == null)
			return false;

		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + fileDir);
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
		{
			// probably an SD Card issue.
			Toast.makeText(ctx, R.string.RequireSDCard, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Builds the File but does not create it on disk; only the parent folder is made. A null name
	 * becomes a timestamp, so for example an image at 14:03:05 on a given day gets
	 * IMG_yyyyMMdd_140305.jpg.
	 */
	public static File getOutputFile(Context ctx, String fileName, int fileType)
	{
		File mediaFile;

		String fileDir = getFileDir(fileType);
		if (fileDir == null)
			return null;

		try
		{
			// This location works best if you want the created images to be shared
			// between applications and persist after your app has been uninstalled.
			File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + fileDir);
			if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
			{
				ErrorLog.debug(ctx, "getOutputMediaFile", "failed to create directory-" + mediaStorageDir.toString());
				return null;
			}

			// If no name is provided, then create one based on the date and time
			if (fileName == null)
			{
				// Create a media file name
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				fileName = timeStamp;
			}
			String path = mediaStorageDir.getPath();
			// Each type gets its own prefix and extension; data files take no prefix, so the name
			// passed in must already be unique among .dat files.
			if (fileType == FILE_TYPE_IMAGE)
			{
				mediaFile = new File(path, "IMG_" + fileName + ".jpg");
			}
			else if (fileType == FILE_TYPE_VIDEO)
			{
				mediaFile = new File(path, "VID_" + fileName + ".mp4");
			}
			else if (fileType == FILE_TYPE_AUDIO)
			{
				mediaFile = new File(path, "AUD_" + fileName + ".3gp");
			}
			else if (fileType == FILE_TYPE_LOG)
			{
				mediaFile = new File(path, "LOG_" + fileName + ".log");
			}
			else if (fileType == FILE_TYPE_DATA)
			{
				mediaFile = new File(path, fileName + ".dat");
			}
			else
			{
				// Unreachable for any type getFileDir accepts, but it keeps mediaFile definitely
				// assigned.
				return null;
			}
		}
		catch (Exception e)
		{
			ErrorLog.logError(ctx, "Utils.MediaFile", "Could not create File. " + fileDir + File.separator + fileName, e);
			return null;
		}

		return mediaFile;
	}

	/**
	 * The single mapping from type to relative folder; null here makes every public method bail
	 * out early.
	 */
	private static String getFileDir(int fileType)
	{
		if (fileType == FILE_TYPE_IMAGE)
			return "mindr" + FILE_IMAGE_DIR;
		else if (fileType == FILE_TYPE_VIDEO)
			return "mindr" + FILE_VIDEO_DIR;
		else if (fileType == FILE_TYPE_AUDIO)
			return "mindr" + FILE_AUDIO_DIR;
		else if (fileType == FILE_TYPE_LOG)
			return "mindr" + FILE_LOG_DIR;
		else if (fileType == FILE_TYPE_DATA)
			return "mindr" + FILE_DATA_DIR;
		else
			return null;
	}

	public static String getRealPathFromURI(Context ctx, String strUri)
	{
		if (Utils.isEmpty(strUri))
			return null;
		Uri contentUri = Uri.parse(strUri);
		return getRealPathFromURI(ctx, contentUri);
	}

	public static String getRealPathFromURI(Context ctx, Uri contentUri)
	{
		if (contentUri == null)
			return null;

		// just some safety built in
		if (contentUri.getScheme().startsWith("file"))
			return contentUri.getPath();

		String[] proj = { MediaStore.Images.Media.DATA };
		// take content provided, make it actually give up the data we want
		Cursor cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor == null)
			return null;
		// Throws if the provider has no DATA column.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// this is the value we actually wanted from the query; an empty result gives null
		String realPathFromURI = cursor.moveToFirst() ? cursor.getString(column_index) : null;
		cursor.close();
		return realPathFromURI;
	}

	/**
	 * The "TripImageStyle" preference picks decoding the file directly (true, the default) or
	 * letting the ImageView load the Uri (false).
	 */
	public static void setImageBitmap(ImageView imageTrip, Uri imageuri)
	{
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(imageTrip.getContext());
		boolean useCode = prefs.getBoolean("TripImageStyle", true);
		if (useCode)
		{
			try
			{
				imageTrip.setImageBitmap(BitmapFactory.decodeFile(imageuri.getPath()));
				return;
			}
			catch (Exception ex)
			{
				DebugLog.e("Utils.setImageBitmap", "setImageBitmap fail", ex);
				// The fallback is saved, so later calls go straight to it.
				prefs.edit().putBoolean("TripImageStyle", false).commit();
			}
		}

		try
		{
			imageTrip.setImageURI(imageuri);
		}
		catch (Exception ex)
		{
			DebugLog.e("Utils.setImageBitmap", "setImageURI fail", ex);
			Toast.makeText(imageTrip.getContext(), R.string.TripInfoPicFileLoadError, Toast.LENGTH_SHORT).show();
			// Decoding in code is tried again next time.
			prefs.edit().putBoolean("TripImageStyle", true).commit();
		}
	}

	/**
	 * The source must be a file path Uri; decodeFile returns null for unreadable files, and the
	 * overload then catches the resulting exception and returns false.
	 */
	public static boolean createThumbnail(Uri imageuri, Uri thumb, int thumbSize)
	{
		return createThumbnail(BitmapFactory.decodeFile(imageuri.getPath()), thumb, thumbSize);
	}

	/**
	 * Scales the longer side down to thumbSize and keeps the aspect ratio; images that already fit
	 * are written unchanged. Returns false on any failure.
	 */
	public static boolean createThumbnail(Bitmap imageBitmap, Uri thumb, int thumbSize)
	{
		try
		{
			// resize the bitmap maintaining aspect ratio
			int width = imageBitmap.getWidth();
			int height = imageBitmap.getHeight();

			float s0 = width;
			float s1 = height;
			float s = thumbSize;
			if (s0 <= s && s1 <= s)
			{
				// nothing to do but write the file
				writeBitmap(imageBitmap, thumb);
			}
			else
			{
				// this will be width or height based on which is larger
				if (s0 > s1)
				{
					// Width is the longer side here; for example 4000x3000 at 200 gives 200x150.
					s1 = s / s0 * s1;
					s0 = s;
				}
				else
				{
					// Height is the longer side or they are equal; for example 3000x4000 at 200
					// gives 150x200.
					s0 = s0 * (s / s1);
					s1 = s;
				}

				// The int casts truncate, so a very thin image can end up with a 0 side and
				// createScaledBitmap throws, which gives false.
				Bitmap scaled = Bitmap.createScaledBitmap(imageBitmap, (int) s0, (int) s1, false);
				writeBitmap(scaled, thumb);
			}
			return true;
		}
		catch (Exception ex)
		{
			DebugLog.e("Utils.createThumbnail", "Could not create bitmap thumbnail", ex);
			return false;
		}
	}

	/**
	 * Writes the bitmap to a file as a Jpeg
	 * 
	 * @param bitmap
	 *            the bitmap to save
	 * @param imageFile
	 *            the file to write to
	 * @throws IOException
	 *             if there is a problem writing the file
	 */
	public static void writeBitmap(Bitmap bitmap, Uri imageFile) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(imageFile.getPath());
		try
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Tries the contact's photo stream first, then reads the raw PHOTO blob from the Data row with
	 * id rawphotoid. Returns null if both fail.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id, long rawphotoid)
	{
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream is = null;
		is = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
		if (is != null)
		{
			Bitmap photo = BitmapFactory.decodeStream(is);
			try
			{
				is.close();
			}
			catch (IOException ex)
			{
			}
			return photo;
		}
		else
		{
			ErrorLog.debug("PHOTO", "first try failed to load photo");
			byte[] photoBytes = null;
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, rawphotoid);

			// This assumes query returns a cursor; c is used with no null check.
			Cursor c = cr.query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null,
					null);
			try
			{
				if (c.moveToFirst())
					photoBytes = c.getBlob(0);
			}
			catch (Exception ex)
			{
				ErrorLog.logError("loadContactPhoto", "Error reading photo bytes", ex);
			}
			finally
			{
				c.close();
			}

			if (photoBytes != null)
				return BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

			ErrorLog.debug("PHOTO", "second try failed to load photo");
			return null;
		}
	}
}
