package net.talveren.android.pf.greeapp1a;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "net.talveren.android.pf.greeapp1a";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "prod";
  public final static int VERSION_CODE = 45;
  public final static String VERSION_NAME = "1.3.4";
}
