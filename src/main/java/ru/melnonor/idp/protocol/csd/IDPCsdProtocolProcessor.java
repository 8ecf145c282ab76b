/*
 * Modem-side CSD protocol: received text is buffered, split into CRLF-terminated lines and driven
 * through a three-state machine. RING queries the caller with AT+CLCC and the +CLCC reply is
 * answered with ATA. CONNECT moves to waiting for a JSON header with the IMEI, which opens a
 * session and is acknowledged with ">>>". Each later line is parsed as an ACID record, forwarded
 * to the handler and acknowledged the same way. Header lines without "imei" fall back to a legacy
 * format identified by a surrogate IMEI. Periodic timeout checks either refresh modem-health
 * timestamps during a call or poll the modem when idle.
 */
package ru.melnonor.idp.protocol.csd;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.devices.SurrogateImei;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.IDPModemProtocolProcessor;
import ru.melnonor.idp.connector.IDPTimeoutChecker;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.Protocol;
import ru.melnonor.idp.server.ObjIdent;

/**
 * Обработчик протокола CSD
 */
public class IDPCsdProtocolProcessor extends  IDPModemProtocolProcessor {

	private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPCsdProtocolProcessor");

	private final static String DELIMITER = "\r\n";
	/**
	 * A call is treated as stale once no modem line has arrived for three checker periods.
	 */
	private final static long INACTIVE_TIMEOUT = IDPTimeoutChecker.CHECK_TIMEOUT * 3L; // timeout value for inactive incoming call

	/**
	 * Reset to PS_WAIT_CONNECT by RING, by endDial and by NO CARRIER received in PS_WAIT_ACID.
	 */
	private ProtocolState protocolState = ProtocolState.PS_WAIT_CONNECT;

	public enum ProtocolState { PS_WAIT_CONNECT, PS_WAIT_JSON, PS_WAIT_ACID }

	/** Строковый буфер для приема данных */
	private String buffer = "";

	/** IMEI объекта */
	 private long imei;
	 /**
	  * Derived from imei with Obj.extIdFromIMEI when a JSON header arrives.
	  */
	 private long oid;

	private String phone;
	private int accountCode;
	/**
	 * A fresh random id is generated for every JSON header.
	 */
	private String sessionId;
	/**
	 * True from RING until NO CARRIER or the inactivity timeout; while set, checkTimeout does not
	 * send control commands to the modem.
	 */
	private boolean processing;
	/**
	 * Guards against opening a session twice and against closing one that was never opened.
	 */
	private boolean sessionOpened;

	// информация для таймаута входящего звонка по CSD 
	// т.к. бывают входящие звонки не от терминала 
	private Date lastCommandTs; 

	public IDPCsdProtocolProcessor(IDPConnector connector, IDPDataSender sender){
		super(connector, sender, SessionChannelType.CSD);
	}

	@Override
	public void onBytesRecv(byte[] s) {
		// Bytes are decoded with the platform default charset.
		onStringRecv(new String(s));
	}

	@Override
	public void onStringRecv(String rcvd) {
		// Partial lines wait in the buffer across reads, e.g. receiving "RI" then "NG\r\nOK"
		// yields the command "RING" and leaves "OK" buffered.
		buffer += rcvd;
		logger.log(Level.FINE, "{0}: RECV({1}): \"{2}\"", new Object[]{getConnector(), buffer.length(), buffer.replace("\r", "\\r").replace("\n", "\\n")});

		while (buffer.length() > 0) { // пока в буфере есть данные
			int pos = buffer.indexOf(DELIMITER); // найти первый разделитель командной строки
			if (pos < 0)
				break;
			String cmd = buffer.substring(0, pos); // первая полученная срока до разделителя
			buffer = buffer.substring(pos + DELIMITER.length()); // остаток данных в буфере
			// Each command's exception is caught and logged, so one bad line does not stop the
			// lines after it; empty lines from consecutive CRLFs are skipped.
			try {
				if (cmd.length() > 0)
					onCommand(cmd);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while processing command: " + cmd, ex);
			}
		}
	}

	/**
	 * "+++" escapes the modem from data mode before ATH hangs up. processing stays set here and is
	 * cleared by the following NO CARRIER or by the timeout.
	 */
	private void endDial() {
		sendString("+++");
		// сбрасываем соединение
		sendString("ATH"+DELIMITER);
		protocolState = ProtocolState.PS_WAIT_CONNECT;
		dumpOnlineEvent(false, sessionId, oid, imei);
		if(sessionOpened) {
			getConnector().getHandler().onSessionClosed(getConnector(), sessionId, new ObjIdent(imei, accountCode), null);
			sessionOpened = false;
		}
	}

	private void onCommand(String command){
		logger.log(Level.FINE, "{0}: command: \"{1}\"; protocol state = {2}", new Object[]{getConnector(), command, protocolState});

		// Every line, including +CREG replies, refreshes the activity timestamps that the
		// inactivity check and the inherited modem checks use.
		lastCommandTs = new Date(); 
		setAtCommandTs(lastCommandTs);
		// ответ о регистрации в сети
		if (command.contains("+CREG")) {
			// The network-registration timestamp moves only when the reply shows registration;
			// +CREG lines never reach the state machine.
			if(isNetRegPresent(command)) {
				setNetRegTs(lastCommandTs); 
			}
			return;
		}

		// ответ на запрос списка текущих вызовов
		if (command.contains("+CLCC:")) {
			// +CLCC: 1,1,4,0,0,"7000000xxxx",129
			String[] prms = command.split(",");
			// Splitting the sample line on commas puts "\"7000000xxxx\"" at index 5, and stripping
			// the quotes leaves 7000000xxxx; fewer than six fields leaves phone unchanged.
			if(prms.length > 5) {
				phone = prms[5].replace("\"", "");
				logger.log(Level.WARNING, "{0}: PHONE: \"{1}\"", new Object[]{getConnector(), phone});
			} else {
				logger.log(Level.WARNING, "{0}: Error read phone : \"{1}\"", new Object[]{getConnector(), command});
			}
			
			// The call is answered even when the caller number could not be read.
			sendString("ATA"+DELIMITER);
			return;
		}

		
		switch (command) {
			case "RING":
			// запрашиваем номер звонящего
				processing = true;
				sendString("AT+CLCC"+DELIMITER);
				protocolState = ProtocolState.PS_WAIT_CONNECT;
				break;
			// сигнал об установке соединения
			case "CONNECT 9600":
			case "CONNECT 9600/RLP":
				protocolState = ProtocolState.PS_WAIT_JSON;
				break;
			// сигнал о разрыве соединения
			case "NO CARRIER":
				// Only a hang-up during record exchange closes the session. In PS_WAIT_JSON none
				// has been opened, and the state stays until the next RING.
				if (ProtocolState.PS_WAIT_ACID == protocolState) {
					protocolState = ProtocolState.PS_WAIT_CONNECT;
					dumpOnlineEvent(false, sessionId, oid, imei);
					if(sessionOpened) {
						getConnector().getHandler().onSessionClosed(getConnector(), sessionId, new ObjIdent(imei, accountCode), null);
						sessionOpened = false;
					}
				}
				processing = false;
				break;
			// игнорим
			case "OK":
			case "AT":
			case "ATA"+DELIMITER:
				break;
			// в противном случае это будет пакет в виде msg json либо сообщение
			default:
				switch (protocolState) {
					case PS_WAIT_JSON:
						// The presence of "imei" separates the JSON header from the legacy format.
						// Lines shorter than 16 characters cannot hold a legacy record, so the
						// call is hung up.
						int imeiPos = command.indexOf("imei");
						if(imeiPos < 0){
							try {
								if(command.length() >= 16){
									onCommandOldProtocol(command);
								}else{
									endDial();
								}
							} catch (Exception e) {
								logger.log(Level.SEVERE, "unable to handle old protocol message - ", e);
								endDial();
							}
							break;
						}
						// "<<<" markers are stripped before parsing. A malformed header throws,
						// which is logged by onStringRecv while the state stays PS_WAIT_JSON.
						JSONObject o = new JSONObject(command.replace("<<<", ""));
						imei = o.getLong("imei");

						logger.log(Level.FINE, "{0}: IMEI: {1}", new Object[]{getConnector(), imei});
						oid = Obj.extIdFromIMEI(imei);

						protocolState = ProtocolState.PS_WAIT_ACID;

						sessionId = UUID.randomUUID().toString();
						ObjIdent ident = new ObjIdent(imei);
						// The guard keeps a second header from reporting another session opening
						// while one is open.
						if(!sessionOpened) {
							getConnector().getHandler().onSessionOpened(getConnector(), sessionId, ident, null);
							sessionOpened = true;
						}
						// The account code is taken from the ident after opening and reused for
						// every later onSessionClosed.
						accountCode = ident.getAccountCode();
						sendString(">>>"+DELIMITER);
						dumpOnlineEvent(true, sessionId, oid, imei);
						break;
					case PS_WAIT_ACID:
						String acid = convert0xAto0x0(command.replace("<<<", ""));

						ContactHistoryRec hr = new ContactHistoryRec();
						hr.phone = phone;
						hr.parse(acid, null);

						boolean validHr = hr.isValid();
                        logger.log(Level.FINE, "{0}: ACID: \"{1}\", valid: {2}", new Object[]{getConnector(), acid, validHr});
						// Valid records are stamped with this call's identity and the CSD channel.
						// ">>>" is sent only after the handler accepts the record; otherwise the
						// call is hung up.
						if (validHr) {
							hr.oid = oid;
							hr.imei = imei;
							hr.receiveDate = new Date();
							hr.channel = SessionChannelType.CSD.getValue();
							
							IDPMessage m = new IDPMessage(getConnector(), hr,sessionId);
							m.setImei(imei);
							try {
								getConnector().getHandler().onMessages(getConnector(), sessionId, imei, new IDPMessage[]{m});
								sendString(">>>"+DELIMITER);
							} catch (IDPMessageHandlerException ex) {
								logger.log(Level.SEVERE, "unable to handle messages", ex);
								endDial();
							}
						} else {
							logger.log(Level.SEVERE, "{0}: INVALID ACID: \"{1}\"", new Object[]{getConnector(), acid});
							// вешаем трубку
							endDial();
						}
						break;
					default:
						logger.log(Level.INFO, "{0}: Inappropriate protocol state {1} for command : \"{2}\"", new Object[]{getConnector(), protocolState, command});
						break;
				}
				break;
		}
	}

	/**
	 * Событие изменения онлайн-статуса объекта (запись не формируется)
	 */
	private void dumpOnlineEvent(boolean online, String sid, long oid, long imei) {
	}

	/**
	 * Действия при старте приема сообщений: отправка управляющей команды модему
	 */
	@Override
	public void onStarted() {
		sendControlCommand();
	}

	@Override
	public void checkTimeout() {
		// If a call has seen no line for longer than INACTIVE_TIMEOUT, processing is cleared and
		// any open session is closed, though protocolState is left as it was.
		super.checkTimeout();
		// проверим таймаут входящего звонка
		if (processing && isInactiveTimeoutExceeds()) {
			processing = false;
			if(sessionOpened) {
				getConnector().getHandler().onSessionClosed(getConnector(), sessionId, new ObjIdent(imei, accountCode), null);
				sessionOpened = false;
			}
		}
		// During a call the modem is not polled; its health timestamps are set to now instead.
		if(processing) {
			Date now = new Date();
			setAtCommandTs(now);
			setNetRegTs(now);
		} else {
			sendControlCommand();
		}
	}

	private boolean isInactiveTimeoutExceeds() {
		// With a checker period of T ms, the call counts as stale once more than 3T ms have passed
		// since the last line.
		return lastCommandTs.getTime() + INACTIVE_TIMEOUT < new Date().getTime();
	}
	
	private void sendControlCommand() {
		// 1 sends a plain AT probe and 2 a registration query; any other value sends nothing.
		int modemControl = getModemControl();
		switch(modemControl) {
			case 1: // контроль командой AT
				sendString("AT"+DELIMITER);
				break;
			case 2: // контроль регистрации в сети
				sendString("AT+CREG?"+DELIMITER);
				break;
		}
	}

	private void onCommandOldProtocol(String command) throws Exception {

		// Only the first 16 characters are used, and they are checked with Protocol.checkACID
		// before any session is opened.
		String acid = convert0xAto0x0(command.substring(0, 16));
		if(!Protocol.checkACID(acid)) {
			throw new Exception("Invalid ACID message: " + acid);
		}
		
		// The first four characters are read as a hex object number, e.g. "00FF" gives 255, which
		// becomes a surrogate IMEI.
		imei = makeSurrogateImei(Integer.parseInt(acid.substring(0,4), 16));

		// Each legacy line is its own short session: opened, message sent if valid, closed, then
		// acknowledged. An unparseable record is still closed and acknowledged.
		String curSessionId = UUID.randomUUID().toString();
		ObjIdent ident = new ObjIdent(imei);
		getConnector().getHandler().onSessionOpened(getConnector(), curSessionId, ident, null);

		ContactHistoryRec hr = new ContactHistoryRec();
		hr.phone = phone;
		hr.parse(acid, null);

		if (hr.isValid()) {
			hr.oid = Obj.extIdFromIMEI(imei);
			hr.imei = imei;
			hr.receiveDate = new Date();
			hr.channel = SessionChannelType.CSD.getValue();

			IDPMessage m = new IDPMessage(getConnector(), hr,curSessionId);
			m.setImei(imei);
			try {
				getConnector().getHandler().onMessages(getConnector(), curSessionId, imei, new IDPMessage[]{m});
			} catch (IDPMessageHandlerException ex) {
				logger.log(Level.SEVERE, null, ex);
				getConnector().getHandler().onSessionClosed(getConnector(), curSessionId, ident, null);
				// On handler failure the session is closed here and the exception rethrown, so the
				// caller hangs up and no ">>>" is sent.
				throw new Exception(ex);
			}
		}
		getConnector().getHandler().onSessionClosed(getConnector(), curSessionId, ident, null);
		sendString(">>>"+DELIMITER);
	}

	@SuppressWarnings("deprecation")
	private Long makeSurrogateImei(long oid) throws SurrogateImei.SurrogateImeiException {
		// The prefix comes from the connector's OBJECT_PREFIX setting, defaulting to 0.
		int prefix = (int) getConnector().getLong("OBJECT_PREFIX", 0L);
		return SurrogateImei.from4((int) oid, prefix, "1");
	}

	private String convert0xAto0x0(String acid) {
		// When enabled, every 'A' becomes '0', e.g. "12A4" becomes "1204"; this runs before
		// validation and parsing.
		if(super.paramConvert0xAto0x0 > 0 && acid != null) {
			acid = acid.replace("A", "0");
		}
		return acid;
	}
}
