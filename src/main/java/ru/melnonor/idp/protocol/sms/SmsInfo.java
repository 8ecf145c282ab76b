/*
 * Immutable holder for one SMS listed from the modem: its id, used to delete it, plus sender, date
 * text and raw body. toString joins the fields with colons for logging.
 */
package ru.melnonor.idp.protocol.sms;

public class SmsInfo {
  private final String id;
  private final String sender;
  private final String date;
  private final String pdu;

  public SmsInfo(String id, String sender, String date, String pdu) {
    this.id = id;
    this.sender = sender;
    this.date = date;
    this.pdu = pdu;
  }

  @Override
  public String toString() {
    return this.id+":"+this.sender+":"+this.date+":"+this.pdu;
  }

  public String getId() {
    return id;
  }

  public String getSender() {
    return sender;
  }

  public String getDate() {
    return date;
  }

  public String getPdu() {
    return pdu;
  }


}
