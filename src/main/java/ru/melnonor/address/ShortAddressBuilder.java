/*
 * Assembles a comma-separated address from street, house, building and flat, prefixing each
 * numbered part with a locale-specific abbreviation from a resource bundle. Parts are set through
 * setters or by type name via setAddressPart. Build then appends the non-null parts in a fixed
 * order to a buffer that subclasses also write to.
 */
package ru.melnonor.address;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class ShortAddressBuilder {

  /**
   * Bundles are cached per locale across all instances; ConcurrentHashMap allows builders to be
   * created from several threads.
   */
  private final static Map<Locale, ResourceBundle> ADDRESS_PARTS = new ConcurrentHashMap<>();
  private final ResourceBundle bundle;
  protected final StringBuilder builder = new StringBuilder();
  protected String street;
  private String house;
  private String building;
  private String flat;

  public ShortAddressBuilder(Locale locale) {
    locale = Optional.ofNullable(locale).orElse(Locale.getDefault());
    bundle = ADDRESS_PARTS.computeIfAbsent(locale, key -> ResourceBundle.getBundle("ru/melnonor/commons/address/address", key));
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public void setHouse(String house) {
    this.house = house;
  }

  public void setBuilding(String building) {
    this.building = building;
  }

  public void setFlat(String flat) {
    this.flat = flat;
  }

  public void setAddressPart(String type, String data) {
    switch (type) {
      case "Street":
        setStreet(data);
        break;
      case "House":
        setHouse(data);
        break;
      case "Building":
        setBuilding(data);
        break;
      case "AppNumber":
        setFlat(data);
        break;
      default:
        break;
    }
  }

  public String build() {
    addStreet();
    addAddressPart("house", house);
    addAddressPart("building", building);
    addAddressPart("flat", flat);

    return builder.toString();
  }

  protected void addStreet() {
    if (street != null) {
      builder.append(street);
    }
  }

  private void addAddressPart(String abbrKey, String data) {
    if (data != null) {
      // The bundle value for a key such as "house.abbr" is prepended with no separator; a missing
      // key makes getString throw MissingResourceException.
      data = bundle.getString(abbrKey.concat(".abbr")).concat(data);
      if (builder.length() == 0) {
        builder.append(data);
      } else {
        builder.append(", ").append(data);
      }
    }
  }
}
