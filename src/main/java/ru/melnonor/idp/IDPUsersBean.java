/*
 * Manages the tree of users beneath the caller: listing, creating, updating and deleting
 * subordinate users, and changing the caller's own password. IDPAuthBean supplies the current
 * user, which scopes list, create and delete. userMapper flattens users to the same map shape for
 * list, create and update. Deletion goes depth-first, removing each user's connector groups and
 * their connectors before detaching the user from its parent.
 */
package ru.melnonor.idp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.ConnectorGroup;
import ru.melnonor.idp.entities.User;
import ru.melnonor.idp.facades.ConnectorGroupFacade;
import ru.melnonor.idp.facades.UserFacade;

/**
 * Всяческие действия с пользователями
 */
@Stateless
public class IDPUsersBean implements IDPUsersBeanRemote {

    @EJB
    private UserFacade userFacade;
    @EJB
    private ConnectorGroupFacade connectorGroupFacade;
    @EJB
    private ConnectorsBean connectorsBean;
    @EJB
    private IDPAuthBean authBean;
    
    /**
     * Возвращает список подчинённых (created by) пользователей рекурсивно. Это сразу
     * всех созданных прямо и через других подчинённых рекурсивно. 
     * @return 
     */
    @Override
    public Collection<Map<String, Object>> list() {
        // The current user is the root of the search; findAllChildren is given a one-element list
        // with that user.
        User u = authBean.getCurrentUser();
        // The result contains the caller, so the filter drops them, leaving only subordinates,
        // sorted by login.
        return userFacade.findAllChildren(Arrays.asList(u))
                .stream()
                .filter(cu->!u.equals(cu))
                .sorted((u1, u2)->u1.getLogin().compareTo(u2.getLogin()))
                .map(userMapper)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> create(Map<String, Object> m) {
        // The new user is created under the caller, who is passed in as its creator.
        return userMapper.apply(userFacade.create(m, authBean.getCurrentUser()));
    }

    @Override
    public Map<String, Object> update(Map<String, Object> m) {
        return userMapper.apply(userFacade.update(m));
    }

    /**
     * Удаляет значку и всё его хозяйство (всё что прямо и явно создано для значки, подчинённые 
     * вручную прописываются)
     * @param u 
     */
    @Override
    public void delete(User u) {
        // The user is reloaded by id, so the checks and cascade below work on the stored state,
        // not on the argument.
        u = userFacade.find(u.getId());
        // Only descendants of the current user may be deleted; anyone outside that tree is
        // rejected.
        if (!userFacade.findAllChildren(Arrays.asList(authBean.getCurrentUser())).contains(u)) {
            throw new IllegalArgumentException("user is not subordinate");
        }
        // A user with no parent is a root and is never deleted.
        if (u.getParentId() == null) {
            throw new IllegalArgumentException("can not delete root");
        }
        // Children are deleted first, each with the same checks. The collection is copied because
        // each nested delete removes the child from this user's collection at the parent-detach
        // step.
        new ArrayList<User>(u.getUserCollection()).stream().forEach(cu->delete(cu));
        if (u.getConnetorGroupCollection() != null) {
            for (ConnectorGroup cg : u.getConnetorGroupCollection()) {
                if (cg.getConnectorCollection() != null) {
                    for (Connector c : cg.getConnectorCollection()) {
                        // Each connector goes through ConnectorsBean rather than a plain facade
                        // remove, so its own cleanup runs before the group is removed.
                        connectorsBean.delete(c);
                    }
                    cg.getConnectorCollection().clear();
                }
                connectorGroupFacade.remove(cg);
            }
            u.getConnetorGroupCollection().clear();
        }
        // The user is detached from the parent's collection before removal, so the parent no
        // longer holds the removed entity.
        u.getParentId().getUserCollection().remove(u);
        userFacade.remove(u);
    }

    /**
     * Установить новый пароль для себя
     * @param newPassword 
     */
    @Override
    public void changePassword(String newPassword) {
        // Both null and "" are rejected; any other string is stored as given.
        if (newPassword == null || newPassword.isEmpty()) {
            throw new IllegalArgumentException("empty password");
        }
        User u = authBean.getCurrentUser();
        u.setPassword(newPassword);
        userFacade.edit(u);
    }

    /**
     *  Преобразует в JSON формат
     */        
    private final Function<? super User, ? extends Map<String, Object>> userMapper =  (User u)->{
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", u.getId());
        m.put("login", u.getLogin());        
        // Root users have no parent, so their map has no "parentId" key.
        if (u.getParentId() != null) {
            m.put("parentId", u.getParentId().getId());
        }
        return m;
    };     
    
}
