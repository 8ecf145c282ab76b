/*
 * Forwards device history records over TCP and tracks their delivery. consumeMessages keeps
 * Contact and Voyager history payloads from devices in imeiList, orders them by record id, groups
 * them per device into alert, history and CAN history DTOs, and writes each non-empty kind as one
 * PDU numbered from sequencer. packetRefs maps each PDU's number to the batch's highest-id
 * message, and reportDelivery hands that message to the handler when called with that number.
 * start parses PLIST; stop and reset clear imeiList, and reset also restarts numbering and
 * delivery tracking. Commands share sequencer and run on a pool that refuses expired tasks.
 */
package ru.melnonor.idp.connector.gr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.utils.StringFilter;

import ru.melnonor.dbcontroller.dto.AlertsDTO;
import ru.melnonor.dbcontroller.dto.CanHistoryDTO;
import ru.melnonor.dbcontroller.dto.HistoryDTO;
import ru.melnonor.dbcontroller.entities.CanRecord;
import ru.melnonor.dbcontroller.entities.Obj;
import ru.melnonor.dbcontroller.entities.ObjectStateRecord;
import ru.melnonor.dbcontroller.entities.ParameterStateRecord;
import ru.melnonor.dbcontroller.entities.Record;
import ru.melnonor.dbcontroller.entities.Sgn;
import ru.melnonor.gr.connector.filters.IDPConverterFilter;
import ru.melnonor.gr.connector.pdu.DeviceAlerts;
import ru.melnonor.gr.connector.pdu.DeviceCanHistory;
import ru.melnonor.gr.connector.pdu.DeviceHistory;
import ru.melnonor.gr.connector.pdu.GeoritmIDPCommand;
import ru.melnonor.idp.connector.DeviceControlService;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.gr.filters.GeoritmFilter;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.routing.RoutingProperties;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.controllers.MessageConsumptionController;
import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.AcidEncoder;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.IDPAcidTranslator;
import ru.melnonor.idp.server.Server;
import ru.melnonor.util.TtlHashMap;

/**
 * Передает данные с устройств в Георитм по TCP-соединению.
 * Позволяет посылать устройству команды (@see GeoritmIDPCommand).
 * Формирует пакеты с записями типа AlertsDTO, HistoryDTO или CanHistoryDTO.
 */
public class GeoritmConnector extends IDPTcpClientConnector {

    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.IDPGeoritmConnector");
    /**
     * Passed as the parameter id list to makeParameters and makeCanParameters for every Voyager
     * record.
     */
    private static final List<Integer> LBS_PARAMETERS = Arrays.asList(46, 47, 48, 49, 50);

    /**
     * Shared by data PDUs and by commands sent through trySendCommand, so both draw from one
     * number series; reset sets it back to 0, making the next PDU number 1.
     */
    public final AtomicInteger sequencer = new AtomicInteger(0); 
	/**
	 * Grows by the number of device DTOs in each PDU, not by one per PDU; it is only read for
	 * logging.
	 */
	private final AtomicInteger packets = new AtomicInteger(0);
    /**
     * raw_counter counts every message passed to consumeMessages, even when it returns 0 early.
     * proc_counter counts those with a supported payload. queued_counter is incremented only
     * inside the FINE logging branch.
     */
    private final AtomicInteger raw_counter = new AtomicInteger(0);    
    private final AtomicInteger proc_counter = new AtomicInteger(0);    
    private final AtomicInteger queued_counter = new AtomicInteger(0);      

    /**
     * Held per GeoritmConnector; reset replaces it for this instance only.
     */
    private AtomicInteger lastReportedSeqNo = new AtomicInteger(0); 
    /**
     * Maps a packet sequence number to the highest-id message of its batch. Entries expire after
     * one hour and are held per instance.
     */
    private Map<Integer, IDPMessage> packetRefs = new TtlHashMap<>(TimeUnit.HOURS, 1);
    
    /**
     * Runs the tasks given to execIdpCmdTask, apart from the inherited executor used for device
     * commands.
     */
    private final ThreadPoolExecutor idpCommandsExecutor;
    private final DeviceControlService deviceControlService;
    
    // при true объект идентифицируется по аккаунт-коду, иначе по oid
    protected boolean useAccountCode = false;

	private MessageConsumptionController mcc = null;
    
    /**
     * Acts as a filter on device IMEIs: while it is empty, consumeMessages drops every batch and
     * returns 0. setImeiList stores the given list itself, so stop and reset clear the caller's
     * list too.
     */
    private List<Long> imeiList = new ArrayList<>();
    
    /**
     * Set by start: null when PLIST is "*", an empty list when PLIST is missing, empty or
     * unparsable, otherwise the sorted ids.
     */
    private List<Integer> plist = null; 
     
    public List<Integer> getPlist() {
		return plist;
	}

	public void setPlist(List<Integer> plist) {
		this.plist = plist;
	}

	public GeoritmConnector(IDPMessageHandler handler, int id, String name, 
    		ManagedThreadFactory mtf, 
    		ScheduledThreadPoolExecutor executor, 
    		DeviceControlService deviceControlService) {
		
        super(handler, id, name, mtf, true, executor);
        
        // The queue is unbounded, so ThreadPoolExecutor never starts threads beyond the two core
        // ones, and at most two command tasks run at once.
        this.idpCommandsExecutor = new ThreadPoolExecutor(2, 10, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), mtf) {
			@Override
			protected void beforeExecute(Thread t, Runnable r) {
				// Every submitted Runnable is cast to IdpCmdTask, so only IdpCmdTask instances may
				// be passed in. Throwing here keeps the task from running and ends that worker
				// thread.
				if (((IdpCmdTask) r).isExpired()) {
					throw new GrCmdExpiredException("Does not start: task is already expired");
				}
			}
		};
        
        // Core threads also exit after 10 idle seconds, so an idle connector holds no command
        // threads.
        this.idpCommandsExecutor.allowCoreThreadTimeOut(true);
        
        this.deviceControlService = deviceControlService;
    }

	@Override
	public void setMessageConsumptionController(MessageConsumptionController mcc) {
		this.mcc = mcc;
	}

	@Override
	public MessageConsumptionController getMessageConsumptionController() {
		return mcc;
	}

    @Override    
    public int consumeMessages(IDPMessage[] ar, RoutingProperties rp, IDPTranslationTable tt) throws IDPConnectorException {
        
        try {
            raw_counter.addAndGet(ar.length);
        	
	       	// Returning 0 tells the caller that nothing of the batch was consumed.
	       	if (!isStarted() || imeiList.isEmpty()) return 0;

	        // A Stream can be traversed once, so the Supplier rebuilds it for the conversion pass
	        // and again for each PDU. It filters only by payload type, so the later highest-id
	        // lookup also sees messages removed by the IMEI filter or by translation.
	        Supplier<Stream<IDPMessage>> s = () -> 
	                Stream.of(ar)
	                .filter(m -> m.getPayload() != null && (m.getPayload() instanceof ContactHistoryRec || m.getPayload() instanceof IDPVoyagerHistoryRec));
	                
	        List<AlertsDTO> alerts = new LinkedList<>(); 
	        List<HistoryDTO> history = new LinkedList<>();
	        List<CanHistoryDTO> canHistory = new LinkedList<>();
	        
	        IDPAcidTranslator translator = new IDPAcidTranslator(tt);
	        
	        s.get()
	         .peek(m -> proc_counter.incrementAndGet())
	         .filter(m -> {
	        	 long imei; 
	 			if (m.getPayload() instanceof ContactHistoryRec) {
	 				imei = ((ContactHistoryRec) m.getPayload()).imei;
	 			} else {
	 				imei = ((IDPVoyagerHistoryRec) m.getPayload()).getImei();
	 			}
	        	 return imeiList.contains(imei);
	         })
	        .sorted((m1,m2) -> {
				Long r1; 
	 			if (m1.getPayload() instanceof ContactHistoryRec) {
	 				r1 = ((ContactHistoryRec) m1.getPayload()).id;
	 			} else {
	 				r1 = new Long(((Integer) ((IDPVoyagerHistoryRec) m1.getPayload()).get(4)));
	 			}
				Long r2; 
	 			if (m2.getPayload() instanceof ContactHistoryRec) {
	 				r2 = ((ContactHistoryRec) m2.getPayload()).id;
	 			} else {
	 				r2 = new Long(((Integer) ((IDPVoyagerHistoryRec) m2.getPayload()).get(4)));
	 			}
	 			return r1.compareTo(r2);
	        })
	        .forEach(m -> {

 			if (m.getPayload() instanceof ContactHistoryRec) {

		        ContactHistoryRec r = (ContactHistoryRec) m.getPayload();

		        // A null result leaves the record untouched; a result with drop set discards the
		        // message, so no Sgn is built.
		        AcidEncoder.AcidCode acid = translator.translate(r.eventCode, r.alarm);
		        if (acid == null || !acid.drop) {
			        
			        if (acid != null) {
			        	// The new code and alarm are set on a new record built from r, not on the
			        	// payload object held by the message.
			        	r = new ContactHistoryRec(r);
			        	r.eventCode = acid.code;
			        	r.alarm = acid.alarm;
			        }
			        
			        if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINER, "******INCOMING TO CONTACT m: {0} -> {1}", 
			        		new Object[]{m, r});

			        Sgn sgn = new Sgn();                        
			        // Long ids are narrowed with intValue, so values outside the int range wrap
			        // around.
			        sgn.setId(m.getId().intValue()); 
			        sgn.setRid(new Long(r.id).intValue());     
			        if (this.useAccountCode) {
				        sgn.setIdObj(new Long(r.accountCode).intValue());    
			        } else {
			        	sgn.setIdObj(new Long(r.oid).intValue());    
			        }
			        // With mflag the event code is sent as is; otherwise it becomes code*10 plus 1
			        // for an alarm or 3 without one, e.g. code 130 becomes 1301 or 1303.
			        if (r.mflag) {
				        sgn.setIdMes(r.eventCode);          
			        } else {
				        sgn.setIdMes((r.eventCode*10) + (r.alarm ? 1 : 3));          // 1 - тревога, 3 - без тревоги
			        }        
			        // A missing receive date is replaced by the current time.
			        sgn.setSdate(null == r.receiveDate ? new Date() : r.receiveDate);
			        sgn.setRealDate(r.date);     
			        sgn.setStr1(r.toAcid(true));           
			        sgn.setStr2(r.toSurgard());           
			        sgn.setZona(r.zoneNum);             
			        sgn.setRazdel(r.partitionNum);          
			        sgn.setComn("IDP-ID-"+m.getProducer().getId());
			        sgn.setPhone(r.phone);          
			        sgn.setPrim(m.getProducer().getName());
			        
			        AlertsDTO dto = new AlertsDTO(r.oid, r.imei, r.accountCode);
			        dto.setFirmware(r.firmware);
			        // Groups records per device through AlertsDTO equality. When an equal DTO
			        // already exists, the one just built is discarded, so each group keeps the
			        // firmware of its first message.
			        int idx = alerts.indexOf(dto);
			        if (idx==-1) {
				        alerts.add(dto);
			        } else {
			        	dto = alerts.get(idx);
			        }
			        dto.getSgns().add(sgn);
		        }
	        } else {
	        	
	        	IDPVoyagerHistoryRec r = (IDPVoyagerHistoryRec) m.getPayload();
	        	
		        if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINER, "******INCOMING TO VOYAGER m: {0} -> {1}", 
		        		new Object[]{m, r});
		        
		        int accountCode = new Long(r.getAccountCode()).intValue();
		        // A CAN id of 0 or less makes a plain history record; a positive one makes a CAN
		        // history record.
		        if (r.getCanId() <= 0) {
		        	
			        HistoryDTO dto = new HistoryDTO(r.getOid(), r.getImei(), new Long(r.getAccountCode()).intValue());
			        
			        dto.setFirmware(r.getFirmware());
			        int idx = history.indexOf(dto);
			        if (idx==-1) {
				        history.add(dto);
			        } else {
			        	dto = history.get(idx);
			        }
			        
					ObjectStateRecord rec = BusinessModel.getInstance().convertToVoyagerHistoryRecord(new Obj(accountCode), r, true);		
					((Record) rec).setID(Optional.ofNullable(m.getId()).orElse(0L));
			        rec.setReceiveDate(m.getReceiveDate());

			        dto.getRecords().add((Record) rec);
					List<ParameterStateRecord> pars = BusinessModel.getInstance().makeParameters(rec.getID(), r, LBS_PARAMETERS)
															    	  .stream()
															    	  .map(p -> p)
															    	  .collect(Collectors.toList());
					rec.setParameters(pars);	    
		        } else {
		        	
			        CanHistoryDTO dto = new CanHistoryDTO(r.getOid(), r.getImei(), new Long(r.getAccountCode()).intValue());
			        
			        dto.setFirmware(r.getFirmware());
			        int idx = canHistory.indexOf(dto);
			        if (idx==-1) {
				        canHistory.add(dto);
			        } else {
			        	dto = canHistory.get(idx);
			        }
			        
					ObjectStateRecord rec = BusinessModel.getInstance().convertToVoyagerCanHistoryRecord(new Obj(accountCode), r, true);		
					((CanRecord) rec).setID(Optional.ofNullable(m.getId()).orElse(0L));
			        rec.setReceiveDate(m.getReceiveDate());

			        dto.getCanRecords().add((CanRecord) rec);
					List<ParameterStateRecord> pars = BusinessModel.getInstance().makeCanParameters(rec.getID(), r, LBS_PARAMETERS)
															    	  .stream()
															    	  .map(p -> p)
															    	  .collect(Collectors.toList());
					rec.setParameters(pars);	    
		        }
	        }
	        });

	        // Failures while sending are only logged: the method still returns ar.length, onFail
	        // is not called, and PDUs written before the failure stay sent.
	        try {
	        	
	        	if (!alerts.isEmpty()) {

	        		packets.addAndGet(alerts.size());
	        		
			        // Each kind gets its own number: with sequencer at 10, a batch holding alerts
			        // and history is sent as PDUs 11 and 12.
			        int seqNo = sequencer.incrementAndGet();
			        
				    DeviceAlerts pdu = new DeviceAlerts(Server.instanceId, seqNo, 0);
				    pdu.setPayload(alerts);
				    
				    // The list cannot be empty here, because a non-empty group implies at least
				    // one supported message. Every PDU of one batch maps to the same highest-id
				    // message.
				    List<IDPMessage> collected = s.get()
				    .sorted((m1,m2) -> m1.getId().compareTo(m2.getId()))
				    .collect(Collectors.toList()); 
				    
				    IDPMessage last = collected.get(collected.size()-1);

				    // The reference is stored before the write, so an acknowledgement that comes
				    // back quickly still finds it.
				    packetRefs.put(seqNo, last);  
				    
				    if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, 
				    		"GrConnector. raw: {0} proc: {1} queued: {2} packets: {3}", 
				    		new Object[]{raw_counter.get(), proc_counter.get(), queued_counter.incrementAndGet(), packets.get()});
				    
				    getConnection().write(pdu);
	        	}

	        	
	        	// Same steps as for alerts, with a separate sequence number.
	        	if (!history.isEmpty()) {

	        		packets.addAndGet(history.size());
	        		
			        int seqNo = sequencer.incrementAndGet();
			        
				    DeviceHistory pdu = new DeviceHistory(Server.instanceId, seqNo, 0);
				    pdu.setPayload(history);
				    
				    List<IDPMessage> collected = s.get()
				    .sorted((m1,m2) -> m1.getId().compareTo(m2.getId()))
				    .collect(Collectors.toList()); 
				    
				    IDPMessage last = collected.get(collected.size()-1);

				    packetRefs.put(seqNo, last);  
				    
				    if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, 
				    		"GrConnector. raw: {0} proc: {1} queued: {2} packets: {3}", 
				    		new Object[]{raw_counter.get(), proc_counter.get(), queued_counter.incrementAndGet(), packets.get()});
				    
				    getConnection().write(pdu);
	        	}
	        	
	        	// Same steps as for alerts, for CAN history records.
	        	if (!canHistory.isEmpty()) {

	        		packets.addAndGet(canHistory.size());
	        		
			        int seqNo = sequencer.incrementAndGet();
			        
				    DeviceCanHistory pdu = new DeviceCanHistory(Server.instanceId, seqNo, 0);
				    pdu.setPayload(canHistory);
				    
				    List<IDPMessage> collected = s.get()
				    .sorted((m1,m2) -> m1.getId().compareTo(m2.getId()))
				    .collect(Collectors.toList()); 
				    
				    IDPMessage last = collected.get(collected.size()-1);

				    packetRefs.put(seqNo, last);  
				    
				    if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, 
				    		"GrConnector. raw: {0} proc: {1} queued: {2} packets: {3}", 
				    		new Object[]{raw_counter.get(), proc_counter.get(), queued_counter.incrementAndGet(), packets.get()});
				    
				    getConnection().write(pdu);
	        	}
	        	
		    } catch(Exception e) {
		    	LOGGER.log(Level.SEVERE, "failure", e);
		    }
		    
        } catch (Exception e) {
			// Any failure outside sending reports 0 consumed and notifies the consumption
			// controller, if one is set.
			LOGGER.log(Level.SEVERE, "", e);
        	if (null != this.getMessageConsumptionController()) {
        		this.getMessageConsumptionController().onFail();
        	}
        	return 0;
		}
        
        // Counts the whole input, including messages removed by the type, IMEI or drop filters.
        return ar.length;
    }    
    
    public void trySendCommand(GeoritmIDPCommand grc) {

	    // A sequence number of 0 means none was assigned, so one is taken from the sequencer
	    // shared with data PDUs.
	    if (grc.getSequenceNumber()==0) {
	    	grc.setSequenceNumber(this.sequencer.incrementAndGet());
	    }
	    
	    getConnection().write(grc);
	    
    }
    
    @Override
    public void start() throws IDPConnectorException {
        
    	// определяем параметры, которые мы сохраняем
        try {
			// Comma-separated ids and inclusive ranges: "1,5-7" gives [1,5,6,7]. A range whose
			// lower bound exceeds its upper bound adds nothing, and duplicates are kept.
			String in = this.getString("PLIST");
			if (in != null && !in.isEmpty()) {
				// "*" with surrounding spaces also means all parameters, stored as null.
				if (!"*".equals(in.trim())) {
	        		plist = new ArrayList<>();
					String[] ss = in.split(",");
					for (String s : ss) {
						if (s.contains("-")) {
							String[] ss1 = s.split("-");
							int lower = Integer.parseInt(ss1[0].trim());
							int upper = Integer.parseInt(ss1[1].trim());
							for (int i = lower; i<=upper; i++) {
								plist.add(i);
							}
						} else {
							plist.add(Integer.parseInt(s.trim()));
						}
					}
					Collections.sort(plist);
				} else {
					plist = null;
				}
			} else {
				plist = new ArrayList<>();
			}
        } catch (Exception e) {
        	LOGGER.log(Level.WARNING, "can not parse list of parameters", e);
        	// Any parse error discards the ids parsed so far and leaves an empty list.
        	plist = new ArrayList<>();
        }
         
        // The parameter list is set before the base class starts the connector.
        super.start();
        
		LOGGER.log(Level.INFO, "--- {0} started: {1}", new Object[] {this, started});    
    }
    
    @Override
    public void stop() throws IDPConnectorException {
    	super.stop();
    	// Until a new IMEI list is set, consumeMessages returns 0.
    	imeiList.clear();
    }
    
    /**
     * Called by IDPGeoritmOutHandler on connection loss before it reconnects, so numbering and
     * acknowledgement tracking restart together for the new connection.
     */
    public void reset() {
    	this.imeiList.clear();
    	this.sequencer.set(0);
    	// Pending packet references are dropped without onDelivered, and the map of this
    	// instance is replaced.
    	this.packetRefs = new TtlHashMap<>(TimeUnit.HOURS, 1);
    	this.lastReportedSeqNo = new AtomicInteger(0);
    }
    
    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        // Inbound data passes through the filters in the order they are added, ending in
        // GeoritmFilter, which gets this connector.
        f.add(new StringFilter())
         .add(new IDPConverterFilter())
         .add(new GeoritmFilter(this));
    }

	public void onRestore() {
		if (this.getMessageConsumptionController() != null) {
			this.getMessageConsumptionController().onRestore();
		}
	}

	public List<Long> getImeiList() {
		return imeiList;
	}

	public void setImeiList(List<Long> imeiList) {
		this.imeiList = imeiList;
	}

	public DeviceControlService getDeviceControlService() {
		return deviceControlService;
	}
	
	/**
	 * Фиксируем успешность доставки записи треков в Георитм.
	 * Пакеты квитируются последовательно. Если пришла квита на пакет с номером N, 
	 * значит все пакеты с номером меньше N также считаются доставленными (пропавшими). 
	 * @param seqNo номер квитируемого пакета
	 */
	public void reportDelivery(int seqNo) {
		
		// Numbers below the last reported one are ignored; an equal number is processed again.
		// With lastReportedSeqNo at 5, 4 is ignored and 5 or 7 are processed.
		if (seqNo>=lastReportedSeqNo.get()) {
		
			IDPMessage mess = null;
			
			mess = packetRefs.get(seqNo);
			
			// Iterates over a sorted copy so that entries can be removed from the map. With keys
			// {3,4,6} and seqNo 4, entries 3 and 4 are removed, and only the message stored under
			// 4 goes to the handler.
			SortedSet<Integer> keys = new TreeSet<>(packetRefs.keySet()); 
			SortedSet<Integer> processedKeys = new TreeSet<>(); 
			for (Integer key : keys) {
				if (key <= seqNo) {
					processedKeys.add(key);
				} else {
					break;
				}
			}
			processedKeys.forEach(packetRefs::remove);
			
	    	if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, 
				">>>> Delivery Report. seqNo: {0} lastReportedSeqNo: {1} mess: {2} (processedKeys: {3}, remaining keys: {4})", 
				new Object[]{seqNo, lastReportedSeqNo.get(), mess, processedKeys, new TreeSet<>(packetRefs.keySet())});
			
			// When seqNo has no entry, for example one that expired after an hour, no message is
			// reported, but lower entries are still removed and lastReportedSeqNo still advances.
			if (mess != null) {
				getHandler().onDelivered(this, mess);
			}
	
			lastReportedSeqNo.set(seqNo);
			
		} else {
			if (LOGGER.isLoggable(Level.FINE)) LOGGER.log(Level.FINE, 
				">>>> Delivery Report. seqNo: {0} lastReportedSeqNo: {1} Give up.", 
				new Object[]{seqNo, lastReportedSeqNo.get()});
		}
	}

	public void execIdpCmdTask(IdpCmdTask cmdTask) {
		this.idpCommandsExecutor.execute(cmdTask);
	}
	
	/**
	 * Runs on the inherited executor, where beforeExecute checks no expiry.
	 */
	public void execIdpDevCmdTask(IdpCmdTask cmdTask) {
		this.executor.execute(cmdTask);
	}
	
	public void scheduleIdpDevCmdTask(IdpCmdTask cmdTask, long delay, TimeUnit unit) {
		this.executor.schedule(cmdTask, delay, unit);
	}
	
}
