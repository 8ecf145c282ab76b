/*
 * Handles User entities: lookup by login, collecting a user tree through parent links, and create
 * and update from loosely typed maps. findAllChildren walks the hierarchy level by level with one
 * query per level, recursing on each new level until none is found. create checks the login's
 * uniqueness, and update changes only the fields present in the map.
 */
package ru.melnonor.idp.facades;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

import ru.melnonor.idp.entities.User;

@Stateless
public class UserFacade extends AbstractFacade<User> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public UserFacade() {
        super(User.class);
    }

    /**
     * Uses the named query User.findByLogin. It returns null when no user matches, instead of
     * passing NoResultException on.
     */
    public User findByUsername(String username) {
        try {
            return (User) getEntityManager().createNamedQuery("User.findByLogin").setParameter("login", username).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Returns the given users together with all their descendants. For example, if A has children
     * B and C, and B has child D, the call with {A} finds {B,C}, then {D}, then nothing, and
     * returns {A,B,C,D}. A null or empty argument gives an empty set.
     */
    public Set<User> findAllChildren(Collection<User> users) {
        if (users == null || users.isEmpty()) {
            return Collections.emptySet();
        }
        // Finds the direct children of the given users by matching idParent against their ids.
        Set<User> ret = getEntityManager().createQuery("select u from User u where u.idParent in :userIds", User.class)
                .setParameter("userIds", users.stream().map(User::getId).collect(Collectors.toList()))
                .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                .getResultList()
                .stream()
                .collect(Collectors.toSet());
        // Recursion stops at the first level with no children.
        if (!ret.isEmpty()) {
            ret.addAll(findAllChildren(ret));
        }
        // Adds the input users, so every level of the result includes its own roots.
        ret.addAll(users);

        return ret;
    }

    /**
     * login and password must be present, or IllegalArgumentException is thrown. A login that
     * already exists is rejected before the entity is built.
     */
    public User create(Map<String, Object> m, User parent) {
        String login = (String) Optional.ofNullable(m.get("login")).orElseThrow(() -> new IllegalArgumentException("login is not specified"));
        if (findByUsername(login) != null) {
            throw new IllegalArgumentException("User exists: " + login);
        }
        String password = (String) Optional.ofNullable(m.get("password")).orElseThrow(() -> new IllegalArgumentException("password is not specified"));
        User user = new User();
        user.setLogin(login);
        user.setPassword(password);
        user.setParentId(parent);
        create(user);
        // flush writes the insert now, so database errors surface inside this call and not at
        // commit.
        flush();
        return user;
    }

    /**
     * id must be present and refer to an existing user. login and password stay as they are when
     * their keys are absent from the map.
     */
    public User update(Map<String, Object> m) {
        Integer id = (Integer) Optional.ofNullable(m.get("id")).orElseThrow(() -> new IllegalArgumentException("id is not specified"));
        User user = Optional.ofNullable(find(id)).orElseThrow(() -> new IllegalArgumentException("user not found: " + id));

        // getOrDefault falls back only when the key is absent. A key that is present with a null
        // value sets the field to null.
        user.setLogin((String) m.getOrDefault("login", user.getLogin()));
        user.setPassword((String) m.getOrDefault("password", user.getPassword()));
        edit(user);
        return user;
    }

}
