/*
 * Stand-in for the uni-app runtime's module base class: the host creates the module and sets
 * mUniSDKInstance before any page call reaches it.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
