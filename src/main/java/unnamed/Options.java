/*
 * Keeps the game's options as static fields, writes them to RecordStorage, reads them back in one
 * fixed order, and restores defaults. save and load must stay in step: six booleans, the language
 * int, flagC, twelve flags, then three ints, so changing one without the other shifts every later
 * value.
 */
package unnamed;

public final class Options
{

	public static boolean soundEnabled = false;
	public static boolean canContinue = false;
	public static boolean flagC = false;
	/**
	 * Neither save nor load touches this field or flagI.
	 */
	public static boolean tipsEnabled = true;
	public static boolean aimPreviewEnabled = false;
	public static boolean flagF = false;
	public static boolean debugUnlocked = false;
	public static boolean flagH = false;
	public static boolean flagI = true;
	public static boolean flags[] = new boolean[12];
	public static int language = -1;
	public static int lastCharacter = 0;
	public static int valueM = 0;
	public static int lastChallenge = 0;
	private static int writeCount;

	public Options()
	{
	}

	public static final void load()
	{
		soundEnabled = RecordStorage.readBoolean();
		canContinue = RecordStorage.readBoolean();
		aimPreviewEnabled = RecordStorage.readBoolean();
		flagF = RecordStorage.readBoolean();
		debugUnlocked = RecordStorage.readBoolean();
		flagH = RecordStorage.readBoolean();
		language = RecordStorage.readInt();
		flagC = RecordStorage.readBoolean();
		for(int i = 0; i < 12; i++)
			flags[i] = RecordStorage.readBoolean();

		lastCharacter = RecordStorage.readInt();
		valueM = RecordStorage.readInt();
		lastChallenge = RecordStorage.readInt();
	}

	public static final void save()
	{
		RecordStorage.writeBoolean(soundEnabled, false);
		RecordStorage.writeBoolean(canContinue, false);
		RecordStorage.writeBoolean(aimPreviewEnabled, false);
		RecordStorage.writeBoolean(flagF, false);
		RecordStorage.writeBoolean(debugUnlocked, false);
		RecordStorage.writeBoolean(flagH, false);
		RecordStorage.writeInt(language, false);
		RecordStorage.writeBoolean(flagC, false);
		for(int i = 0; i < 12; i++)
			RecordStorage.writeBoolean(flags[i], false);

		RecordStorage.writeInt(lastCharacter, false);
		RecordStorage.writeInt(valueM, false);
		RecordStorage.writeInt(lastChallenge, false);
	}

	/**
	 * Restores defaults, leaving language and tipsEnabled untouched, and counts each step in
	 * writeCount; the count is 27: seven single flags, four plus one more, twelve flags and three
	 * ints.
	 */
	public static final int reset()
	{
		int i = 0;
		writeCount = 0;
		soundEnabled = false;
		writeCount++;
		canContinue = false;
		writeCount++;
		// The reset default is true, unlike the field's initial value.
		aimPreviewEnabled = true;
		writeCount++;
		flagF = false;
		writeCount++;
		debugUnlocked = false;
		writeCount++;
		flagH = false;
		writeCount++;
		flagC = false;
		writeCount++;
		writeCount += 4;
		writeCount++;
		Options.flagI = true;
		i = 0;
		do
		{
			if(i >= 12)
				break;
			writeCount++;
			flags[i] = true;
			i++;
		} while(true);
		writeCount++;
		lastCharacter = 0;
		writeCount++;
		valueM = 0;
		writeCount++;
		lastChallenge = 0;
		return writeCount;
	}

}
