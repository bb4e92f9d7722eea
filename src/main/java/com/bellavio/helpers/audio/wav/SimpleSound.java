package com.bellavio.helpers.audio.wav;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.audio.IAudioSource;
import com.bellavio.helpers.datasource.IDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class SimpleSound implements IAudioSource{
	public enum ReplayFix{
		Off,
		DispatcherDelay,
		ThreadSleep

	}

	public static void playOnce(IDataSource dataSource)throws IOException{
		playOnce(dataSource, 1);
	}
	public static void playOnce(IDataSource dataSource, float volume)throws IOException{
		playOnce(dataSource, volume, 0);
	}

	public static void playOnce(IDataSource dataSource, float volume, float balance)throws IOException{
		// Written as !(volume > 0) so NaN is also skipped.
		if (!(volume > 0))
			// our sound is inaudible anyways
			return;

		SimpleSound.load(dataSource, 1).play(volume, balance, true);
	}

	/**
	 * loads a sound from given data source, the amount of clips loaded dictates how many of the same sound can be played back simultaneously.
	 *
	 */
	public static SimpleSound load(IDataSource source, int channels) throws IOException {
		return load(source, channels, 0);
	}
	/**
	 * loads a sound from given data source, the amount of clips loaded dictates how many of the same sound can be played back simultaneously.
	 *
	 * @param restartAllowedAtSeconds how many seconds the sound has to last before restarting it with {@link #play()} actually restarts the sound.
	 * <br/>Allows to smooth out stuttering feedback from repeatedly playing a sound.
	 */
	public static SimpleSound load(IDataSource source, int channels, double restartAllowedAtSeconds) throws IOException {
		SimpleSound sound = new SimpleSound(channels);
		sound.microseconds_restartAllowedAt = (long)(restartAllowedAtSeconds * 1000000);
		byte[] buffer = source.load();
		try{
			for(int i=0;i<channels;i++){
				sound._clips[i] = new ClipWrapper(createClip(buffer));
			}
			return sound;
		}catch(IOException ex){
			// Clips opened before the failure are closed so their lines are not held.
			sound.destroy();
			throw ex;
		}
	}


	public static Clip createClip(
			final byte[] data)
			throws
			IOException{
		try{
			final AudioInputStream inputStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			final AudioFormat format = inputStream.getFormat();
			final DataLine.Info info = new DataLine.Info(Clip.class, format);
			Clip clip = (Clip)AudioSystem.getLine(info);
			try{
				clip.open(inputStream);
				return clip;
			}catch(final Exception ex){
				// The line is closed if opening fails, then the error is rethrown.
				Misc.forceClose(clip);
				throw ex;
			}
		}catch(LineUnavailableException|UnsupportedAudioFileException|IllegalArgumentException e){
			// Format, line and argument errors are all reported as IOException.
			throw new IOException("Invalid data",e);
		}
	}

	private static class ClipWrapper{
		public final Clip Clip;
		public IDisposable Waiter;

		ClipWrapper(Clip clip){
			Clip = clip;
		}
	}

	private long microseconds_restartAllowedAt;
	private final Object lock = new Object();
	private ClipWrapper[] _clips;

	private int pos;

	private SimpleSound(int channels){
		_clips = new ClipWrapper[channels];
	}

	private ReplayFix _replayFix = ReplayFix.DispatcherDelay;

	/**
	 * Specifies how the sound behaves when playing the sound again, before it was already done. This would ordinarily cause
	 * the sound play to glitch out, but this allows to manage it's behaviour.
	 */
	public void setReplayFix(ReplayFix value) {
		_replayFix = Misc.notNull(value);
	}

	/**
	 * Returns the current {@link ReplayFix} setting.
	 */
	public ReplayFix getReplayFix(){
		return _replayFix;
	}

	/**
	 * Plays the sound from the start at full volume in both ears.
	 */
	public void play() {
		play(1, 0);
	}

	@Override
	public void play(float volume) {
		play(volume, 0);
	}

	public void play(float volume, float balance) {
		synchronized (lock) {

			if (balance < -1)
				balance = -1;
			else if (balance > 1)
				balance = 1;

			// A volume that is zero, negative or NaN plays nothing, and neither does a destroyed
			// sound.
			if (!(volume > 0) || _clips == null || _clips.length <= 0)
				return;

			play(volume, balance, false);
		}
	}

	private void play(float volume, float balance, final boolean removeAfterPlaying){
		synchronized(lock){
			// The channels are used in turn, so up to channels copies of the sound can overlap.
			final ClipWrapper myClipWrapper = _clips[pos];
			final Clip myClip = myClipWrapper.Clip;
			pos++;
			if(pos == _clips.length)pos = 0;

			// A clip restarts only when no threshold is set, when it is idle, or when it has
			// played at least the threshold; e.g. with 0.2 s a replay at 0.1 s does nothing.
			if(microseconds_restartAllowedAt <= 0 || !myClip.isActive() || myClip.getMicrosecondPosition() >= microseconds_restartAllowedAt) {
				boolean wasPlaying = myClip.isRunning();
				if (wasPlaying) {
					// stop followed by flush drops buffered audio so the restart begins cleanly at
					// frame 0.
					myClip.stop();
					myClip.flush();
				}
					myClip.setFramePosition(0);
					setVolumeAndBalance(myClip, volume, balance);
					if (removeAfterPlaying) {
						// For one-shot sounds the whole SimpleSound is destroyed at the first STOP
						// event, freeing every line it holds.
						myClip.addLineListener(new LineListener() {

							@Override
							public void update(LineEvent event) {
								if (event.getType() == LineEvent.Type.STOP) {
									myClip.removeLineListener(this);
									SimpleSound.this.destroy();
								}
							}
						});
					}

					if (wasPlaying) {
						if (_replayFix == ReplayFix.ThreadSleep) {
							Misc.sleep(1);
						} else if (_replayFix == ReplayFix.DispatcherDelay) {
							if(myClipWrapper.Waiter == null) {
								// DispatcherDelay defers start to a later dispatcher pass instead
								// of restarting right away; while one start is already pending no
								// second one is queued.
								myClipWrapper.Waiter = Dispatcher.getForCurrentThread().delay(0, () -> {
									myClipWrapper.Waiter = null;
									myClip.start();
								});
							}
							// Returns here so the immediate start below is skipped; the delayed
							// callback starts the clip.
							return;
						}
					}

					myClip.start();
			}
		}
	}

	public void destroy(){
		synchronized(lock){
			// Calling destroy again does nothing.
			if(_clips == null)
				return;
			for(int i =0;i < _clips.length;i++)
			{
				ClipWrapper clipWrapper =_clips[i];
				// slots stay empty when loading failed part way
				if(clipWrapper == null)
					continue;
				Clip clip = clipWrapper.Clip;
				if(clipWrapper.Waiter != null){
					clipWrapper.Waiter.dispose();
					clipWrapper.Waiter = null;
				}
				if(clip != null){
					clip.stop();
					clip.flush();
					clip.close();
				}
				_clips[i] = null;
			}
			_clips = null;
		}
	}
	
	
	


	/** static final to avoid re-evaluation the output of 20D / Math.log(10) everytime the method is called.*/
	public static final double LogVolMul = 20D / Math.log(10);

	/**
	 * inverse of db => volume conversion.
	 *
	 */
	public static double volumeToDb(double vol)
	{
	    // db = 20 * log10(vol)
	    return Math.log(vol) * LogVolMul;
	}
	
	public static float volumeToDbCapped(double vol)
	{
	    // The gain is clamped to -80 dB through +6.0206 dB, i.e. volume 2.0 at most; volume 0
	    // gives -infinity dB, which is clamped to -80.
	    return Misc.clamp((float)volumeToDb(vol), -80F, +6.0206F);
	}
	
	public static void setVolume(Line line, float volume)
	{
		if(line.isControlSupported(FloatControl.Type.MASTER_GAIN))
		{
	  		FloatControl gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);					
			gainControl.setValue(volumeToDbCapped(volume));
		}
	}

	public static void setBalance(DataLine line, float balance)
	{
		// Balance is applied only to multi-channel lines that support the control.
		if (line.getFormat().getChannels() != 1 && line.isControlSupported(FloatControl.Type.BALANCE)) {
			FloatControl balanceControl = (FloatControl) line.getControl(FloatControl.Type.BALANCE);
			balanceControl.setValue(Misc.clamp(balance, -1F, +1F));
		}
	}

	public static void setVolumeAndBalance(DataLine line, float volume, float balance){
		setVolume(line, volume);
		setBalance(line, balance);
	}
}
