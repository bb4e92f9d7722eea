/*
 * Loads audio bytes into a single Clip and loops it continuously, with volume, balance and mute
 * applied under one lock. Stopping through setPlaying first mutes the loop and keeps it running
 * for KEEP_PLAYING_SILENTLY_SECONDS, then stops it from a delayed task unless a new play request
 * cancels that task. StopImmediately skips that delay. Listeners registered with addListener run
 * whenever the clip reports a STOP event.
 */
package com.bellavio.helpers.audio.wav;

import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.datasource.IDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class SmallLoop implements IDisposable
{
	/**
	 * Set to null by dispose, and every method that touches it checks for null first.
	 */
	private Clip clip;
	private List<Runnable> closeListeners = new ArrayList<>();
	private final Object lock = new Object();
	private float _balance;
	private float _volume;
	private boolean _muted;
	/**
	 * Mute state last written to the clip's MUTE control, so the control is written only when
	 * _muted changes.
	 */
	private boolean _setMuted;
	private boolean playing;
	private final DisposableWrapper playingKeepAlive = new DisposableWrapper();
	private static final double KEEP_PLAYING_SILENTLY_SECONDS = 20;
	public boolean StopImmediately = false;

	public static SmallLoop load(IDataSource source) throws IOException
	{
		try
		{
			Clip c = AudioSystem.getClip();
			// The whole source is read into memory before decoding, and an unsupported format or
			// unavailable line becomes an IOException.
			c.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(source.load())));
			return new SmallLoop(c);
		} catch (LineUnavailableException e)
		{
			throw new IOException(e);
		}
		catch (UnsupportedAudioFileException e)
		{
			throw new IOException(e);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}

	private SmallLoop(Clip clip)
	{
		_volume = 1;
		this.clip = clip;
		this.clip.addLineListener(e ->
		{
			if (e.getType() == LineEvent.Type.STOP)
			{
				synchronized (this.lock)
				{
					for (Runnable r : closeListeners)
						r.run();
				}
			}
		});
		setClipStuff();
	}

	public void addListener(Runnable r)
	{
		synchronized (this.lock)
		{
			this.closeListeners.add(r);
		}
	}

	public void setVolume(float volume)
	{
		synchronized (this.lock)
		{
			_volume = volume;
			setClipStuff();
		}
	}

	public void setMuted(boolean muted)
	{
		synchronized (this.lock)
		{
			_muted = muted;
			setClipStuff();
		}
	}

	public void setBalance(float balance)
	{
		synchronized (this.lock)
		{
			_balance = Misc.clamp(balance, -1, +1);
			setClipStuff();
		}
	}

	public void setPlaying(boolean play, float volume, float balance)
	{
		synchronized (this.lock)
		{
			_volume = volume;
			_balance = Misc.clamp(balance, -1, +1);
			// Not playing means muted, but with StopImmediately the clip is stopped instead, so it
			// stays unmuted.
			_muted = StopImmediately ? false : !play;
			setClipStuff();
			if (play)
			{
				// Playing again, also while still looping muted, cancels any pending delayed stop,
				// so the earlier timer cannot stop this playback.
				playingKeepAlive.dispose();
				if (!playing)
					startInternal();
			}
			else if (playing)
			{
				// A non-null Object means a delayed stop is already pending, so a second stop
				// request does not start another timer.
				if (playingKeepAlive.Object == null)
				{
					if (StopImmediately)
						stopInternal();
					else
					{
						// keep looping muted for a while before really stopping
						VTask task = VTask.delay(KEEP_PLAYING_SILENTLY_SECONDS);
						playingKeepAlive.Object = task::cancel;
						task.await(() ->
						{
							// Cleared before stop(), so the next stop request is not treated as
							// already pending.
							playingKeepAlive.Object = null;
							stop();
						});
					}
				}
			}
		}
	}

	private void setClipStuff()
	{
		if (clip != null)
		{
			SimpleSound.setVolumeAndBalance(clip, _volume, _balance);
			// Skipped on lines without a MUTE control; _setMuted then stays unchanged, so a later
			// call tries again.
			if (_muted != _setMuted && clip.isControlSupported(BooleanControl.Type.MUTE))
			{
				_setMuted = _muted;
				BooleanControl muteControl = (BooleanControl) clip.getControl(BooleanControl.Type.MUTE);
				muteControl.setValue(_muted);
			}
		}
	}

	public void start()
	{
		synchronized (this.lock)
		{
			if (playing)
				return;
			startInternal();
		}
	}

	private void startInternal()
	{
		playing = true;
		if (this.clip != null)
			this.clip.loop(Clip.LOOP_CONTINUOUSLY);
	}

	public void stop()
	{
		synchronized (this.lock)
		{
			if (playing)
				stopInternal();
		}
	}

	private void stopInternal()
	{
		playing = false;
		if (this.clip != null)
			this.clip.stop();
	}

	@Override
	public void dispose()
	{
		synchronized (this.lock)
		{
			// Cancels any pending delayed stop before the clip is closed.
			this.playingKeepAlive.dispose();
			if (this.clip != null)
			{
				this.clip.stop();
				this.clip.flush();
				this.clip.close();
				this.clip = null;
			}
		}
	}
}
