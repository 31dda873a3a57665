/* Stand-in for Fabric's Kit: a service handed to Fabric.with. */
package io.fabric.sdk.android;

public abstract class Kit {
}
