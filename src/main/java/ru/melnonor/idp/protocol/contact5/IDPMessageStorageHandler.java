/*
 * Stores inbound device messages and tracks device sessions for this protocol. onMessages has
 * IDPMessageStorageHelperBean persist a batch and only then queues it on IDPMessageQueueHolder, so
 * queued messages already carry their stored ids. onSessionOpened resolves or auto-creates the
 * device object, stores a Session row, caches it by imei and drops any offline timer in
 * OnlineController. onSessionClosed stamps the disconnect time, merges the cached session and may
 * arm that timer again.
 */
package ru.melnonor.idp.protocol.contact5;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPInboundMessageHandler;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.connector.routing.IDPMessageRoutingHandler;
import ru.melnonor.idp.controllers.OnlineController;
import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.entities.Session;
import ru.melnonor.idp.facades.ConnectorFacade;
import ru.melnonor.idp.facades.ObjFacade;
import ru.melnonor.idp.facades.SessionFacade;
import ru.melnonor.idp.protocol.bin.DeviceSessionsBean;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.sessioncache.SessionCacheBean;

@Stateless
@LocalBean

public class IDPMessageStorageHandler extends IDPInboundMessageHandler {
    private final static Logger logger = Logger.getLogger(IDPMessageStorageHandler.class.getName());

    @EJB
    private OnlineController onlineController;
    @EJB
    private ConnectorFacade connectorFacade;
    @EJB
    private SessionFacade sessionFacade;
    @EJB
    private ObjFacade objFacade;
    @EJB
    private DeviceSessionsBean binDeviceSession;
    @EJB
    private IDPMessageQueueHolder queueHolder;
    @EJB
    private IDPMessageRoutingHandler iDPMessageRoutingHandler;
    @EJB
    private SessionCacheBean sessionCacheBean;
    @EJB
    private IDPMessageStorageHelperBean idpMessageStorageHelperBean;
    
    /**
     * Store messages in DB and put them into the processing queue.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public boolean onMessages(IDPConnector connector, String sid, Long imei,
                              IDPMessage[] messages) throws IDPMessageHandlerException {
        logger.log(Level.FINE, "onMessages(): start for {0}, sid = {1}, imei = {2}, {3}",
                new Object[]{ connector, sid, String.valueOf(imei), messages.length });
        // Persisting comes first. The helper throws IDPNoDbSessionException when sid has no stored
        // session, so then no message is queued. On success it has set each message's id and
        // receive date before addAll runs.
        idpMessageStorageHelperBean.processMessages(sid, imei, messages);
        queueHolder.addAll(messages);
        logger.log(Level.FINE, "onMessages(): finish for {0}, sid = {1}, imei = {2}, {3}",
                new Object[]{ connector, sid, String.valueOf(imei), messages.length });

        return true;

    }
    
    /**
     * Create new DB session and link it with existing sid.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void onSessionOpened( IDPConnector connector, String sid, ObjIdent ident, SessionProps props ) {
        logger.log( Level.FINE, "onSessionOpened(): start for {0}, sid = {1}, {2}, {3}",
                new Object[] { connector, sid, ident, props } );
        Session s = new Session();
        s.setConnectedAt( new Date() );
        s.setConnectorId( connectorFacade.getReference( connector.getId() ) );

        // When the ident asks to reuse an existing imei, the account code is matched first, and a
        // unique match overwrites the ident's imei, which later becomes the cache key. Otherwise
        // the object is looked up by the ident's imei.
        Obj o = null;
        if ( ident.isUseExistingImei() ) {
            o = findExistingImei(ident.getAccountCode());
        }
        if ( o != null ) {
            ident.setImei( o.getImei() );
        } else {
            o = objFacade.find( ident.getImei() );
        }
        // An unknown imei creates a device object named after it, e.g. imei 123 gives
        // "auto-created 123", with firmware from props when present. The flush writes it before
        // the session below refers to it.
        if ( null == o ) {
            o = new Obj();
            o.setName( "auto-created " + ident.getImei() );
            o.setImei( ident.getImei() );
            if ( null != props && null != props.getFirmware() ) {
                o.setFirmware( props.getFirmware() );
            } else {
                o.setFirmware( null );
            }
            objFacade.create( o );
            objFacade.flush();
        } else if ( null != props && null != props.getFirmware() ) {
            o.setFirmware( props.getFirmware() );
        }
        // The account code flows both ways: a code in the ident overwrites the object's extId,
        // otherwise the stored extId is copied into the ident for the caller.
        if ( null != ident.getAccountCode() ) {
            o.setExtId( ident.getAccountCode() );
        } else {
            ident.setAccountCode( o.getExtId() );
        }

        s.setImei( o );
        s.setUuid( sid );
        // The session is flushed before it is linked into the object's collection and cached under
        // the resolved imei.
        sessionFacade.create( s );
        sessionFacade.flush();
        o.getSessionCollection().add( s );
        sessionCacheBean.put( ident.getImei(), s );

        // A null props counts as wanting the offline check. In that case the device is connected,
        // so any pending offline timer for the imei is dropped.
        if ( null == props || props.isCheckOfflineTimeout() ) {
            onlineController.dropTimer( ident.getImei() );
        }

        logger.log( Level.FINE, "onSessionOpened(): finish for {0}, sid = {1}, {2}, {3}",
                new Object[] { connector, sid, ident, props } );
    }

    @Override
    public void onSessionClosed( IDPConnector connector, String sid, ObjIdent ident, SessionProps props ) {
        logger.log( Level.FINE, "onSessionClosed(): start for {0}, sid = {1}, {2}, {3}",
                new Object[] { connector, sid, ident, props } );
        Long imei = ident.getImei();

        // An unknown sid skips the disconnect stamp and cache merge, but the account code and
        // timer steps still run.
        Session s = sessionFacade.find( sid );
        if ( s != null ) {
            s.setDisconnectedAt( new Date() );
            sessionFacade.edit( s );
            Session merged = sessionCacheBean.merge( ident.getImei(), s );
            logger.log( Level.FINE, "onSessionClosed(): for imei = {0}; merged session = {1}",
                    new Object[] { String.valueOf( imei ), merged } );
        }

        if ( ident.getAccountCode() != null ) {
            Obj o = objFacade.find( imei );
            if ( o != null ) {
                o.setExtId( ident.getAccountCode() );
            }
        }

        if ( props == null || props.isCheckOfflineTimeout() ) {
            // A timer is armed only when fewer than two sessions are counted and the connector's
            // offline timeout is positive. For example, a count of 1 with a timeout of 300 arms
            // it, while a count of 2 or a null or zero timeout does not. A missing account code is
            // passed as 0.
            int numSessions = binDeviceSession.getSessionsCount( imei );
            logger.log( Level.FINE, "onSessionClosed(): for imei = {0}; sessions count = {1}",
                    new Object[] { String.valueOf( imei ), numSessions } );
            if ( numSessions < 2 ) {
                Long timeout = connector.getOfflineTimeout();
                if ( null != timeout && timeout > 0 ) {
                    logger.log( Level.FINE, "onSessionClosed(): add timer for imei = {0}; timeout = {1}",
                            new Object[] { String.valueOf( imei ), timeout } );
                    AcidEncoder.AcidCode code = AcidEncoder.decode( connector.getString( "disconnect.alert.event" ) );
                    int accountCode = null == ident.getAccountCode() ? 0 : ident.getAccountCode();
                    onlineController.setTimer( imei, accountCode, connector, timeout, code );
                }
            }
        }

        logger.log( Level.FINE, "onSessionClosed(): finish for {0}, sid = {1}, {2}, {3}",
                new Object[] { connector, sid, ident, props } );

    }

    @Override
    public void onTouchMemory(IDPConnector connector, Long imei, String tmKey) {
        iDPMessageRoutingHandler.onTouchMemory(connector, imei, tmKey);
    }

    /**
     * Check password to access the account for the phone with the specified imei.
     */
    public boolean checkPasswordForImei(Long imei, String password ) {
        // Access is granted when the imei has no object or the stored password is null or blank
        // after trimming. Otherwise the given password must equal the stored one exactly. The
        // refresh rereads the object, so a password changed in the database after loading is used.
        Obj o = objFacade.find( imei );
        if ( null == o )
            return true;
        objFacade.refresh( o );
        if ( null == o.getPassword() )
            return true;
        if ( "".equals( o.getPassword().trim() ) )
            return true;
        return password.equals( o.getPassword() );
    }

    /** 
     * Change external ID (account code) of the object with the specified imei.
     */
    public void changeExtIdForImei(Long imei, int extId) {
        Obj o = objFacade.find( imei );
        o.setExtId( extId );
        objFacade.edit( o );
        objFacade.flush();
    }
    
    /**
     * Если на счет осуществляет вход не IMEI, а другой идентификатор, то
     * нужно найти IMEI от которого должно прийти телодвижение.
     */
    private Obj findExistingImei( Integer extId ) {
        // Objects with the account code are kept only if their imei string is shorter than 16
        // characters, and one is returned only when exactly one remains. For example, matches with
        // 15- and 16-digit imeis yield the 15-digit one, while two 15-digit matches yield null.
        List<Obj> objs = objFacade.findByExtId( extId );
        if ( !objs.isEmpty() ) {
            objs = objs.stream()
                    .filter( obj -> String.valueOf( obj.getImei() ).length() < 16 )
                    .collect( Collectors.toList() );
            if ( objs.size() == 1 )
                return objs.get( 0 );
        }
        return null;
    }

}
