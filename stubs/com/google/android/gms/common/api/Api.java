package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' API key type (play-services-base).
 */
public final class Api<O> {
}
