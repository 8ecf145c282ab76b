package ru.melnonor.idp;

import java.security.Principal;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import ru.melnonor.idp.entities.User;
import ru.melnonor.idp.facades.UserFacade;

/**
 * Сессионный бин текущего пользователя: пользователь берётся по принципалу контейнера.
 *
 * @see UserFacade
 */
@Stateless
@LocalBean
public class IDPAuthBean implements IDPAuthBeanRemote {

    @Resource
    private SessionContext sessionContext;

    @EJB
    private UserFacade userFacade;

    /**
     * Текущий пользователь.
     *
     * @return пользователь, под которым выполнен вход
     * @throws SecurityException если вход не выполнен (анонимный принципал или нет такого пользователя)
     */
    @Override
    public User getCurrentUser() {
        Principal p = sessionContext.getCallerPrincipal();
        User u = p == null ? null : userFacade.findByUsername(p.getName());
        if (u == null) {
            throw new SecurityException("not logged in");
        }
        return u;
    }

}
