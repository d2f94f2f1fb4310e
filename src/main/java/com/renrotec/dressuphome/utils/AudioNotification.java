/*
 * Preloads a list of sound resources into a SoundPool on the notification stream and plays them by
 * resource id. The pool is limited to one stream at a time. SoundPool loads asynchronously, so
 * calling play right after construction may produce no sound.
 */
package com.renrotec.dressuphome.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.util.List;

public class AudioNotification {

    private final SoundPool sounds;
    private final SparseIntArray mappings;

    public AudioNotification(Context context, List<Integer> resources) {
        sounds = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        mappings = new SparseIntArray();
        for (Integer resource : resources) {
            int soundId = sounds.load(context, resource, 1);
            // The key is the resource id and the value is the pool's sound id; for an unregistered
            // resource, SparseIntArray returns 0, which matches no loaded sound.
            mappings.put(resource, soundId);
        }
    }

    public void play(Integer resource) {
        sounds.play(mappings.get(resource), 1, 1, 0, 0, 1);
    }

    /**
     * Once released, the pool cannot play again, so call this only when the sounds are no longer
     * needed.
     */
    public void release() {
        sounds.release();
        mappings.clear();
    }
}
