/*
 * Prints the version string loaded by ProductInfo; main1 is a separate entry point that reports
 * locales having their own monitoring message bundle.
 */
package ru.melnonor;

import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

public class App {

  public static void main(String[] args) {
    System.out.println(ProductInfo.VERSION);
  }

  public static void main1(String[] args) {
    Locale[] availableLocales = Locale.getAvailableLocales();
    for (Locale locale : availableLocales) {
      ResourceBundle bundle = ResourceBundle.getBundle("ru.melnonor.georitm.i18n.monitoring.messages", locale);
      // getBundle falls back to a parent or default bundle, so this equality keeps only locales
      // whose bundle matches them exactly.
      if (Objects.equals(locale, bundle.getLocale())) {
        System.out.println(locale.toString() + " | " + locale.getCountry() + " | " + locale.getDisplayCountry() + " | " + locale.getDisplayLanguage() + " | " + locale.getDisplayName() + " | " + locale.getDisplayVariant() + " | " + locale.getISO3Country() + " | " + locale.getISO3Language() + " | " + locale.getLanguage() + " | " + locale.getVariant());
      }
    }
  }
}
