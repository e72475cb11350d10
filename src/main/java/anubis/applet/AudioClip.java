/*
 * Playback contract for a sound clip: play it once, loop it, or stop it.
 */
package anubis.applet;

public interface AudioClip
{
    void loop();
    void play();
    void stop();
}
