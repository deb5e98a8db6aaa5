package uni.UNIB094B31;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIB094B31";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1400320;
  public static final String VERSION_NAME = "140.3.20";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "42303934423331";
}
