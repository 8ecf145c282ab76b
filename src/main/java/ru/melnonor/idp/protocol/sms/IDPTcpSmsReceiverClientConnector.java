/*
 * TCP tunnel client connector that feeds its link to one lazily created IDPSmsProtocolProcessor.
 * It acts as both connector and data sender for that processor and forwards timeout checks to it.
 */
package ru.melnonor.idp.protocol.sms;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.enterprise.concurrent.ManagedThreadFactory;

import ru.melnonor.idp.connector.IDPProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.tunnel.IDPTcpTunnelClientConnector;

public class IDPTcpSmsReceiverClientConnector extends IDPTcpTunnelClientConnector {
  // mutables
  private IDPProtocolProcessor protocolProcessor = null;


  public IDPTcpSmsReceiverClientConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory, ScheduledThreadPoolExecutor executor) {
    super(handler, id, name, factory, false, executor);
  }

  @Override
  protected IDPProtocolProcessor emitProtocolProcessor() {
    // Created on the first request and reused after that, so modem state survives repeated calls.
    if (null == protocolProcessor) 
      protocolProcessor=new IDPSmsProtocolProcessor(this, this);
    return protocolProcessor;
  }

  @Override
  public void checkTimeout() {
    // Before the first emitProtocolProcessor call there is nothing to check. super.checkTimeout is
    // not called here.
    if (null != protocolProcessor)
      protocolProcessor.checkTimeout();
  }
}
