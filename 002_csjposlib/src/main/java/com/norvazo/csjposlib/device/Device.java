/*
 * Constants shared by the port classes. FRAME_HEADER heads every frame sent to a device over a
 * framed (Bluetooth) link: FRAME_HEADER, then two length bytes (high first) and a two-letter
 * command such as 'D' '0'.
 * The device stand-ins in stubs/ expect the same value.
 */
package com.norvazo.csjposlib.device;

public interface Device
{
    byte[] FRAME_HEADER = { (byte) 0x7E };
}
