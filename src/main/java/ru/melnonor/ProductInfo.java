package ru.melnonor;

import java.io.InputStream;
import java.util.Properties;

/**
 * Класс для получения информации о версии приложения.
 */
public class ProductInfo {
  /**
   * Версия, заданная в resources/version.properties
   */
  public static String VERSION = "Unknown";
  /**
   * Дата сборки, заданная в resources/version.properties
   */
  public static String BUILD_DATE = "Unknown";

  static {
    // A missing resource yields a null stream, so load throws and both fields stay "Unknown". A
    // missing key yields an empty string instead.
    try (InputStream resourceAsStream = ProductInfo.class.getResourceAsStream("/version.properties")) {
      Properties props = new Properties();
      props.load(resourceAsStream);
      VERSION = props.getProperty("version", "");
      BUILD_DATE = props.getProperty("buildTs", "");
    } catch (Exception ignored) {
    }
  }
}
