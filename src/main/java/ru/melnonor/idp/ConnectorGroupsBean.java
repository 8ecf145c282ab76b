package ru.melnonor.idp;

import javax.ejb.Stateless;

/**
 * Сессионный бин групп соединителей. Удалённый интерфейс методов не объявляет.
 */
@Stateless
public class ConnectorGroupsBean implements ConnectorGroupsBeanRemote {

}
