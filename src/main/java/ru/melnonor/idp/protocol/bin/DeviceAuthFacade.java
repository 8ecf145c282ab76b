/*
 * Authenticates a device against a contact record or a voyager object record. It tries the IMEI
 * first and falls back to the object id, returning an AuthResult that holds the outcome and the id
 * of the matched record. When a record is found by IMEI, that record alone decides the outcome.
 * Only when no record has the IMEI is the id tried; a matching password there stores the given
 * IMEI on a record that has none. All lookups and the IMEI write go through the two injected
 * facades.
 */
package ru.melnonor.idp.protocol.bin;

import javax.ejb.EJB;
import javax.ejb.Singleton;

import ru.melnonor.contact.entities.ContactObj;
import ru.melnonor.dbcontroller.entities.Obj;
import ru.melnonor.idp.protocol.bin.facade.ContactObjectFacade;
import ru.melnonor.idp.protocol.bin.facade.VoyagerObjectFacade;

/**
 * Under the EJB default of container-managed concurrency with a write lock, calls on this single
 * instance run one at a time.
 */
@Singleton
public class DeviceAuthFacade {

    @EJB
    private VoyagerObjectFacade voyagerObjectFacade;

    @EJB
    private ContactObjectFacade contactObjectFacade;

    /**
     * WRONG_IMEI comes only from the id path: the password matched, but the record already holds
     * an IMEI other than the one just looked up.
     */
    public enum AuthResultEnum {WRONG_PASSWORD, NOT_FOUND, WRONG_IMEI, OK}

    /**
     * Immutable outcome. oid is the id of the matched record, or the requested oid when the result
     * is NOT_FOUND.
     */
    public static class AuthResult {
        private final AuthResultEnum result;
        private final int oid;

        public AuthResult(AuthResultEnum r, int oid) {
            result = r;
            this.oid = oid;
        }

        public AuthResultEnum getResult() {
            return result;
        }

        public int getOid() {
            return oid;
        }
    }

    private void reloadContactPassword(int oid, DeviceAuthMap.DeviceAuthInfo d) {

    }

    private void reloadVoyagerPassword(int oid, DeviceAuthMap.DeviceAuthInfo d) {

    }

    /**
     * Example: the IMEI is unknown and oid 42 exists with password "p" and no IMEI. Calling with
     * "p" returns OK with 42 and stores the IMEI, so the next call succeeds on the IMEI path.
     * Calling with "q" returns WRONG_PASSWORD with 42.
     */
    public AuthResult authContactDevice(String imei, int oid, String password) {
        // Пробуем по IMEI
        ContactObj o = contactObjectFacade.findByImei(imei);
        if (null != o) {
            // A null password never matches, and the comparison is exact and case-sensitive.
            if (null != password && password.equals(o.getInetpassword())) {
                return new AuthResult(AuthResultEnum.OK, o.getId());
            }
            // Пароль не подошел
            return new AuthResult(AuthResultEnum.WRONG_PASSWORD, o.getId());
        }

        // Пробуем по OID
        o = contactObjectFacade.find(oid);
        if (null != o) {
            if (null != password && password.equals(o.getInetpassword())) {
                // The IMEI is bound only after a successful password check, so a wrong password
                // cannot claim a record.
                if (null == o.getImei()) { // Запоминаем IMEI
                    contactObjectFacade.setImeiForOid(o.getId(), imei);
                    return new AuthResult(AuthResultEnum.OK, o.getId());
                } else {                   // Объект найден, IMEI отличается
                    return new AuthResult(AuthResultEnum.WRONG_IMEI, o.getId());
                }
            } else {
                // Пароль не подошел
                return new AuthResult(AuthResultEnum.WRONG_PASSWORD, o.getId());
            }
        }

        // Объект не найден
        return new AuthResult(AuthResultEnum.NOT_FOUND, oid);
    }

    /**
     * Same order and outcomes as authContactDevice, but against voyager objects through
     * voyagerObjectFacade.
     */
    public AuthResult authVoyagerDevice(String imei, int oid, String password) {
        // Пробуем по IMEI
        Obj o = voyagerObjectFacade.findByImei(imei);
        if (null != o) {
            if (null != password && password.equals(o.getInetpassword())) {
                return new AuthResult(AuthResultEnum.OK, o.getId());
            }
            // Пароль не подошел
            return new AuthResult(AuthResultEnum.WRONG_PASSWORD, o.getId());
        }

        // Пробуем по OID
        o = voyagerObjectFacade.find(oid);
        if (null != o) {
            if (null != password && password.equals(o.getInetpassword())) {
                if (null == o.getImei()) { // Запоминаем IMEI
                    voyagerObjectFacade.setImeiForOid(o.getId(), imei);
                    return new AuthResult(AuthResultEnum.OK, o.getId());
                } else {                   // Объект найден, IMEI отличается
                    return new AuthResult(AuthResultEnum.WRONG_IMEI, o.getId());
                }
            } else {
                // Пароль не подошел
                return new AuthResult(AuthResultEnum.WRONG_PASSWORD, o.getId());
            }
        }

        // Объект не найден
        return new AuthResult(AuthResultEnum.NOT_FOUND, oid);
    }

    public int preloadContactPasswords() {
        return 0;
    }

    public int preloadVoyagerPasswords() {
        return 0;
    }

}
