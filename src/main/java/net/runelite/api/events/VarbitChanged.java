package net.runelite.api.events;

import lombok.Data;

/**
 * An event, fired when a varp or varbit value changes.
 */
@Data
public class VarbitChanged
{
	/**
	 * The index of the varp.
	 */
	private int varpId = -1;

	/**
	 * The index of the varbit. -1 if update was fired for a varp.
	 */
	private int varbitId = -1;

	/**
	 * The new value of the varp/varbit.
	 */
	private int value;

	/**
	 * Returns the varp id.
	 */
	@Deprecated
	public int getIndex()
	{
		// Same as getVarpId(); stays -1 unless a varp id was set.
		return varpId;
	}
}
