/*
 * Drives a GSM modem over a text AT-command link to collect incoming SMS, turn each one into a
 * contact history record and hand it to the connector's handler. Received text is buffered and
 * split on CRLF, and each line goes to onCommand, which moves protocolState through modem setup
 * (echo off, text mode, new-message indications), a listing phase that queues SmsInfo entries, and
 * a processing phase. processNextSms takes one queued SMS at a time: it decodes it, opens a
 * session, delivers the message, closes the session and deletes the SMS from the modem. The
 * modem's OK to that delete triggers the next SMS. The buffer, state, queue and current-SMS fields
 * persist between calls.
 */
package ru.melnonor.idp.protocol.sms;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.devices.SurrogateImei;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.IDPModemProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.Protocol;
import ru.melnonor.idp.server.ObjIdent;

public class IDPSmsProtocolProcessor extends IDPModemProtocolProcessor {

  private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPSmsProtocolProcessor");

  /**
   * Message bodies shorter than this, or starting with '{', are returned by decodePdu unchanged.
   */
  private static final int MIN_PDU_LEN = 60;
  private static final String DELIMITER = "\r\n";

  //mutable state
  private String smsId;
  /**
   * These fields hold the metadata from the last +CMGL header line until the text line that
   * follows it is queued with them.
   */
  private String smsDate;
  private String smsSender;
  public enum ProtocolState { PS_UNKNOWN, PS_REQUEST_ALL_SMS, PS_READ_ALL_SMS, PS_READ_SMS_TEXT, PS_PROCESSING, PS_DELETE_SMS, PS_ATE0, PS_CMGF, PS_CNMI }

  private String buffer = "";
  /**
   * Set once the modem reports ready, or on the first registration seen in PS_UNKNOWN. After that,
   * +CREG lines go to the first branch of onCommand and can only trigger listing.
   */
  private boolean callReady = false;
  /**
   * Set when +CMTI arrives while a cycle is busy. processNextSms re-lists once when the queue
   * drains.
   */
  private boolean newSmsArrived = false;
  /**
   * Queue of SMS read in the current listing; it is consumed from index 0, oldest first.
   */
  private final List<SmsInfo> smsList = new ArrayList<>();
  private ProtocolState protocolState = ProtocolState.PS_UNKNOWN;

  /*=====================================================================================================*/

  public IDPSmsProtocolProcessor(IDPConnector connector, IDPDataSender sender) {
    super(connector, sender, SessionChannelType.SMS);
  }

  /*=====================================================================================================*/

  @Override
  public void onBytesRecv(byte[] bytes) {
    onStringRecv(new String(bytes)); // default platform encoding
  }

  @Override
  public void onStringRecv(String rcvd) {
    System.out.println( "========= RAW: "+rcvd.replace("\r", "\\r").replace("\n", "\\n") );
    // Strips control characters except LF (0x0A) and CR (0x0D), so the CRLF delimiter survives and
    // stray NULs or tabs never reach command matching.
    rcvd = rcvd.replaceAll("[\\x00-\\x09\\x0B-\\x0C\\x0E-\\x1F]", "");
    // A partial line stays in the buffer until the chunk that completes it arrives. For example,
    // "OK\r" followed by "\n+CMTI..." yields "OK" only after the second chunk.
    buffer += rcvd;

    logger.log(Level.INFO, "{0}: RECV({1}): \"{2}\"", new Object[]{getConnector(), buffer.length(), buffer.replace("\r", "\\r").replace("\n", "\\n")});
    while (buffer.length() > 0) {
      // get ready commands
      int pos = buffer.indexOf(DELIMITER);
      if (pos < 0) // no more commands
      {
        break;
      }
      String cmd = buffer.substring(0, pos);
      // Drops the line together with its CRLF. The empty lines left by consecutive CRLFs are
      // skipped below.
      buffer = buffer.substring(pos + DELIMITER.length());
      // skip empty lines
      try { // avoid processing errors to kill the protocol serve
        if (cmd.length() > 0) {
          onCommand(cmd);
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag and stops splitting. Any unread lines stay in the buffer
        // until the next receive.
        Thread.currentThread().interrupt();
        break;
      } catch (Exception ex) {
        // Other exceptions are only logged and the loop goes on, for example an index error from a
        // +CMGL header with too few fields.
        logger.log(Level.SEVERE, "error while processing command: " + cmd, ex);
      }
    }

  }

  /*=====================================================================================================*/
  private void onCommand(String command) throws InterruptedException {
    logger.log(Level.INFO, "{0}: command : \"{1}\"; protocol state: {2}", new Object[]{getConnector(), command, protocolState});

    Date now = new Date();
    // Every line, unsolicited ones included, updates the AT timestamp before any branch runs.
    setAtCommandTs(now);

    if (callReady && command.contains("+CREG")) {
      // Registration messages
      if (isNetRegPresent(command)) {
        setNetRegTs(now);
        // Listing is restarted only when idle or already listing, so setup steps or an SMS being
        // processed are not disturbed.
        if ((ProtocolState.PS_UNKNOWN == protocolState) || (ProtocolState.PS_READ_ALL_SMS == protocolState)) { // modem :(
          protocolState = ProtocolState.PS_READ_ALL_SMS;
          sendString("AT+CMGL=\"ALL\"\r\n");
        }
      }
      return;
    } else if (command.startsWith("+CMTI")) {
      logger.log(Level.INFO, "{0}: new SMS arrived", new Object[]{getConnector()});
      // New SMS
      if ((ProtocolState.PS_READ_ALL_SMS == protocolState)) { // modem :(
        // An interrupted listing is treated as idle so the list is requested afresh. In any other
        // state only the flag is set.
        protocolState = ProtocolState.PS_UNKNOWN;
      }
      if ((ProtocolState.PS_UNKNOWN == protocolState)) {
        protocolState = ProtocolState.PS_READ_ALL_SMS;
        sendString("AT+CMGL=\"ALL\"\r\n");
      } else {
        newSmsArrived = true;
      }
      return;
    } else if ((protocolState == ProtocolState.PS_REQUEST_ALL_SMS) && command.startsWith("+CMGL:")) {
      // The first +CMGL line after the request switches to reading, so the header branch below
      // parses that same line.
      protocolState = ProtocolState.PS_READ_ALL_SMS; // sms list fetching started
    }

    // In PS_READ_SMS_TEXT the next non-OK line is the body for the preceding header. An "OK" in
    // this state falls through to the switch, where no inner case matches.
    if (!"OK".equals(command) && (protocolState == ProtocolState.PS_READ_SMS_TEXT)) { // last sms message received
      // parsing raw sms
      logger.log(Level.INFO, "{0}: raw SMS text: {1}", new Object[]{getConnector(), command});
      smsList.add(new SmsInfo(smsId, smsSender, smsDate, command));
      protocolState = ProtocolState.PS_READ_ALL_SMS; // fetching next sms
      return;
    } else if (command.startsWith("+CMGL:") && (ProtocolState.PS_READ_ALL_SMS == protocolState)) {
      // parsing sms metadata
      command = command.substring(6);
      // After "+CMGL:" the fields are taken by comma position: 0 is the id, 2 the sender and 4 and
      // 5 the date. For example, ' 3,"REC READ","123",,"D,T"' gives id "3", sender "123" and date
      // '"D T"' with the quotes kept.
      String arr[] = command.split(",");
      smsId = arr[0].trim();
      smsSender = arr[2].replace("\"", "");
      smsDate = arr[4] + " " + arr[5];
      logger.log(Level.INFO, "{0}: processing SMS id:{1}, from {2}, sent at {3}", new Object[]{getConnector(), smsId, smsSender, smsDate});
      protocolState = ProtocolState.PS_READ_SMS_TEXT; // fetching sms text
      return;
    } else if (ProtocolState.PS_UNKNOWN == protocolState && command.contains("+CREG")) {
      /* this can be on moden init */
      if (!isNetRegPresent(command)) {
        // Not registered yet, so the receive thread blocks for 2 s and then polls again.
        Thread.sleep(2000);
        sendString("AT+CREG?\r\n");
        return;
      } else {
        setNetRegTs(now);
        if (callReady)
          return;
        else {
          callReady = true;
          // On the first registration the command is rewritten to "Call Ready", so the switch
          // starts setup as if the modem had announced readiness.
          command = "Call Ready";
        }
      }
    }

    switch (command) {
      case "Call Ready":
        callReady = true;
        protocolState = ProtocolState.PS_ATE0;
        // Its OK leads on to separate AT+CMGF=1 and AT+CNMI=1 steps, each sent on the previous OK.
        sendString("ATE0+CMGF=1\r\n"); // ATE0 - disable modem echo 
        break;
      case "SMS Ready":
        // "SMS Ready" acts only after the CNMI step; in any other state it is ignored.
        if (protocolState == ProtocolState.PS_CNMI) {
          protocolState = ProtocolState.PS_REQUEST_ALL_SMS;
          sendString("AT+CMGL=\"ALL\"\r\n");
        }
        break;
      case "OK":  // actions depends on phase
        switch (protocolState) {
          case PS_ATE0: // step1
            protocolState = ProtocolState.PS_CMGF;
            sendString("AT+CMGF=1\r\n");
            break;
          case PS_CMGF: // step2
            protocolState = ProtocolState.PS_CNMI;
            sendString("AT+CNMI=1\r\n");
            break;
          case PS_CNMI: // step3
            protocolState = ProtocolState.PS_REQUEST_ALL_SMS;
            sendString("AT+CMGL=\"ALL\"\r\n");
            break;
          case PS_REQUEST_ALL_SMS: // 1st phase end: no sms available
            // An OK directly after the list request means no +CMGL lines came, so the queue is
            // emptied and the state is left at reading.
            smsList.clear();
            protocolState = ProtocolState.PS_READ_ALL_SMS;
            break;
          case PS_READ_ALL_SMS: // 1st phase end: there are SMMs, fetched all. go processing
            logger.log(Level.INFO, "{0}: sms reading completed, begin processing", new Object[]{getConnector()});
            // Processing starts even with an empty queue; processNextSms then goes idle or
            // re-lists.
            protocolState = ProtocolState.PS_PROCESSING;
            processNextSms();
            break;
          case PS_DELETE_SMS:
            logger.log(Level.INFO, "{0}: sms id:{1} deleted", new Object[]{getConnector(), smsId});
            // sms successfully deleted - process next message in queue
            processNextSms();
            break;
          case PS_UNKNOWN:
            // An OK while idle, such as the reply to a plain AT from sendControlCommand, starts a
            // fresh listing.
            protocolState = ProtocolState.PS_READ_ALL_SMS;
            sendString("AT+CMGL=\"ALL\"\r\n");
            break;
        }
        break;
      case "ERROR":
        logger.log(Level.WARNING, "{0}: \"ERROR\" received; protocol state: {1}", new Object[]{getConnector(), protocolState});
        break;
      default:
        logger.log(Level.WARNING, "{0}:unsupported command received \"{1}\"; protocol state: {2}", new Object[]{getConnector(), command, protocolState});
    }
  }

  /**
   * With nothing queued, it re-lists if a +CMTI arrived meanwhile, and otherwise returns to
   * PS_UNKNOWN. Every dequeued SMS ends in AT+CMGD whether it was delivered, rejected or
   * unparseable, so each listed message is deleted exactly once.
   */
  private void processNextSms() {
    if (smsList.isEmpty()) {
      if (newSmsArrived) {
        newSmsArrived = false;
        logger.log(Level.INFO, "{0}: sms processing completed, but new messages arrived", new Object[]{getConnector()});
        protocolState = ProtocolState.PS_READ_ALL_SMS;
        sendString("AT+CMGL=\"ALL\"\r\n"); // sms reading loop
      } else {
        logger.log(Level.INFO, "{0}: sms processing completed", new Object[]{getConnector()});
        protocolState = ProtocolState.PS_UNKNOWN;
      }
    } else {
      // parse next sms
      SmsInfo curSms = smsList.remove(0);
      logger.log(Level.INFO, "{0}: processing sms: {1}", new Object[]{getConnector(), curSms});
      boolean received = false;
      try {
        String raw = curSms.getPdu();
        logger.log(Level.INFO, "{0}: raw sms: {1}", new Object[]{getConnector(), raw});
        String decoded = decodePdu(raw);
        logger.log(Level.INFO, "{0}: decoded sms: {1}", new Object[]{getConnector(), decoded});
        int imeiPos = decoded.indexOf("imei");

        long imei;
        String acid;
        // Without "imei", the first four characters are read as a hex account code. For example,
        // "00FF..." gives 255, which becomes a surrogate IMEI.
        if (imeiPos < 0) { // no imei - make surrogate
          acid = decoded;
          int accountCode = Integer.parseInt(acid.substring(0, 4), 16); // hex device number from SMS msg
          imei = makeSurrogateImei(accountCode);
        } else {
          // JSON header with imei, followed by the ACID message
          int pos = decoded.lastIndexOf("}");
          JSONObject o = new JSONObject(decoded.substring(0, pos + 1));
          imei = o.getLong("imei");
          acid = decoded.substring(pos + 1);
        }
        // keep only the first 16 characters of the ACID message
        if (acid.length() > 16) {
          acid = acid.substring(0, 16);
        }
        logger.log(Level.INFO, "{0}: IMEI: {1}", new Object[]{getConnector(), imei});
        // Only text that passes Protocol.checkACID opens a session. Failing text is logged and
        // still deleted below.
        if (Protocol.checkACID(acid)) {
          logger.log(Level.INFO, "{0}: message ok", new Object[]{getConnector()});
          String sessionId = UUID.randomUUID().toString();
          ObjIdent ident = new ObjIdent(imei);

          // The session is opened before the record is parsed and closed after it, even when the
          // record is invalid or the handler throws IDPMessageHandlerException.
          getConnector().getHandler().onSessionOpened(getConnector(), sessionId, ident, null);

          ContactHistoryRec hr = new ContactHistoryRec();
          hr.phone = curSms.getSender();
          hr.parse(acid, null);
          if (hr.isValid()) {
            hr.oid = Obj.extIdFromIMEI(imei);
            hr.imei = imei;
            hr.receiveDate = new Date();
            hr.channel = SessionChannelType.SMS.getValue();
            IDPMessage m = new IDPMessage(getConnector(), hr, sessionId);
            m.setImei(imei);
            try {
              received = getConnector().getHandler().onMessages(getConnector(), sessionId, imei, new IDPMessage[]{m});
            } catch (IDPMessageHandlerException ex) {
              logger.log(Level.SEVERE, null, ex);
            }
          }
          getConnector().getHandler().onSessionClosed(getConnector(), sessionId, ident, null);
        } else {
          logger.log(Level.INFO, "{0}: invalid ACID message: {1}", new Object[]{getConnector(), acid});
        }
      } catch (NumberFormatException | SurrogateImei.SurrogateImeiException | JSONException | StringIndexOutOfBoundsException e) {
        // These parse failures skip delivery and delete the SMS at once. The early return avoids
        // sending a second delete.
        logger.log(Level.INFO, "{0}: error while processing sms: {1}", new Object[]{getConnector(), e.getMessage()});
        logger.log(Level.INFO, "{0}: deleting sms: {1}", new Object[]{getConnector(), curSms.getId()});
        protocolState = ProtocolState.PS_DELETE_SMS;
        sendString("AT+CMGD=" + curSms.getId() + "\r\n");
        return;
      }
      if (!received) {
        // A rejected message is only logged; it is deleted from the modem anyway.
        logger.log(Level.INFO, "{0}: sms was not accepted, dropping from modem: {1}", new Object[]{getConnector(), curSms});
      }
      logger.log(Level.INFO, "{0}: deleting sms: {1}", new Object[]{getConnector(), curSms.getId()});
      protocolState = ProtocolState.PS_DELETE_SMS;
      sendString("AT+CMGD=" + curSms.getId() + "\r\n");
    }
  }

  /**
   * Any other body is read as consecutive 4-hex-digit groups, each one a UTF-16 code unit:
   * "00410042" gives "AB". Trailing 1 to 3 characters are ignored, and any non-hex group makes it
   * return the input unchanged.
   */
  private String decodePdu(String pdu) {
    if (pdu.startsWith("{") || (pdu.length() < MIN_PDU_LEN)) {
      return pdu;
    }
    String r = "";
    try {
      // every 4 hex digits encode one character
      for (String rest = pdu; rest.length() > 3; rest = rest.substring(4)) {
        String c = rest.substring(0, 4);
        int ch = Integer.parseInt(c, 16);
        r += (char) ch;
      }
    } catch (NumberFormatException nfe) {
      logger.warning("decodePdu(): " + nfe.getMessage());
      return pdu;
    }
    return r;
  }

  /*=====================================================================================================*/
  @Override
  public void onStarted() {
    // A registered +CREG reply arriving in PS_UNKNOWN starts modem setup.
    sendString("AT+CREG?\r\n");
  }

  @Override
  public void checkTimeout() {
    // The control command is sent before the base timeout check runs.
    sendControlCommand();
    super.checkTimeout();
  }

  /*=====================================================================================================*/
  private void sendControlCommand() {
    // Value 1 sends a plain AT and 2 a registration query. Any other value re-lists, but only when
    // idle or already listing.
    int modemControl = getModemControl();
    logger.log(Level.INFO, "{0}: DEBUG MODEM CONTROL SendControlCommand modemControl: {1}", new Object[]{getConnector(), modemControl});
    switch (modemControl) {
      case 1:
        sendString("AT\r\n");
        break;
      case 2:
        sendString("AT+CREG?\r\n");
        break;
      default:
        if ((ProtocolState.PS_UNKNOWN == protocolState) || (ProtocolState.PS_READ_ALL_SMS == protocolState)) {
          protocolState = ProtocolState.PS_READ_ALL_SMS;
          sendString("AT+CMGL=\"ALL\"\r\n");
        }
    }
  }

  /*=====================================================================================================*/

  private Long makeSurrogateImei(long oid) throws SurrogateImei.SurrogateImeiException {
    // oid is narrowed to int. The prefix comes from the connector setting OBJECT_PREFIX,
    // defaulting to 0.
    return SurrogateImei.from4((int) oid,
            (int) getConnector().getLong("OBJECT_PREFIX", 0L),
            "1");
  }
}
