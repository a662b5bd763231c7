/*
 * Plays a warning sound. It uses the ringtone chosen in settings, or the system default ringtone
 * when none is chosen. Only when no ringtone is obtained does it fall back to a bundled clip
 * looping on the music stream. For the clip, play() saves the music volume before the first start
 * and then sets it, and stop() releases the player and puts that volume back. The current profile
 * supplies the target volume and a mute flag, both read once in the constructor.
 */
package com.pelrofen.mindr.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

public class RingManager
{
	private Context mContext;
	private Ringtone mRingtone;
	private boolean mIsPlaying;
	private MediaPlayer mp;
	private int mVolume;
	/**
	 * -1 means no volume is saved; play() saves the music volume only while this is negative.
	 */
	private int mStartRingtoneVol = -1;
	/**
	 * When set, the clip never lowers the volume: play() uses the larger of the profile volume and
	 * the saved volume.
	 */
	private boolean mMinVolume;

	private AudioManager am;
	private boolean mMute = false;

	public RingManager(Context ctx)
	{
		this(ctx, false);
	}

	public RingManager(Context ctx, boolean minVolume)
	{
		mContext = ctx.getApplicationContext();
		String ringtone = SharedPrefs.getDefaultSharedPreferences(ctx).getString(R.string.PrefWarningRingtoneKey, null);
		Uri ringtoneUri = null;
		if (Utils.isEmpty(ringtone))
		{
			if (Settings.System.DEFAULT_RINGTONE_URI != null)
			{
				ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
			}
		}
		else
		{
			ringtoneUri = Uri.parse(ringtone);
		}
		if (ringtoneUri != null)
			mRingtone = RingtoneManager.getRingtone(mContext, ringtoneUri);

		am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		SharedPrefs prof = SharedPrefs.getCurrentProfile(ctx);
		// The profile's minimum volume falls back to the maximum of STREAM_MUSIC, where it is applied.
		mVolume = prof.getInt(R.string.ProfileWarningMinVolumeKey, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mMute = prof.getBoolean(R.string.ProfileWarningMuteKey, false);

		mMinVolume = minVolume;
	}

	public void play()
	{
		// Muted: nothing plays and mIsPlaying keeps its previous value.
		if (mMute)
			return;

		if (mRingtone == null)
		{
			if (mStartRingtoneVol < 0)
				mStartRingtoneVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// An existing player is reused, so a repeated play() only reapplies looping, volume
			// and start.
			if (mp == null)
				mp = MediaPlayer.create(mContext, R.raw.select8bit);

			mp.setLooping(true);
			// Example: profile volume 5 and saved volume 9 give 9 with minVolume on, and 5
			// otherwise.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, mMinVolume ? Math.max(mVolume, mStartRingtoneVol) : mVolume, 0);
			mp.start();
		}
		else
		{
			mRingtone.play();
		}

		mIsPlaying = true;
	}

	public void stop()
	{
		if (mRingtone == null)
		{
			if (mp != null)
			{
				mp.release();
				// Puts back the music volume saved in play(), and the next play saves it afresh.
				if (mStartRingtoneVol >= 0)
					am.setStreamVolume(AudioManager.STREAM_MUSIC, mStartRingtoneVol, 0);
				mStartRingtoneVol = -1;
				mp = null;
			}
		}
		else
		{
			mRingtone.stop();
			if (mStartRingtoneVol >= 0)
				am.setStreamVolume(AudioManager.STREAM_RING, mStartRingtoneVol, 0);
			mStartRingtoneVol = -1;
		}

		mIsPlaying = false;
	}

	/**
	 * Calls play() again only while the bundled clip plays, as only that path sets the volume.
	 */
	public void setVolume(int volume)
	{
		mVolume = volume;
		if (mIsPlaying && mRingtone == null)
			play();
	}

	public boolean isPlaying()
	{
		// A ringtone reports its own state; for the clip, the flag set by play() and cleared by
		// stop() is returned.
		if (mRingtone != null)
			return mRingtone.isPlaying();
		else
			return mIsPlaying;
	}
}
