/*
 * Lets a sound engine read its owner's current playback volume.
 */
package com.sellevo.Proximity;

public interface ISoundEngineOwner {

    int getVolume();
}
