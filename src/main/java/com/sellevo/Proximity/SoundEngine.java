/*
 * Plays short sound resources through a pool of MediaPlayer objects, mSoundsPerType per resource,
 * and a background thread that starts requested sounds. Callers register resources with AddSound,
 * call EndAdding to fix them in an array, then call start. PlaySound only sets a flag on a free
 * slot; the Worker polls the flags every 100 ms and starts at most one sound per pass. The
 * completion callback stops and re-prepares a player so its slot can be used again, and onDestroy
 * stops the thread and releases every player.
 */
package com.sellevo.Proximity;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundEngine {
	/**
	 * Null before start and after onDestroy.
	 */
	private Worker mWorker;

	public SoundEngine(Context aContext, ISoundEngineOwner view) {
		context = aContext;
	}

	/**
	 * Loads again the players that onDestroy released, so the owner may stop and start the engine
	 * again.
	 */
	public void start() {
		for (int i = 0; i < mSoundsSize; i++) {
			if (mSounds[i].mediaPlayer == null)
				mSounds[i].Init(mSounds[i].resID);
		}
		mWorker = new Worker();
		mWorker.start();
	}

	public void onDestroy() {
		// The thread is joined before any player is released, so it cannot start a player that is
		// being released; the cleared flags also drop pending requests.
		if (mWorker != null) {
			mWorker.requestExitAndWait();
			mWorker = null;
		}
		for (int i = 0; i < mSoundsSize; i++) {
			Sound so = mSounds[i];
			so.canbeused.set(false);
			so.play.set(false);
			if (so.mediaPlayer != null) {
				so.mediaPlayer.release();
				so.mediaPlayer = null;
			}
		}
	}

	/**
	 * Only valid before EndAdding, since it scans the staging list. Returns the first slot of the
	 * resource's group, e.g. the first resource gets 0, a second gets 2, and adding the first
	 * again returns 0.
	 */
	public int AddSound(int aResID) {

		for (int i = 0; i < mSoundsSize; i += mSoundsPerType) {
			Sound so = sounds.get(i);
			if (so.resID == aResID) {
				return i;
			}
		}
		for (int i = 0; i < mSoundsPerType; i++) {
			Sound so = new Sound();
			so.Init(aResID);
			sounds.add(so);
		}

		mSoundsSize = sounds.size();
		int idx = mSoundsSize - mSoundsPerType;
		return idx;
	}

	public void EndAdding() {
		// Every later call (start, getSoundID, PlaySound and the Worker) reads this array.
		mSounds = new Sound[mSoundsSize];

		for (int i = 0; i < mSoundsSize; i++) {
			mSounds[i] = sounds.get(i);

		}
		sounds.clear();
	}

	/**
	 * Returns the same group index that AddSound gave; an unregistered resource throws
	 * InvalidParameterException.
	 */
	public int getSoundID(int aResID) {
		for (int i = 0; i < mSoundsSize; i += mSoundsPerType) {
			Sound so = mSounds[i];
			if (so.resID == aResID)
				return i;
		}

		throw new InvalidParameterException("");
	}

	/**
	 * Takes the first free slot in the group that is not already asked to play; if every slot is
	 * busy, the request is dropped.
	 */
	public void PlaySound(int id) {
		// id must be a group's first slot, so the loop checks that slot and the ones after it in
		// the group.
		int ubound = id + mSoundsPerType;
		for (int i = id; i < ubound; i++) {
			Sound so = mSounds[i];
			if (so.canbeused.get() && !so.play.get()) {
				so.play.set(true);
				break;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	private Context context;
	private int mSoundsPerType = 2;
	private ArrayList<Sound> sounds = new ArrayList<Sound>();
	private Sound[] mSounds;
	private int mSoundsSize;

	/**
	 * canbeused is true while the player is prepared and idle; play is true while a start has been
	 * requested.
	 */
	public class Sound implements MediaPlayer.OnCompletionListener {
		private MediaPlayer mediaPlayer = null;
		public int resID;
		public AtomicBoolean canbeused = new AtomicBoolean();
		public AtomicBoolean play = new AtomicBoolean();

		public void Init(int aResID) {
			resID = aResID;
			// MediaPlayer.create returns a prepared player or null; on null canbeused stays false,
			// so PlaySound skips this slot.
			mediaPlayer = MediaPlayer.create(context, resID);
			if (mediaPlayer == null) {

				Log.e(	"Monstroz",
						"Error occured initializing sound engine");

			} else {
				mediaPlayer.setOnCompletionListener(this);
				canbeused.set(true);
			}
		}

		/**
		 * Stop followed by prepare returns the player to the prepared state so start can be called
		 * again; errors are printed and the slot is marked usable regardless.
		 */
		public void ReInit() {
			try {

				mediaPlayer.stop();
				mediaPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			canbeused.set(true);
		}

		public void Play() {
			if (canbeused.get()) {
				// The request flag is cleared first so the Worker does not pick this slot again.
				play.set(false);
				canbeused.set(false);
				mediaPlayer.start();
			}
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			ReInit();
		}
	}

	private class Worker extends Thread {
		private AtomicBoolean mStopped = new AtomicBoolean();

		public Worker() {
		}

		public void requestExitAndWait() {
			// don't call this from Worker thread or it will block itself
			// set a flag that this thread watches to exit nicely
			mStopped.set(true);
			// join the thread
			try {
				join();
			} catch (InterruptedException ex) {
			}
		}

		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			while (!mStopped.get()) {

				for (int i = 0; i < mSoundsSize; i++) {
					Sound so = mSounds[i];
					if (so.play.get()) {
						so.Play();
						// Only one sound is started per pass, so further requests wait for the
						// next 100 ms cycle.
						break;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
