/*
 * Declares an empty package-private class with no declared fields or methods.
 */
package com.netease.nrtc.sdk;

class EngineConfig$1 {}
