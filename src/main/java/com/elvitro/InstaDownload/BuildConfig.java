package com.elvitro.InstaDownload;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
