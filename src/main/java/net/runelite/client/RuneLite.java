package net.runelite.client;

import java.io.File;

/**
 * Holds the client's home and cache folders, which the host sets before the client starts.
 */
public final class RuneLite
{
	public static File RUNELITE_DIR;
	public static File CACHE_DIR;

	private RuneLite()
	{
	}

	public static void setDirs(File runeliteDir, File cacheDir)
	{
		RUNELITE_DIR = runeliteDir;
		CACHE_DIR = cacheDir;
	}
}
