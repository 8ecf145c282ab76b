/*
 * Builds a runnable connector object from a database Connector row. The public produce method
 * picks a branch by the connection type code (TCP, COM, DB, HTTP) and the outbound flag, and a
 * private helper per branch then picks the concrete class by the protocol code. Inbound connectors
 * get a new composite handler: a protocol-specific handler first, then the shared message storage
 * handler. Outbound connectors get a handler that wraps the shared delivery handler bean, plus a
 * message consumption controller. Only after that does produce fill in the logging attributes and
 * call setup. Any type or protocol code that is not listed ends in IDPConnectorException.
 */
package ru.melnonor.idp.connector;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.naming.InitialContext;

import ru.melnonor.idp.conf.IDPConfig;
import ru.melnonor.idp.connector.db.IDPDbOutHandler;
import ru.melnonor.idp.connector.db.IDPDbOutVoyagerConnector;
import ru.melnonor.idp.connector.gr.GeoritmConnector;
import ru.melnonor.idp.connector.gr.IDPGeoritmOutHandler;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerComposite;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.handler.delivery.IDPMessageDeliveryHandlerBean;
import ru.melnonor.idp.connector.json.domain.JsonConnectorsRegistry;
import ru.melnonor.idp.connector.json.handler.JsonHandler;
import ru.melnonor.idp.connector.metrics.IDPMetricsClientConnector;
import ru.melnonor.idp.connector.tcp.tunnel.IDPTcpTunnelInboundHandler;
import ru.melnonor.idp.controllers.BaseMessageConsumptionController;
import ru.melnonor.idp.controllers.ConsumptionControllerHelperBean;
import ru.melnonor.idp.controllers.GrMessageConsumptionController;
import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.firmware.FirmwareControllerBean;
import ru.melnonor.idp.protocol.ademco685.IDPTcpAdemco685ServerConnector;
import ru.melnonor.idp.protocol.altonika.IDPAltonikaProtocolProcessor;
import ru.melnonor.idp.protocol.altonika.IDPSerialAltonikaReceiverConnector;
import ru.melnonor.idp.protocol.altonika.IDPTcpAltonikaReceiverClientConnector;
import ru.melnonor.idp.protocol.arnavi.ArnaviServerConnector;
import ru.melnonor.idp.protocol.bin.IDPTcpBinServerConnector;
import ru.melnonor.idp.protocol.contact5.IDPContactConnectorHandler;
import ru.melnonor.idp.protocol.contact5.IDPMessageStorageHandler;
import ru.melnonor.idp.protocol.contact5.IDPTcpContact5ServerConnector;
import ru.melnonor.idp.protocol.csd.IDPSerialCsdReceiverConnector;
import ru.melnonor.idp.protocol.csd.IDPTcpCsdReceiverClientConnector;
import ru.melnonor.idp.protocol.dortransnav.DortransnavClientConnector;
import ru.melnonor.idp.protocol.dortransnav.DortransnavOutboundHandler;
import ru.melnonor.idp.protocol.egts.IDPEgtsOutboundHandler;
import ru.melnonor.idp.protocol.egts.IDPTcpEgtsClientConnector;
import ru.melnonor.idp.protocol.f1com.IDPF1ComOutboundHandler;
import ru.melnonor.idp.protocol.f1com.IDPTcpF1ComServerConnector;
import ru.melnonor.idp.protocol.inhttp.InHttpServerConnector;
import ru.melnonor.idp.protocol.mqtt.IDPMqttOutboundHandler;
import ru.melnonor.idp.protocol.mqtt.MqttClientConnector;
import ru.melnonor.idp.protocol.navtelecom.NavtelecomServerConnector;
import ru.melnonor.idp.protocol.olimpstroy.IDPOlimpstroyConnector;
import ru.melnonor.idp.protocol.ritmid.IDPRitmIDClientConnector;
import ru.melnonor.idp.protocol.ritmid.IDPRitmIDOutboundHandler;
import ru.melnonor.idp.protocol.ritmid.in.IDPRitmIDServerConnector;
import ru.melnonor.idp.protocol.sms.IDPSerialSmsReceiverConnector;
import ru.melnonor.idp.protocol.sms.IDPTcpSmsReceiverClientConnector;
import ru.melnonor.idp.protocol.soap.ods.IDPHttpSoapOdsClientConnector;
import ru.melnonor.idp.protocol.surgard.IDPTcpSurgardClientConnector;
import ru.melnonor.idp.protocol.surgard_imei.IDPTcpSurgardImeiClientConnector;
import ru.melnonor.idp.protocol.surgard_in.IDPTcpSurgardClientInConnector;
import ru.melnonor.idp.protocol.surgard_in.IDPTcpSurgardServerConnector;
import ru.melnonor.idp.protocol.surgard_v4.IDPSurgardV4OutboundHandler;
import ru.melnonor.idp.protocol.surgard_v4.IDPTcpSurgardV4ClientConnector;
import ru.melnonor.idp.protocol.surgard_v4.in.IDPTcpSurgardV4ServerConnector;
import ru.melnonor.idp.protocol.teltonika_fmb.TeltonikaFmbServerConnector;

/**
 * Инструмент создания коннекторов в зависимости от данных из таблицы Connector.
 *
 */
@Singleton(name = "IDPConnectorFactory")
@LocalBean
public class IDPConnectorFactory {

    /**
     * Shared by every consumption controller this factory creates, both the base controller and
     * the GR controller.
     */
    @EJB
    private ConsumptionControllerHelperBean consumptionControllerHelperBean;
    /**
     * Each outbound connector gets its own new handler object, but all of those handlers wrap this
     * same bean.
     */
    @EJB
    private IDPMessageDeliveryHandlerBean iDPMessageDeliveryHandlerBean; // для исходящих соединений
    /**
     * The same storage handler instance is the second element of every inbound composite, so
     * messages from all inbound connectors reach this one bean.
     */
    @EJB
    private IDPMessageStorageHandler iDPMessageStorageHandler; // для входящих соединений
    /**
     * Passed only to the BIN, METRICS and GR connectors.
     */
    @EJB
    private DeviceControlService deviceControlService;    
    /**
     * Read for the logging settings, the JSON dumps directory and the GR consumption limit.
     */
    @EJB
    private IDPConfig idpConfig;
    /**
     * Handed only to the BIN server connector.
     */
    @EJB
    private FirmwareControllerBean firmwareControllerBean;
    /**
     * Used only for the JSON protocol, whose connector comes from this registry instead of a
     * direct constructor call.
     */
    @EJB
    private JsonConnectorsRegistry jsonConnectorsRegistry;
    /**
     * Container-managed default thread factory. It goes to almost every TCP connector and to the
     * METRICS connector, and it backs each ScheduledThreadPoolExecutor built below. Serial
     * connectors and the other HTTP connectors do not receive it.
     */
    @Resource
    private ManagedThreadFactory factory;

    /**
     * Единственный метод производящий коннектор по настройкам из БД. 
     * 
     * @param c настройки
     * @return объект, который можно запускать и останавливать
     * @throws IDPConnectorException если настройки некорректны, или этот тип подключения не поддерживается
     */
    public IDPConnector produce(Connector c) throws IDPConnectorException {
        IDPConnector idpc;
        // The switch is on a String, so a null type code throws NullPointerException before any
        // branch is chosen. The protocol code is checked later, inside the helper for the chosen
        // branch.
        switch (c.getTypeId().getCode()) {
            case "TCP":
                // TCP and COM accept both directions, but the outbound COM helper has no cases and
                // always throws.
                idpc = (c.getIsOutbound()) ? produceOutboundTcp(c) : produceInboundTcp(c);
                break;
            case "COM":
                idpc = (c.getIsOutbound()) ? produceOutboundSerial(c) : produceInboundSerial(c);
                break;
            case "DB":
                // DB and HTTP rows must be outbound. An inbound row is rejected here before its
                // protocol code is looked at.
                if( ! c.getIsOutbound()) throw new IDPConnectorException("connector of this type must be outbound: " + c.getTypeId().getCode()); 
                idpc = produceOutboundDb(c);
                break;
            case "HTTP":
                if( ! c.getIsOutbound()) throw new IDPConnectorException("connector of this type must be outbound: " + c.getTypeId().getCode()); 
                idpc = produceOutboundHttp(c);
                break;
            default:
                throw new IDPConnectorException("unsupported connector type: " + c.getTypeId().getCode());
        }
        /* настройки журналирования коннектора */
        idpc.getAttributes().put("logPath", this.idpConfig.getString("ru.melnonor.idp.logging.path"));
        // The logging path and the enabled flag are copied as strings from the configuration for
        // every connector. logShell is always set to "0".
        idpc.getAttributes().put("logEnabled", this.idpConfig.getString("ru.melnonor.idp.logging.enabled"));
        idpc.getAttributes().put("logShell", "0");
        // setup runs last, so by then the connector already has its handler, its consumption
        // controller (if it has one) and the logging attributes. If setup throws, the exception
        // propagates and the connector is not returned.
        idpc.setup(c);
        return idpc;
    }

    // ====================== DB ==================================================================================

    private IDPConnector produceOutboundDb(Connector c) throws IDPConnectorException {
        IDPConnector idpc;
        switch (c.getProtocolId().getCode()) {
            case "VDB":
                // VDB is the only DB protocol that yields a connector.
                idpc = new IDPDbOutVoyagerConnector(new IDPDbOutHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), true);
                // The controller is attached inside the case because the switch has no common
                // tail.
                idpc.setMessageConsumptionController(new BaseMessageConsumptionController(consumptionControllerHelperBean, idpc));
                break;
            // CDB falls through to default, so it gets the same unsupported-protocol exception as
            // an unknown code.
            case "CDB":
            default:
                throw new IDPConnectorException("unsupported Database connector protocol: " + c.getProtocolId().getCode());
        }
        return idpc;
    }

    
    // ====================== HTTP ==================================================================================

    private IDPConnector produceOutboundHttp(Connector c) throws IDPConnectorException {
        IDPConnector idpc;
        switch (c.getProtocolId().getCode()) {
            case "ASU_ODS_SOAP":
                // Each HTTP case builds a fresh IDPOutboundMessageHandler around the shared
                // delivery bean.
                idpc = new IDPHttpSoapOdsClientConnector(new IDPOutboundMessageHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName());
                break;
                
            case "OLIMPSTROY":
                idpc = new IDPOlimpstroyConnector(new IDPOutboundMessageHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName());
                break;
                
            case "METRICS":
                // METRICS is the only HTTP connector that also receives the thread factory and the
                // device control service.
                idpc = new IDPMetricsClientConnector(new IDPOutboundMessageHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory, deviceControlService);
                break;
            default:
                throw new IDPConnectorException("unsupported http connector protocol: " + c.getProtocolId().getCode());
        }
        // This point is reached only after one of the three cases above, because default throws.
        // Every HTTP connector therefore gets the base consumption controller.
        idpc.setMessageConsumptionController(new BaseMessageConsumptionController(consumptionControllerHelperBean, idpc));
        return idpc;                    
    }

    
    // ====================== TCP ==================================================================================

    private IDPConnector produceInboundTcp(Connector c) throws IDPConnectorException {
        IDPConnector idpc;
        // No inbound TCP connector gets a consumption controller in this factory. Only the message
        // handler chain and the thread resources differ between cases.
        switch (c.getProtocolId().getCode()) {
            case "KONTAKT":
                // KONTAKT and BIN use the contact handler, JSON uses the JSON handler, and every
                // other inbound TCP case uses the tunnel handler.
                idpc = new IDPTcpContact5ServerConnector(new IDPMessageHandlerComposite(new IDPContactConnectorHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            case "BIN":
                ManagedThreadFactory mtf;
                try {
                    // отдельная фабрика потоков для BIN-сервера
                    mtf = (ManagedThreadFactory)InitialContext.doLookup("concurrent/__binServerConnectorThreadFactory");
                } catch (Exception e) {
                    // иначе используем фабрику потоков по умолчанию
                    mtf = factory;
                }
                // BIN alone also gets the device control service and the firmware controller.
                idpc = new IDPTcpBinServerConnector(new IDPMessageHandlerComposite(new IDPContactConnectorHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), mtf, deviceControlService, firmwareControllerBean);
                break;
            case "JSON":
                // The outbound flag passed here is always false, because this helper is reached
                // only for inbound rows. The dump directory comes from configuration.
                idpc = jsonConnectorsRegistry.createJsonConnector(new IDPMessageHandlerComposite(new JsonHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), c.getIsOutbound(), factory, idpConfig.getString("ru.melnonor.idp.json.dumps.directory"));
                break;
            case "CSD":
                // A new ScheduledThreadPoolExecutor with core size 10 is created for each
                // connector, with its threads made by the managed factory. Two CSD rows therefore
                // produce two separate pools.
                idpc = new IDPTcpCsdReceiverClientConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                );
                break;
            case "SMS":
                idpc = new IDPTcpSmsReceiverClientConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                );
                break;
            case "ALTONIKA_200_P":
                // The three Altonika TCP cases differ only in the protocol constant passed last.
                idpc = new IDPTcpAltonikaReceiverClientConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory), IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_200_P
                );
                break;
            case "ALTONIKA_200_RD":
                idpc = new IDPTcpAltonikaReceiverClientConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory), IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_200_RD
                );
                break;
            case "ALTONIKA_202":
                idpc = new IDPTcpAltonikaReceiverClientConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory), IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_202
                );
                break;
            case "IN_SURGARDV4":
                // Server-style connectors such as this one get only the thread factory and no
                // scheduled executor.
                idpc = new IDPTcpSurgardV4ServerConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            case "IN_SURGARD":
                idpc = new IDPTcpSurgardServerConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            case "IN_SURGARD_CLIENT":
                // The inbound Surgard client connector, like CSD and SMS, gets its own scheduled
                // executor with core size 10.
                idpc = new IDPTcpSurgardClientInConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                );
                break;
            case "ADEMCO_685":
                idpc = new IDPTcpAdemco685ServerConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            case "RITM_ID_IN":
                idpc = new IDPRitmIDServerConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            case "TELTONIKA_FMB":
                idpc = new TeltonikaFmbServerConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            case "ARNAVI":
                idpc = new ArnaviServerConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            case "NAVTELECOM":
                idpc = new NavtelecomServerConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            case "IDPINHTTP":
                idpc = new InHttpServerConnector(new IDPMessageHandlerComposite(new IDPTcpTunnelInboundHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), factory);
                break;
            default:
                // An unlisted protocol code ends here, and nothing has been built before the
                // exception.
                throw new IDPConnectorException("unsupported inbound tcp connector protocol: " + c.getProtocolId().getCode());
        }
        return idpc;
    }

    private IDPConnector produceOutboundTcp(Connector c) throws IDPConnectorException {
        IDPConnector idpc;
        // Every outbound TCP handler wraps the shared delivery bean. The three Surgard variants
        // all use the V4 outbound handler.
        switch (c.getProtocolId().getCode()) {
            case "SURGARDV4":
                idpc = new IDPTcpSurgardV4ClientConnector(new IDPSurgardV4OutboundHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                );
                break;
            case "SURGARDIMEI":
                idpc = new IDPTcpSurgardImeiClientConnector( new IDPSurgardV4OutboundHandler( this.iDPMessageDeliveryHandlerBean ), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                );
                break;                
            case "SURGARD":
                idpc = new IDPTcpSurgardClientConnector(new IDPSurgardV4OutboundHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory) 
                );
                break;
            case "F1COM":
                // F1COM and F1COMIMEI build the same class and differ only in the final boolean,
                // false or true. Neither gets a scheduled executor.
                idpc = new IDPTcpF1ComServerConnector(new IDPF1ComOutboundHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory
                        , false
                );
                break;
            case "F1COMIMEI":
                idpc = new IDPTcpF1ComServerConnector(new IDPF1ComOutboundHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory
                        , true
                );
                break;
            case "EGTS":
                idpc = new IDPTcpEgtsClientConnector(new IDPEgtsOutboundHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                );
                break;
            case "RITM_ID_OUT":
                idpc = new IDPRitmIDClientConnector(new IDPRitmIDOutboundHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                );
                break;
            case "GR":
                // GR uses its own local variable and returns early, so it skips the base
                // controller assignment after the switch and keeps the GR controller instead.
                IDPConnector idpc1 = new GeoritmConnector(new IDPGeoritmOutHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                        , deviceControlService
                );
                // Default limit for the GR consumption controller, used when the configured value
                // can't be parsed.
                int maxResults = 10000;
                String mrS = this.idpConfig.getString("ru.melnonor.idp.consume.max.results");
                try {
                    // If the setting is missing (null) or not numeric, parseInt throws, the
                    // exception is swallowed and the limit stays at 10000. For example, "500"
                    // gives 500 and "abc" gives 10000.
                    maxResults = Integer.parseInt(mrS);
                } catch (Exception e) {}
                idpc1.setMessageConsumptionController(new GrMessageConsumptionController(consumptionControllerHelperBean, idpc1, maxResults));
                return idpc1;
            case "DORTRANSNAV":
                idpc = new DortransnavClientConnector(new DortransnavOutboundHandler(this.iDPMessageDeliveryHandlerBean), c.getId(), c.getName(), factory
                        , new ScheduledThreadPoolExecutor(10, factory)
                );
                break;
            case "MQTT":
                // MQTT gets only the thread factory and no scheduled executor.
                idpc = new MqttClientConnector( new IDPMqttOutboundHandler( this.iDPMessageDeliveryHandlerBean ), c.getId(), c.getName(), factory);
                break;
            default:
                throw new IDPConnectorException("unsupported outbound tcp connector protocol: " + c.getProtocolId().getCode());
        }
        // Every outbound TCP connector except GR gets the base consumption controller here.
        idpc.setMessageConsumptionController(new BaseMessageConsumptionController(consumptionControllerHelperBean, idpc));
        return idpc;
    }
    
    
    // ================================= COM ====================================================================================

    private IDPConnector produceInboundSerial(Connector c) throws IDPConnectorException {
        IDPConnector idpc;
        // Serial connectors receive neither a thread factory nor an executor, and all of them use
        // the contact handler ahead of the storage handler.
        switch (c.getProtocolId().getCode()) {
            case "CSD":
                idpc = new IDPSerialCsdReceiverConnector(new IDPMessageHandlerComposite(new IDPContactConnectorHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName());
                break;
            case "SMS":
                idpc = new IDPSerialSmsReceiverConnector(new IDPMessageHandlerComposite(new IDPContactConnectorHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName());
                break;
            case "ALTONIKA_200_P":
                // The three Altonika serial cases differ only in the protocol constant.
                idpc = new IDPSerialAltonikaReceiverConnector(new IDPMessageHandlerComposite(new IDPContactConnectorHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_200_P);
                break;
            case "ALTONIKA_200_RD":
                idpc = new IDPSerialAltonikaReceiverConnector(new IDPMessageHandlerComposite(new IDPContactConnectorHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_200_RD);
                break;
            case "ALTONIKA_202":
                idpc = new IDPSerialAltonikaReceiverConnector(new IDPMessageHandlerComposite(new IDPContactConnectorHandler(), this.iDPMessageStorageHandler), c.getId(), c.getName(), IDPAltonikaProtocolProcessor.AltonikaProtocol.PROTOCOL_202);
                break;
            default:
                throw new IDPConnectorException("unsupported inbound serial connector protocol: " + c.getProtocolId().getCode());
        }
        return idpc;
    }

    private IDPConnector produceOutboundSerial(Connector c) throws IDPConnectorException {
        // The switch has only a default branch, so every call throws and no outbound COM connector
        // can be produced.
        switch (c.getProtocolId().getCode()) {
            default:
                throw new IDPConnectorException("unsupported outbound serial connector protocol: " + c.getProtocolId().getCode());
        }
    }
}
