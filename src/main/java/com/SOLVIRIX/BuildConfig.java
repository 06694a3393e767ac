package com.SOLVIRIX;

public final class BuildConfig {
 public final static boolean DEBUG = false;
}
