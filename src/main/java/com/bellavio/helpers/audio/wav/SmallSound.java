/*
 * Holds encoded audio bytes and plays them as fire-and-forget sounds: each play call with positive
 * volume starts a daemon thread that builds a new Clip from the bytes, applies volume and balance,
 * and starts it. When that clip stops, it is closed and every registered listener runs, so
 * overlapping plays each notify the listeners.
 */
package com.bellavio.helpers.audio.wav;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.audio.IAudioSource;
import com.bellavio.helpers.datasource.IDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public final class SmallSound implements IDisposable, IAudioSource
{
	private List<Runnable> closeListeners = new ArrayList<>();
	private final Object lock = new Object();
	private byte[] data;
	private boolean destroyed = false;

	public static SmallSound load(IDataSource source) throws IOException
	{
		return new SmallSound(source.load());
	}

	private SmallSound(byte[] data)
	{
		this.data = data;
	}

	public void addListener(Runnable r)
	{
		synchronized (this.lock)
		{
			this.closeListeners.add(r);
		}
	}

	public boolean isDestroyed()
	{
		synchronized (this.lock)
		{
			return destroyed;
		}
	}

	@Override
	public void dispose()
	{
		synchronized (this.lock)
		{
			// Only sets the flag read by isDestroyed; the byte data stays referenced.
			destroyed = true;
		}
	}

	public void play()
	{
		play(1, 0);
	}

	@Override
	public void play(float volume)
	{
		play(volume, 0);
	}

	public void play(float volume, float balance)
	{
		// Inputs are clamped, so play(0.5f, 3) plays at balance +1, while any volume at or below
		// zero plays nothing and starts no thread.
		if (volume < 0)
			volume = 0;
		if (balance < -1) balance = -1;
		else if (balance > +1) balance = +1;
		if (volume > 0)
			new PlayerThread(volume, balance);
	}

	private class PlayerThread extends Thread
	{
		private float volume;
		private float balance;

		PlayerThread(float volume, float balance)
		{
			this.volume = volume;
			this.balance = balance;
			this.setName("PlayerThread");
			this.setDaemon(true);
			this.start();
		}

		@Override
		public void run()
		{
			// Holding the lock while the clip is built means plays are set up one at a time, and
			// the STOP listener waits for that setup before running listeners.
			synchronized (SmallSound.this.lock)
			{
				try
				{
					Clip c = SimpleSound.createClip(SmallSound.this.data);
					c.addLineListener(e ->
					{
						if (e.getType() == LineEvent.Type.STOP)
						{
							c.close();
							synchronized (SmallSound.this.lock)
							{
								for (int i = 0; i < SmallSound.this.closeListeners.size(); i++)
									SmallSound.this.closeListeners.get(i).run();
							}
						}
					});
					// Default volume and balance leave the clip's controls untouched.
					if (volume != 1 || balance != 0)
						SimpleSound.setVolumeAndBalance(c, volume, balance);
					c.start();
				} catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
