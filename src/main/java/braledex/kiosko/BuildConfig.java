package braledex.kiosko;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "braledex.kanario.cigno";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kanario_cigno";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.4.071619";
}
