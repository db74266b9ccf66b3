/*
 * Stand-in for the network status service of a LAN device (the SNMP agent that the library's
 * DeviceScanner queries before and after it connects). It answers SNMP v2c GET requests with
 * community "public" on UDP 161 of the device's loopback address:
 *   DeviceScanner.STATE_OID + "." + code  -> Integer32: 0 free, 1 in use, 2 connected
 *   DeviceScanner.INFO_OID                -> OctetString: the device's status bytes
 * The state comes from the device stand-in's connection (see DeviceStandIn), unless forced.
 */
package com.norvazo.stubs;

import com.norvazo.csjposlib.discovery.DeviceScanner;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

public final class StatusResponder implements CommandResponder, Closeable {
    private final Snmp snmp;
    private final IntUnaryOperator state;
    private volatile Integer forced;
    private volatile Supplier<byte[]> info = () -> new byte[4];

    /** @param state the state (0, 1, 2) to answer for a function code, or -1 for none */
    public StatusResponder(String host, IntUnaryOperator state) throws IOException {
        this.state = state;
        snmp = new Snmp(new DefaultUdpTransportMapping(
                new UdpAddress(InetAddress.getByName(host), DeviceScanner.SNMP_PORT)));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    /** Answers this state for every code (null: back to the connection state). */
    public void force(Integer value) {
        forced = value;
    }

    public void setInfo(byte[] bytes) {
        byte[] copy = bytes.clone();
        info = () -> copy;
    }

    /** Answers the INFO_OID request with what the source gives at that moment. */
    public void setInfo(Supplier<byte[]> source) {
        info = source;
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null || request.getType() != PDU.GET
                || !"public".equals(new String(event.getSecurityName()))) {
            return;
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (VariableBinding vb : response.getVariableBindings()) {
            String oid = vb.getOid().toDottedString();
            if (oid.equals(DeviceScanner.INFO_OID)) {
                vb.setVariable(new OctetString(info.get()));
            } else if (oid.startsWith(DeviceScanner.STATE_OID + ".")) {
                int code = Integer.parseInt(oid.substring(DeviceScanner.STATE_OID.length() + 1));
                Integer f = forced;
                int value = f != null ? f : state.applyAsInt(code);
                vb.setVariable(value < 0 ? Null.noSuchObject : new Integer32(value));
            } else {
                vb.setVariable(Null.noSuchObject);
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(),
                    response, event.getMaxSizeResponsePDU(), event.getStateReference(),
                    new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            // the requester times out
        }
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }
}
