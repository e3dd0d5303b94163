package app.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * App identity fields for analytics. Note that toString writes installerId under the key
 * appInstallerId.
 */
public final class AppInfo extends AnalyticsParams {
  /**
   * The application name.
   */
  private String appName;

  /**
   * The version of the application.
   */
  private String appVersion;

  /**
   * Identifier of the application.
   */
  private String appId;

  /**
   * Identifier of the application installer.
   */
  private String installerId;


  /**
   * Copies only non-empty fields, so a null or empty value never overwrites what copy already
   * holds.
   */
  public final void copyTo(AppInfo copy) {
    if (!TextUtils.isEmpty(appName)) {
      copy.appName = appName;
    }
    if (!TextUtils.isEmpty(appVersion)) {
      copy.appVersion = appVersion;
    }
    if (!TextUtils.isEmpty(appId)) {
      copy.appId = appId;
    }
    if (!TextUtils.isEmpty(installerId)) {
      copy.installerId = installerId;
    }
  }

  @Override
  public final String toString() {
    // Null fields are still put in the map. How they are rendered is up to mapToString.
    Map<String, String> map = new HashMap();
    map.put("appName", appName);
    map.put("appVersion", appVersion);
    map.put("appId", appId);
    map.put("appInstallerId", installerId);
    return mapToString(map);
  }

  /**
   * Returns the application name.
   */
  public final String getAppName() {
    return appName;
  }

  /**
   * Sets the application name.
   */
  public final void setAppName(String appName) {
    this.appName = appName;
  }

  /**
   * Returns the application version.
   */
  public final String getAppVersion() {
    return appVersion;
  }

  /**
   * Sets the application version.
   */
  public final void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  /**
   * Returns the application identifier.
   */
  public final String getAppId() {
    return appId;
  }

  /**
   * Sets the application identifier.
   */
  public final void setAppId(String appId) {
    this.appId = appId;
  }

  /**
   * Returns the application installer identifier.
   */
  public final String getAppInstallerId() {
    return installerId;
  }

  /**
   * Sets the application installer identifier.
   */
  public final void setAppInstallerId(String appInstallerId) {
    this.installerId = appInstallerId;
  }

  @Override
  public final void copyTo(AnalyticsParams p) {
    // Throws ClassCastException when p is not an AppInfo.
    copyTo((AppInfo) p);
  }
}
