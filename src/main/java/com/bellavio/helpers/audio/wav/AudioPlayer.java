/*
 * Loads audio bytes from an IDataSource into a Clips pool and plays clips either round robin from
 * that pool or in sequence through a Playlist. load reads the whole stream into memory and builds
 * every clip of the pool, plus an optional loop clip, from that one buffer. A Playlist copies
 * Clips buffers into its own clips, then play and next move through a queue that is refilled from
 * those clips, shuffled if the order is RANDOM. After starting each clip, next schedules a VTask
 * delay of the clip's length whose continuation calls next again while running.
 */
package com.bellavio.helpers.audio.wav;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.datasource.IDataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Clip;

@Deprecated
public final class AudioPlayer {
	
	@Deprecated
	public static class Playlist{

		public enum Order{
			DEFAULT,
			RANDOM
		}
		
		private final List<Clip> clips = new ArrayList<>();
		private final List<Clip> playlist = new ArrayList<>();
		private VTask switchTask;

		private Order order = Order.DEFAULT;
		private boolean played;
		private boolean repeat;
		private boolean running;
		private final Object lockList = new Object();
		private final Object lockType = new Object();
		
		public void setOrder(Order r){
			synchronized(lockType){
				order = r;
			}
		}
		
		public void setRepeat(boolean state){
			repeat = state;
		}		
		
		public void addClip(Clips newclip){
			if(newclip == null)return;
			synchronized(lockList){
				Clip clip;
				try{
					clip = SimpleSound.createClip(newclip.getBuffer());
					clips.add(clip);
				}catch(IOException ex){
					ex.printStackTrace();
				}
			}
		}
		
		public void play(){
			if(running){
				return;
			}else{
				running = true;
				next();
			}
		}
		
		/**
		 * lockList is held across stop, clear and play, and played is reset so the guard at the
		 * top of next does not return early.
		 */
		public void restart(){
			synchronized(lockList){
				stop();
				playlist.clear();
				played = false;
				play();
			}
		}
		public void stop(){
			if(!running)return;
			running = false;
			stopClip();
		}
		public void stopClip(){
			synchronized(lockList){
				if(!playlist.isEmpty())playlist.get(0).stop();
			}
		}
		
		public void next(){
			synchronized(lockList){
				// Once something has played, next does nothing if playback stopped, or if repeat
				// is off and at most one clip is still queued.
				if(played && (!running || (!repeat && playlist.size() <= 1))){
					return;
				}
				// The finished head clip is rewound before removal so that it starts from frame 0
				// when a later refill queues it again.
				if(!playlist.isEmpty()){
					playlist.get(0).stop();
					playlist.get(0).setFramePosition(0);
					playlist.remove(0);
				}
				if(playlist.isEmpty()){
					// With no clips at all, running is cleared so that a later play call runs next
					// again instead of returning.
					if(clips.isEmpty()){
						running = false;
					}else{
						played = true;
						int iC = clips.size();
						for (int i = 0; i < iC; i++) {
							playlist.add(clips.get(i));
						}
						
						synchronized(lockType){
							if(order == Order.RANDOM){
								Collections.shuffle(playlist);
							}
						}
					}
				}
				if(!playlist.isEmpty()){
					Clip clip = playlist.get(0);
					clip.start();
					// Only one pending switch task is kept, so a manual next call cancels the
					// timer of the clip it replaces.
					if (switchTask != null) {
						switchTask.cancel();
					}
					// The delay is in seconds, so a clip of 2,500,000 microseconds schedules the
					// next switch after 2.5 seconds.
					switchTask = VTask.delay(clip.getMicrosecondLength() / 1000000D);
					switchTask.await(() -> {
						switchTask = null;
						if (running) {
							next();
						}
					});
				}
			}
		}
	}
	
	private static String soundDir = "/";
	private AudioPlayer(){}
	public static void init(){}
	public static class Clips{
		public Clip[] clips;
		public Clip loopClip;
		private byte[] buffer;
		private int current;
		private int count;
		public Clips(byte[] buffer,int count,boolean loopChannel)throws IOException{
			// A null buffer leaves clips null, and playCurrent then does nothing.
			if(buffer == null)return;
			this.buffer = buffer;
			clips = new Clip[count];
			this.count = count;
			// Every pool clip is built from the same buffer, so up to count plays of this sound
			// can overlap.
			for(int i = 0;i < count;i++){
				clips[i] = SimpleSound.createClip(buffer);
			}
			if(loopChannel){
				loopClip = SimpleSound.createClip(buffer);
			}
		}
		public byte[] getBuffer(){
			return buffer;
		}
		private void playCurrent(){
			if(clips == null){return;}
			// Clips are used round robin; toNext wraps current back to 0 at count, so with count 3 the
			// order is 0,1,2,0.
			synchronized(clips[current]){
				clips[current].stop();
				if(clips[current].isRunning()){
					Log.General.error("Clip still running?!");
				}
				clips[current].setFramePosition(0);
				clips[current].start();
			}
		}
		private void toNext(){
			current++;
			if(current >= count){
				current = 0;
			}
		}
		
		public boolean isLooping(){
			if(loopClip != null){
				return loopClip.isActive();
			}
			return false;
		}
		
		public void stopLoop(){
			loopClip.stop();
			loopClip.setFramePosition(0);
		}
		
		public void play(){
			playCurrent();
			toNext();
		}
		public void playLoop(){
			playLoop(-1);
		}
		public void playLoop(int times){
			if(loopClip != null){
				loopClip.loop(times);
			}
		}
		public void stop(){
			clips[current].stop();
		}
	}
	public static void setSoundDir(String dir){
		soundDir = dir;
	}
	public static Clips load(IDataSource source,int poolSize, boolean addLoop){
		try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (DataInputStream dis = new DataInputStream(source.openBufferedStream())) {

			byte[] buffer = new byte[1024];
			int read = 0;
			// read returns -1 at end of stream; each pass appends at most 1024 bytes to the output
			// stream.
			while((read = dis.read(buffer)) >= 0){
				baos.write(buffer, 0, read);
			}
			byte[] data = baos.toByteArray();
			System.out.println("Sound '"+soundDir+source+"' succesfully loaded.");
			return new Clips(	data, poolSize, addLoop);
			}
		} catch (IOException ex) {
			System.out.println("Sound '"+soundDir+source+"' could not be loaded.");
			return null;
		}
	}
}
