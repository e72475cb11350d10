package net.runelite.api;

/**
 * A player or NPC that an event names.
 */
public interface Actor
{
}
