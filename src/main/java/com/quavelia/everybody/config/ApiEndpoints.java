/*
 * Holds the server base address, short API path segments and web page addresses, and joins them
 * into request URLs each time a getter is called. Every field is static and set when the class
 * loads; none is final.
 */
package com.quavelia.everybody.config;

/**
 * Builds the app's endpoint URLs; every API path is appended to apiBase, which ends with a slash.
 * The system property everybody.apiBase points it at another server, such as the stand-in.
 */
public class ApiEndpoints {
  /**
   * Host name only, with no scheme or path.
   */
  public static String webHost = "www.contactsapp.example";

  /**
   * Read once, when the class loads. Changing the system property afterwards has no effect.
   */
  private static String apiBase = System.getProperty("everybody.apiBase", "https://api.contactsapp.example/");

  /**
   * Each segment is joined to apiBase with no separator of its own. For example, getSsiUrl returns
   * apiBase followed directly by "ssi".
   */
  private static String ssiPath = "ssi";
  private static String uprPath = "upr";
  private static String rsiPath = "rsi";
  private static String sctPath = "sct";
  private static String obsPath = "obs";
  private static String srcPath = "src";
  private static String spmPath = "spm";
  private static String dlaPath = "dla";
  private static String rctPath = "rct";
  private static String cidPath = "cid";
  private static String vcvPath = "vcv";

  /**
   * These end in "p=", so callers append the page parameter value themselves.
   */
  public static String netPageUrl1 = "http://contactsapp-net.example/app/page1.aspx?p=";
  public static String netPageUrl2 = "http://contactsapp-net.example/app/page2.aspx?p=";

  private static String versionInfoPath = "versioninfo.php";
  private static String eulaUrl = "http://www.contactsapp.example/eula/eula_v4.php?p=2&mcc=";
  private static String troubleshootUrl = "http://www.contactsapp.example/troubleshoot.php?p=2&mcc=";
  /**
   * The document addresses end in "mcc=" and take the mcc, then "&l=" and the language.
   */
  private static String privacyUrl = "http://www.contactsapp.example/eula/pp.php?p=2&mcc=";
  private static String termsUrl = "http://www.contactsapp.example/eula/tos.php?p=2&mcc=";

  public static String getSsiUrl() {
    return apiBase + ssiPath;
  }

  /**
   * Example: getPrivacyUrl("310", "en") returns privacyUrl followed by "310&l=en". Neither
   * argument is encoded, and a null argument becomes the text "null".
   */
  public static String getPrivacyUrl(String mcc, String language) {
    return privacyUrl + mcc + "&l=" + language;
  }

  public static String getSctUrl() {
    return apiBase + sctPath;
  }

  public static String getTermsUrl(String mcc, String language) {
    return termsUrl + mcc + "&l=" + language;
  }

  public static String getSrcUrl() {
    return apiBase + srcPath;
  }

  public static String getTroubleshootUrl(String mcc, String language) {
    return troubleshootUrl + mcc + "&l=" + language;
  }

  public static String getCidUrl() {
    return apiBase + cidPath;
  }

  public static String getDlaUrl() {
    return apiBase + dlaPath;
  }

  public static String getSpmUrl() {
    return apiBase + spmPath;
  }

  public static String getVcvUrl() {
    return apiBase + vcvPath;
  }

  public static String getObsUrl() {
    return apiBase + obsPath;
  }

  public static String getUprUrl() {
    return apiBase + uprPath;
  }

  public static String getRsiUrl() {
    return apiBase + rsiPath;
  }

  public static String getRctUrl() {
    return apiBase + rctPath;
  }
}
