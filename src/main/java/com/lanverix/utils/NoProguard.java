package com.lanverix.utils;

/** Marks classes that code shrinking must keep. */
public interface NoProguard {
}
