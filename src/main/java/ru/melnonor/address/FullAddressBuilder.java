/*
 * Extends the short builder so the address starts with country and city, then street, house,
 * building and flat, all comma-separated.
 */
package ru.melnonor.address;

import java.util.Locale;

public class FullAddressBuilder extends ShortAddressBuilder {
  private String country;
  private String city;

  public FullAddressBuilder(Locale locale) {
    super(locale);
  }

  @Override
  public String build() {
    // Country and city must reach the shared buffer before super.build(), which appends street and
    // the numbered parts after them.
    addCountry();
    addCity();

    return super.build();
  }

  @Override
  protected void addStreet() {
    // Unlike the parent, adds a comma before the street when country or city already filled the
    // buffer, e.g. "Russia, Moscow, Lenina".
    if (street != null) {
      if (builder.length() == 0) {
        builder.append(street);
      } else {
        builder.append(", ".concat(street));
      }
    }
  }

  private void addCountry() {
    if (country != null) {
      builder.append(country);
    }
  }

  private void addCity() {
    if (city != null) {
      if (builder.length() == 0) {
        builder.append(city);
      } else {
        builder.append(", ".concat(city));
      }
    }
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setCity(String city) {
    this.city = city;
  }

  @Override
  public void setAddressPart(String type, String data) {
    switch (type) {
      case "Country":
        setCountry(data);
        break;
      case "City":
        setCity(data);
        break;
      default:
        super.setAddressPart(type, data);
    }
  }
}
