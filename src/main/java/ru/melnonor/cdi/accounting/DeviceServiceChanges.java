/*
 * Describes a service change that either allows or denies devices, holding Long identifier sets
 * grouped by a string key. Instances come only from the allow and deny factories, which return
 * null when Maps.isValid rejects the input, so callers must check for null.
 */
package ru.melnonor.cdi.accounting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.melnonor.util.Maps;

/**
 * Данные об изменении списка устройств, перечиленных в услуге.
 */
public class DeviceServiceChanges implements Serializable {
  private static final long serialVersionUID = 1L;

  private final ServiceChangeType type;
  private final Map<String, Set<Long>> idents = new HashMap<>();

  public static DeviceServiceChanges allow(Map<String, Set<Long>> idents) {
    if (Maps.isValid(idents)) {
      return new DeviceServiceChanges(ServiceChangeType.ALLOW, idents);
    }

    return null;
  }

  public static DeviceServiceChanges deny(Map<String, Set<Long>> idents) {
    if (Maps.isValid(idents)) {
      return new DeviceServiceChanges(ServiceChangeType.DENY, idents);
    }

    return null;
  }

  private DeviceServiceChanges(ServiceChangeType type, Map<String, Set<Long>> idents) {
    this.type = type;
    // Entries are copied into this object's own map, so later puts into the caller's map are not
    // seen, though the sets themselves are shared.
    this.idents.putAll(idents);
  }

  public ServiceChangeType getType() {
    return type;
  }

  public Map<String, Set<Long>> getIdents() {
    return idents;
  }

  public boolean isAllow() {
    return type == ServiceChangeType.ALLOW;
  }

  public boolean isValid() {
    return type != null && Maps.isValid(idents);
  }

  @Override
  public String toString() {
    return "DeviceServiceChanges{" +
      "type=" + type +
      ", idents=" + idents +
      '}';
  }
}
