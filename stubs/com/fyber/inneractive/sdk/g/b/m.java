package com.fyber.inneractive.sdk.g.b;

/**
 * Stand-in for an interface of the ad SDK, which no registry serves: empty, only so that the
 * interface j, which extends it, compiles.
 */
public interface m {
}
