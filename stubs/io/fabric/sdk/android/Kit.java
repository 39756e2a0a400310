/*
 * Plain stand-in for the Fabric SDK's Kit type, so the app's code compiles and runs here.
 */
package io.fabric.sdk.android;

/**
 * Base type of the kits handed to {@link Fabric#with}.
 */
public abstract class Kit {
}
