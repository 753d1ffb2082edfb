package cn.taldabex.bbsclient;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
