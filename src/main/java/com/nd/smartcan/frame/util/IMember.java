package com.nd.smartcan.frame.util;

/**
 * The app's signed-in member; a pending request that needs login waits until one is set.
 */
public interface IMember {
}
