/*
 * Stores, for each ordered pair of connector ids, the highest packet id recorded, keyed by a
 * LastPacketPK built from the two ids. Reads go through the inherited read-only lookup. Removal is
 * by connector id on either side. Writes use native SQL that either inserts the pair or raises its
 * packet id.
 */
package ru.melnonor.idp.facades;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import ru.melnonor.idp.entities.LastPacket;
import ru.melnonor.idp.entities.LastPacketPK;

@Stateless
public class LastPacketFacade extends AbstractFacade<LastPacket> {

    @PersistenceContext(unitName = "ru.melnonor.idp_PU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public LastPacketFacade() {
        super(LastPacket.class);
    }

    public LastPacket findReadOnly(int from, int to) {
        return findReadOnly(new LastPacketPK(from, to));
    }

    public void deleteByConnector(int id) {
        // One parameter is bound to both sides, so a row is matched when the connector is its
        // source, its target or both, and each matching row is removed once.
        List<LastPacket> list = getEntityManager().createQuery("select lp from LastPacket lp where lp.lastPacketPK.fromId = :id or lp.lastPacketPK.toId = :id", LastPacket.class)
                .setParameter("id", id)
                .getResultList();
            list.forEach((lp) -> {
                remove(lp);
            });
    }

    /**
     * Check-then-write: the update only ever raises packet_id because of the packet_id < id
     * condition, so saving 5 over a stored 7 leaves 7. A pair not yet stored is inserted with id
     * as given.
     */
    public void save(int from, int to, long id) {
        boolean exists = !em.createNativeQuery("select 1 from last_packets where from_id = " + from + " and to_id = " + to).getResultList().isEmpty();
        if (exists) {
            em.createNativeQuery("update last_packets set packet_id = " + id + " where from_id = " + from + " and to_id = " + to + " and packet_id < " + id).executeUpdate();
        } else {
            em.createNativeQuery("insert into last_packets (from_id, to_id, packet_id) values (" + from + ", " + to + ", " + id + ")").executeUpdate();
        }
    }
}
