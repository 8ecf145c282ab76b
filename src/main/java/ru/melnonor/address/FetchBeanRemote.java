/*
 * Remote EJB contract for fetching values by object id or coordinates plus data source and key,
 * saving maps, and finding address records.
 */
package ru.melnonor.address;

import java.util.Map;

import javax.ejb.Remote;

@Remote
public interface FetchBeanRemote {

  String fetch(int objectId, String dataSourceId, String key);

  String fetch(double lat, double lon, String dataSourceId, String key);

  Map fetch(Map params);

  void save(Map value);

  Map<String, Object> findByAddress(String city, String street, String house);

  Map<String, Object> find(Map<String, Object> params);
}
