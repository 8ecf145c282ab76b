/*
 * Marks an EJB remote business interface that declares no methods.
 */
package ru.melnonor.idp;

import javax.ejb.Remote;

@Remote
public interface SessionsBeanRemote {

}
