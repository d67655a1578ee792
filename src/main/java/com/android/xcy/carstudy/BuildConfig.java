package com.android.xcy.carstudy;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
