/*
 * Process-wide registry of open ports, reached through getInstance and kept as one list of name
 * and port pairs per connection kind. openPort chooses by portType whether to create a SocketPort
 * (6), a BluetoothPort (7 or 8) or a UsbPort (2). It registers the port under a derived name and
 * increments its usage count with the caller's flags. PortConnection.release calls removePort when
 * the last reference goes. Both methods are synchronized on the single instance, so lookups and
 * insertions never interleave.
 */
package com.norvazo.csjposlib.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.transport.BluetoothPort;
import com.norvazo.csjposlib.transport.SocketPort;
import com.norvazo.csjposlib.transport.UsbPort;

import java.util.Vector;

public final class ConnectionManager implements Device
{

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ConnectionManager instance = new ConnectionManager();
    private Vector ipPorts;
    private Vector bluetoothPorts;
    private Vector usbPorts;

    protected ConnectionManager()
    {
        this.ipPorts = new Vector(0);
        this.bluetoothPorts = new Vector(0);
        this.usbPorts = new Vector(0);
        this.ipPorts.setSize(0);
        this.bluetoothPorts.setSize(0);
        this.usbPorts.setSize(0);
    }
    
    public static synchronized ConnectionManager getInstance()
    {
        return instance;
    }

    public final synchronized Object openPort(int portType, String portAddress, int timeout, Context context, UsbDevice usbDevice, int mode, byte flags) throws PortIoException
    {
        try
        {
            PortConnection portObject;
            if (portType == 6)
            {

                boolean exist = false;
                // The name includes the timeout, so one address opened with two timeouts gives two
                // separate entries. For example, address A with timeout 1000 is registered as
                // "IP_A_1000".
                String portName = "IP_" + portAddress + "_" + timeout;
                int size = this.ipPorts.size();
                for (int i = 0; i < size; i++)
                {
                    RegistryEntry portEntry = (RegistryEntry) this.ipPorts.elementAt(i);
                    if (portEntry.portName.equals(portName))
                    {
                        exist = true;
                        break;
                    }
                }
                // An IP port is never shared: a second open of the same name fails with 1002
                // instead of adding a reference.
                if (exist)
                {
                    throw new PortIoException(1002);
                }
                SocketPort portObject2 = new SocketPort(portName, portAddress, timeout, mode);
                RegistryEntry portEntry = new RegistryEntry();
                portEntry.portName = portName;
                portEntry.port = portObject2;
                this.ipPorts.addElement(portEntry);
                portObject2.usage.increment();
                portObject2.setFlag(flags);
                return portObject2;
            }
            else if (portType == 7 || portType == 8)
            {
                boolean exist = false;
                int size = this.bluetoothPorts.size();
                int i = 0;
                while (true)
                {
                    if (i < size)
                    {
                        RegistryEntry registryEntry = (RegistryEntry) this.bluetoothPorts.elementAt(i);
                        String portName = "BD_ADDR_" + portAddress;
                        if (registryEntry.portName.equals(portName))
                        {
                            exist = true;
                            break;
                        }
                        i++;
                    }
                    else
                    {
                        break;
                    }
                }
                // Bluetooth ports are shared: an address that is already registered is reused and
                // only gains another reference.
                if (!exist)
                {
                    if (portType == 8)
                    {
                        portObject = new BluetoothPort("BD_ADDR_" + portAddress, portAddress, false);
                    }
                    else
                    {
                        portObject = new BluetoothPort("BD_ADDR_" + portAddress, portAddress, true);
                    }
                    RegistryEntry registryEntry = new RegistryEntry();
                    registryEntry.portName = "BD_ADDR_" + portAddress;
                    registryEntry.port = portObject;
                    this.bluetoothPorts.addElement(registryEntry);
                }
                else
                {
                    portObject = ((RegistryEntry) this.bluetoothPorts.elementAt(i)).port;
                    // Reuse is refused with 1002 only when every bit of the requested flags is
                    // already set, so two callers with different flags can hold the same port.
                    boolean val = portObject.isFlagSet(flags);
                    if (val)
                    {
                        throw new PortIoException(1002);
                    }
                }
                portObject.usage.increment();
                portObject.setFlag(flags);

                // Any open with flags other than 1 switches the shared port to framed mode for all
                // its users. For example, opening with flags 1 and then 2 leaves usage at 2 and
                // framed true.
                if (flags != 1)
                {
                    portObject.framed = true;
                }
                return portObject;
            }
            else
            {
                if (portType == 2)
                {
                    boolean exist = false;
                    int size = this.usbPorts.size();
                    int i = 0;
                    while (true)
                    {
                        if (i < size)
                        {
                            RegistryEntry registryEntry = (RegistryEntry) this.usbPorts.elementAt(i);
                            if (registryEntry.portName.equals(portAddress))
                            {
                                exist = true;
                                break;
                            }
                            i++;
                        }
                        else
                        {
                            break;
                        }
                    }
                    // USB ports are keyed by the raw address and are never shared; a duplicate
                    // open fails with 1002.
                    if (!exist)
                    {
                        portObject = new UsbPort(portAddress, context, usbDevice);
                        RegistryEntry registryEntry = new RegistryEntry();
                        registryEntry.portName = portAddress;
                        registryEntry.port = portObject;
                        this.usbPorts.addElement(registryEntry);
                        portObject.usage.increment();
                        portObject.setFlag(flags);
                        return portObject;
                    }
                    throw new PortIoException(1002);
                }
                // Any other portType fails with 1001.
                throw new PortIoException(1001);
            }
        }
        catch (Throwable th)
        {
            // Exceptions from the checks or from the port constructors are rethrown unchanged, so
            // checked ones leave without a throws clause.
            throw rethrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Drops the first entry in the list for portType whose name matches exactly. An unknown name
     * or type does nothing.
     */
    public final synchronized void removePort(int portType, String portName)
    {
        boolean exist = false;
        int index;
        int size;
        if (portType == 6)
        {
            size = this.ipPorts.size();
            index = 0;
            while (true)
            {
                if (index >= size)
                {
                    break;
                }
                RegistryEntry entry = (RegistryEntry) this.ipPorts.elementAt(index);
                if (entry.portName.equals(portName))
                {
                    exist = true;
                    break;
                }
                index++;
            }
            if (exist)
            {
                this.ipPorts.removeElementAt(index);
            }
        }
        // exist is reset before each branch, so one list's result cannot trigger a removal from
        // another.
        exist = false;
        if (portType == 7)
        {
            size = this.bluetoothPorts.size();
            index = 0;
            while (true)
            {
                if (index >= size)
                {
                    break;
                }
                RegistryEntry entry = (RegistryEntry) this.bluetoothPorts.elementAt(index);
                if (entry.portName.equals(portName))
                {
                    exist = true;
                    break;
                }
                index++;
            }
            if (exist)
            {
                this.bluetoothPorts.removeElementAt(index);
            }
        }
        exist = false;
        if (portType == 2)
        {
            size = this.usbPorts.size();
            index = 0;
            while (true)
            {
                if (index >= size)
                {
                    break;
                }
                RegistryEntry entry = (RegistryEntry) this.usbPorts.elementAt(index);
                if (entry.portName.equals(portName))
                {
                    exist = true;
                    break;
                }
                index++;
            }
            if (exist)
            {
                this.usbPorts.removeElementAt(index);
            }
        }
    }
}
