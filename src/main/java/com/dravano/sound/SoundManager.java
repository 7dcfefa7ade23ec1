/*
 * Loads three sounds from raw resources into one SoundPool when the single instance is created,
 * and plays them at full volume on demand. release frees the pool and nulls it, so the play
 * methods must only be used before release.
 */
package com.dravano.sound;

import android.media.AudioManager;
import android.media.SoundPool;

import com.dravano.application.GlobalContext;
import com.priberio.mirage.R;

/**
 * Singleton class for playing sounds.
 */
public class SoundManager {
  
  /**
   * Created on first getInstance call.
   */
  private static SoundManager instance;
  
  public static SoundManager getInstance() {
		if (instance == null) {
			synchronized(SoundManager.class) {
				if (instance == null) 
					instance = new SoundManager();
		    }
		}
		return instance;
	}
  
  /**
   * The soundPool field initializer below runs before this constructor body, so the pool already
   * exists when the sounds are loaded.
   */
  public SoundManager() {
    GlobalContext ctx = GlobalContext.getInstance();     
    captureSoundId = soundPool.load(ctx, R.raw.capture_sound, 1);
    sound9Id = soundPool.load(ctx, R.raw.sound9, 1);
    magicWhishId = soundPool.load(ctx, R.raw.magic_whish, 1);
  }
  private SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
  
  private int captureSoundId;
  
  private int sound9Id;
  
  private int magicWhishId;
  
  public final void playMagicWhish() {
    play(magicWhishId);
  }
  
  public final void playSound9() {
    play(sound9Id);
  }
  
  public final void playCapture() {
    play(captureSoundId);
  }
  
  /**
   * Plays at full left and right volume, priority 0, no loop (0) and normal rate (1.0).
   */
  private void play(int soundId) {
    soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
  }
  
  public final void release() {
    // The null check lets release run twice safely, once directly and once from finalize.
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
  }
  
  @Override
  protected void finalize() throws Throwable {
    release();
    super.finalize();
  }

}
