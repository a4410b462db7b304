package com.dradarex.u3dcore.interfaces;

/**
 * Marks the plugin of the channel the app is published on.
 */
public interface IChannel {
}
