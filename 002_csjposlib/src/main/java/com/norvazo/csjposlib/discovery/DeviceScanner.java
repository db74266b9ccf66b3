/*
 * Network status query of a LAN device: an SNMP GET (version 2c, UDP port 161) with the caller's
 * community. The device answers the connection state of a function (STATE_OID + "." + code) as an
 * integer, and its status bytes (INFO_OID) as an octet string.
 */
package com.norvazo.csjposlib.discovery;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.net.InetAddress;

public final class DeviceScanner
{
    /**
     * Connection state of function <code>: 0 free, 1 in use by another host, 2 connected.
     * The enterprise arc is the one set aside for documentation (RFC 5612).
     */
    public static final String STATE_OID = "1.3.6.1.4.1.32473.1.1";

    /**
     * Status bytes of the device (at least 4).
     */
    public static final String INFO_OID = "1.3.6.1.4.1.32473.1.2.0";

    public static final int SNMP_PORT = 161;

    /**
     * Asks the state of function <code>code</code> of the device at <code>ip</code>.
     *
     * @return 0, 1 or 2 as the device answers, or -1 when no answer came within timeoutMs
     */
    public int queryState(int code, String ip, String community, int timeoutMs)
    {
        Variable value = get(STATE_OID + "." + code, ip, community, timeoutMs);
        if (value == null)
        {
            return -1;
        }
        try
        {
            return value.toInt();
        }
        catch (UnsupportedOperationException e)
        {
            return -1;
        }
    }

    /**
     * Reads the status bytes of the device at <code>ip</code>.
     *
     * @return the bytes, or null when no answer came within timeoutMs
     */
    public byte[] queryDeviceInfo(String ip, String community, int timeoutMs)
    {
        Variable value = get(INFO_OID, ip, community, timeoutMs);
        if (value instanceof OctetString)
        {
            return ((OctetString) value).getValue();
        }
        return null;
    }

    private static Variable get(String oid, String ip, String community, int timeoutMs)
    {
        Snmp snmp = null;
        try
        {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            CommunityTarget<Address> target = new CommunityTarget<Address>(
                    new UdpAddress(InetAddress.getByName(ip), SNMP_PORT), new OctetString(community));
            target.setVersion(SnmpConstants.version2c);
            target.setRetries(0);
            target.setTimeout(Math.max(1, timeoutMs));
            PDU pdu = new PDU();
            pdu.setType(PDU.GET);
            pdu.add(new VariableBinding(new OID(oid)));
            ResponseEvent<Address> event = snmp.send(pdu, target);
            PDU response = event == null ? null : event.getResponse();
            if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0)
            {
                return null;
            }
            Variable value = response.get(0).getVariable();
            return value.isException() ? null : value;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            if (snmp != null)
            {
                try
                {
                    snmp.close();
                }
                catch (Exception e)
                {
                    // nothing to do
                }
            }
        }
    }
}
