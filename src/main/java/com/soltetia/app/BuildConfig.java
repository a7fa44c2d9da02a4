package com.soltetia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.soltetia.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE_URL = "https://habit-tracker.example";
  public static final boolean PRO_PLANS_ENABLED = false;
  public static final double PRO_MONTHLY_USD = 2.99;
  public static final int PRO_YEARLY_DISCOUNT_PCT = 30;
  public static final double PRO_YEARLY_USD = 24.99;
}
