package com.bellavio.helpers.audio;

public interface IAudioSource {
	/**
	 * Plays the audio source.
	 * @param volume the volume to play it at
	 */
	void play(float volume);
}
