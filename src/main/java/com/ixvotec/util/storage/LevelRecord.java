/*
 * Holds one level's results, filled field by field by GameTimeRecords.getLevelRecords.
 */
package com.ixvotec.util.storage;

public class LevelRecord {
	public int levelIndex;
	public int bestScore;
	public int starCount;
	public int moves;
	public int timeSpent;
	public int coins;
}
