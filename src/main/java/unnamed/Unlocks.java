/*
 * Tracks which of 21 levels and 10 items are unlocked, plus three win counters, and persists them
 * through RecordStorage as 21 booleans, 10 booleans and three ints. The arrays are created only by
 * reset, so reset must run before load, save or any unlock query.
 */
package unnamed;

public final class Unlocks
{

	private static boolean[] levelUnlocked;
	private static boolean[] itemUnlocked;
	private static int savedCount;
	public static int lagsWon;
	public static int ninesPotted;
	public static int eightsPotted;
	public static int stage;

	static
	{
		lagsWon = 0;
		ninesPotted = 0;
		eightsPotted = 0;
		stage = -1;
	}

	public Unlocks()
	{
	}

	public static final void load()
	{
		for(int i = 0; i < 21; i++)
			levelUnlocked[i] = RecordStorage.readBoolean();

		for(int j = 0; j < 10; j++)
			itemUnlocked[j] = RecordStorage.readBoolean();

		lagsWon = RecordStorage.readInt();
		ninesPotted = RecordStorage.readInt();
		eightsPotted = RecordStorage.readInt();
	}

	public static final void save()
	{
		for(int i = 0; i < 21; i++)
			RecordStorage.writeBoolean(levelUnlocked[i], false);

		for(int j = 0; j < 10; j++)
			RecordStorage.writeBoolean(itemUnlocked[j], false);

		RecordStorage.writeInt(lagsWon, false);
		RecordStorage.writeInt(ninesPotted, false);
		RecordStorage.writeInt(eightsPotted, false);
	}

	public static final boolean isLevelUnlocked(int i)
	{
		// Indices outside 0 to 20 report unlocked.
		if(i < 21 && i >= 0)
			return levelUnlocked[i];
		else
			return true;
	}

	public static final void unlockLevel(int i)
	{
		levelUnlocked[i] = true;
	}

	public static final boolean isItemUnlocked(int i)
	{
		return itemUnlocked[i];
	}

	public static final void unlockItem(int i)
	{
		itemUnlocked[i] = true;
		// For levels 0 to 2, stage becomes the next level; from level 3 on, stage keeps its value.
		if(Board.level < 3)
			stage = Board.level + 1;
	}

	/**
	 * Starts with every level locked, items 0 to 5 unlocked and 6 to 9 locked, and returns 31,
	 * that is 21 levels plus 10 items; stage is left unchanged.
	 */
	public static final int reset()
	{
		savedCount = 0;
		int i = 0;
		levelUnlocked = new boolean[21];
		i = 0;
		do
		{
			if(i >= 21)
				break;
			levelUnlocked[i] = false;
			i++;
		} while(true);
		savedCount += 21;
		itemUnlocked = new boolean[10];
		i = 0;
		do
		{
			if(i >= 10)
				break;
			if(i >= 6)
				itemUnlocked[i] = false;
			else
				itemUnlocked[i] = true;
			savedCount++;
			i++;
		} while(true);
		lagsWon = 0;
		ninesPotted = 0;
		eightsPotted = 0;
		return savedCount;
	}

	public static final void unlockAll()
	{
		int i = 0;
		for(int j = 0; j < 21; j++)
			levelUnlocked[j] = true;

		for(int k = 0; k < 10; k++)
			itemUnlocked[k] = true;

	}

}
