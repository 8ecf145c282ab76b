/*
 * Generic data-access base that a subclass binds to one entity class and one EntityManager. Every
 * operation delegates to that manager. The JPQL that lists all rows is built from the class's
 * simple name, so that name must match the entity name. The read-only variants pass the
 * EclipseLink READ_ONLY hint, so the objects they return are not tracked for changes.
 */
package ru.melnonor.idp.facades;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.eclipse.persistence.config.HintValues;
import org.eclipse.persistence.config.QueryHints;

/**
 * Common CRUD operations of the facades over one entity class.
 */
public abstract class AbstractFacade<T> {

    private final Class<T> entityClass;

    public AbstractFacade(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    protected abstract EntityManager getEntityManager();

    public void create(T entity) {
        getEntityManager().persist(entity);
    }

    /**
     * Discards the managed copy that merge returns. Merge does not attach the argument, so a
     * caller that keeps working with the entity should use upsert's result.
     */
    public void edit(T entity) {
        getEntityManager().merge(entity);
    }

    public T upsert(T entity) {
        return getEntityManager().merge(entity);
    }

    /**
     * Removes the entity also when it is detached or was never loaded: its row is looked up by
     * identifier first. Does nothing when there is no such row.
     */
    public void remove(T entity) {
        EntityManager em = getEntityManager();
        if (em.contains(entity)) {
            em.remove(entity);
            return;
        }
        // Reads the mapped identifier from the entity's fields. A null id means the entity has no
        // row yet, so nothing is removed.
        Object id = em.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
        if (id != null) {
            removeByIdentifier(id);
        }
    }

    public void removeAll(Collection<T> entities) {
        if (entities != null) {
            entities.forEach(this::remove);
        }
    }

    public void removeByIdentifier(Object id) {
        T entity = getEntityManager().find(entityClass, id);
        if (entity != null) {
            getEntityManager().remove(entity);
        }
    }

    public T find(Object id) {
        return getEntityManager().find(entityClass, id);
    }

    public T findReadOnly(Object id) {
        // With the READ_ONLY hint the returned object is not registered for change tracking, so
        // edits made to it are not written back.
        return getEntityManager().find(entityClass, id, Collections.singletonMap(QueryHints.READ_ONLY, (Object) HintValues.TRUE));
    }

    public List<T> findAll() {
        return getEntityManager().createQuery("select e from " + entityClass.getSimpleName() + " e", entityClass)
                .getResultList();
    }

    public List<T> findAllReadOnly() {
        return getEntityManager().createQuery("select e from " + entityClass.getSimpleName() + " e", entityClass)
                .setHint(QueryHints.READ_ONLY, HintValues.TRUE)
                .getResultList();
    }

    /**
     * May return an uninitialised proxy without touching the database; a missing row shows up as
     * EntityNotFoundException when the proxy is first used, not here.
     */
    public T getReference(Object id) {
        return getEntityManager().getReference(entityClass, id);
    }

    public void refresh(T entity) {
        getEntityManager().refresh(entity);
    }

    public void flush() {
        getEntityManager().flush();
    }
}
