// Stand-in for Minecraft's SoundManager: records the ids of the sounds played, for the host to print.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final List<String> played = new ArrayList<>();

    /** Plays a sound by id; the stand-in only records it. */
    public void play(String soundId) {
        played.add(soundId);
    }

    /** Host plumbing: the sounds played since the last call, oldest first. */
    public List<String> drainPlayed() {
        List<String> result = new ArrayList<>(played);
        played.clear();
        return result;
    }
}
