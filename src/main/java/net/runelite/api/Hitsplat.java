package net.runelite.api;

/**
 * A hit marker shown on an actor.
 */
public interface Hitsplat
{
}
