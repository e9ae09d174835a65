/*
 * Registers 24 named sounds with SoundManager and steps them through loading, playing and
 * stopping. Progress is kept in state: 0 after stopAll, 1 once music is requested, 2 once game
 * sounds are requested, 3 once isLoaded succeeds. Playback is gated by Options.soundEnabled and
 * GameScreen.actionPending, which loadMusic and resumeMusic clear.
 */
package unnamed;

public final class SoundBank extends SoundManager
{
	public static int state = 0;
	public static int soundOn = 1;
	public static final String[] soundNames = {
			"music", "ballsoft", "ballmedium", "ballhard", "ballslow", "potsoft", "potmedium", "pothard", "potslow", "cuesoft",
			"cuemedium", "cuehard", "cueslow", "cushsoft", "cushmedium", "cushhard", "cushslow", "crowdgoodshot",
			"crowdframewon", "crowdmatchwon", "crowdoops", "crowdoops2", "crowdooh", "standingovation"
	};

	/**
	 * One entry per name in soundNames, in the same order; each ball, pot, cue, cushion and crowd
	 * family shares one value.
	 */
	public static final int[] soundGroups;

	public static final void initAudio()
	{
		init(24);
	}

	static
	{
		soundGroups = (new int[] {
			0, 2, 2, 2, 2, 3, 3, 3, 3, 1,
			1, 1, 1, 0, 0, 0, 0, 4, 4, 4,
			4, 4, 4, 4
		});
	}

	public static final void enableChannels()
	{
		// Marks sounds 0, 1 and 17 to 23, the ones loadMusic and loadGameSounds load, as bits in
		// playCount.
		playCount |= 1;
		playCount |= 2;
		playCount |= 0x20000;
		playCount |= 0x40000;
		playCount |= 0x80000;
		playCount |= 0x100000;
		playCount |= 0x200000;
		playCount |= 0x400000;
		playCount |= 0x800000;
	}

	public static final boolean isLoaded()
	{
		// Calls load again for each marked, unmuted sound and returns false as soon as one returns
		// true.
		for(int i1 = 0; i1 < 24; i1++)
			if((playCount & 1 << i1) != 0 && (mutedMask & 1 << i1) == 0 && SoundManager.load(i1))
				return false;

		state = 3;
		return true;
	}

	public static final void loadGameSounds()
	{
		SoundManager.halt(0);
		// Once state is 3, only the music halt happens.
		if(state == 3)
			return;
		SoundManager.load(1);
		SoundManager.load(17);
		SoundManager.load(18);
		SoundManager.load(19);
		SoundManager.load(20);
		SoundManager.load(21);
		SoundManager.load(22);
		SoundManager.load(23);
		state = 2;
	}

	public static final void loadMusic()
	{
		if(state == 1 || state == 3)
		{
			return;
		} else
		{
			GameScreen.actionPending = false;
			SoundManager.load(0);
			state = 1;
			return;
		}
	}

	public static final void stopAll()
	{
		for(int i1 = 23; i1 >= 0; i1--)
			SoundManager.stopSound(i1);

		state = 0;
	}

	public static final void playSound(int soundId)
	{
		System.currentTimeMillis();
		if(Options.soundEnabled && !GameScreen.actionPending)
		{
			// Only sound 1 is ever played; 13 and every other id return without sound.
			if(soundId == 13)
				return;
			if(soundId != 1)
				return;
			else
			{
				SoundManager.play(soundId);
				return;
			}
		}
	}

	public static final void resumeMusic()
	{
		if(!Options.soundEnabled)
			return;
		// Avoids restarting music that is already playing.
		if(SoundManager.isPlaying(0))
		{
			return;
		} else
		{
			GameScreen.actionPending = false;
			SoundManager.play(0);
			return;
		}
	}

	public static final void pauseAll()
	{
		for(int i1 = 23; i1 >= 0; i1--)
			SoundManager.halt(i1);

	}
}
