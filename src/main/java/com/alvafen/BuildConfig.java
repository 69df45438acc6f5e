package com.alvafen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.halohome";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionHalo";
  public static final int VERSION_CODE = 70;
  public static final String VERSION_NAME = "1.8.2";
  public static final String FLAVOR_server = "production";
  public static final String SERVER_URL = "https://api.vendor.example";
  public static final String FORGOT_URL = "https://myaccount.vendor.example/forgot";
  public static final String FLAVOR_branding = "halo";
  public static final String FORGOT_URL_HALO = "https://myaccount.product.brand.example/forgot";
  public static final String SERVER_RADAR_URL = "https://radar.vendor.example";
  public static final String ENV_PREFIX = "PRD";
  public static final String ABOUT_LINK = "http://www.brand.example/product";
  public static final String CTA_CONTROLLERS_URL = "http://www.brand.example/product";
  public static final String UPGRADE_LINK = "http://www.manufacturer.example/docs/premium-features.pdf";
  public static final String RAB_LINK_INFO = "http://www.manufacturer.example/docs/about-the-internet-access-bridge.pdf";
  public static final Integer TIMEOUT_DISCONNECT_BACKGROUND = 1000;
  public static final String VERSION = "1.8.2";
}
