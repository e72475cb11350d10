package net.runelite.api.events;

import lombok.Data;
import net.runelite.api.Actor;
import net.runelite.api.Hitsplat;

/**
 * Triggers when a hitsplat is applied onto an actor.
 */
@Data
public class HitsplatApplied
{
	/**
	 * The actor which the hitsplat is applied onto.
	 */
	private Actor actor;

	/**
	 * The hitsplat applied.
	 */
	private Hitsplat hitsplat;

	/**
	 * The damager of the actor. May be {@code null}.
	 */
	private Actor damager;
}
