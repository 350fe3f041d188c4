package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the WAV files the data file lists as sounds (Bits.getPath): id 43 is the looped music, 44
 * and 45 are effects. Music and effects each have one channel with its own volume, 0..100; a
 * channel at volume 0 starts nothing. The constructor touches no resources.
 */
final class SoundPlayer implements PlayerListener {
	private Player music;
	private Player effect;
	private int musicId = -1;
	private volatile boolean musicEnded;
	private volatile boolean effectEnded;
	private int musicVolume;
	private int soundVolume;

	/**
	 * Starts sound id on the music channel (looped) or the effect channel. Without force a sound
	 * still playing on that channel is not cut off and id is dropped.
	 */
	synchronized void play(int id, boolean force, boolean isMusic) {
		int volume = isMusic ? musicVolume : soundVolume;
		if (volume <= 0) {
			return;
		}
		Player current = isMusic ? music : effect;
		if (!force && current != null && !(isMusic ? musicEnded : effectEnded)) {
			return;
		}
		close(current);
		if (isMusic) {
			music = null;
		} else {
			effect = null;
		}
		try {
			Player p = Manager.createPlayer(getClass().getResourceAsStream(Bits.getPath(id)),
					"audio/x-wav");
			p.addPlayerListener(this);
			p.realize();
			if (isMusic) {
				p.setLoopCount(-1);
				music = p;
				musicId = id;
				musicEnded = false;
			} else {
				effect = p;
				effectEnded = false;
			}
			applyVolume(p, volume);
			p.start();
		} catch (Exception e) {
		}
	}

	synchronized void stop() {
		close(music);
		close(effect);
		music = null;
		effect = null;
	}

	synchronized void setVolume(int musicLevel, int soundLevel) {
		musicVolume = musicLevel;
		soundVolume = soundLevel;
		applyVolume(music, musicLevel);
		applyVolume(effect, soundLevel);
	}

	/**
	 * Once per tick: frees a finished effect and starts the music again where the device ended
	 * it despite the endless loop count.
	 */
	synchronized void update() {
		if (effect != null && effectEnded) {
			close(effect);
			effect = null;
		}
		if (music != null && musicEnded) {
			play(musicId, true, true);
		}
	}

	public void playerUpdate(Player p, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
				|| PlayerListener.CLOSED.equals(event)) {
			if (p == music) {
				musicEnded = true;
			} else if (p == effect) {
				effectEnded = true;
			}
		}
	}

	private static void close(Player p) {
		if (p != null) {
			p.close();
		}
	}

	private static void applyVolume(Player p, int level) {
		if (p != null) {
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(level);
			}
		}
	}
}
