package tw.pelnovia.taltezo.hybridframe;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tw.org.taitra.miceiti";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "miceiti";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.9 (263)";
  public static final String VERSION_NAME_SUFFIX = " (263)";
	public static final boolean LOG_DEBUG = false;
    public static final boolean enableLog = false;
}
