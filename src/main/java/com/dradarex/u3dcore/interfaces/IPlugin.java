/*
 * Identity of a loaded plugin; SDKManager logs its name and version when it loads it.
 */
package com.dradarex.u3dcore.interfaces;

/**
 * Every plugin that SDKManager loads. A plugin also implements the interfaces of the calls it
 * wants to receive.
 */
public interface IPlugin {
    String getPluginName();

    String getPluginVersion();
}
