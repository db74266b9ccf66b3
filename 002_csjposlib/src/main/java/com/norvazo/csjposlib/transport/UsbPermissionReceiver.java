/*
 * Broadcast receiver that UsbPort registers while it asks for USB permission. When the permission
 * action arrives, the receiver unregisters itself from the port's context, so each registration
 * handles one reply. Whether permission was granted is read by UsbPort through
 * UsbManager.hasPermission.
 */
package com.norvazo.csjposlib.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

final class UsbPermissionReceiver extends BroadcastReceiver {

    /**
     * Default Constructor
     * 
     * @param port	The instance of {@link UsbPort}
     */
    UsbPermissionReceiver(final UsbPort port) {
        super();
        
        mUsbPort = port;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String INTENT_ACTION_GRANT_USB = "com.norvazo.port.android.USB_PERMISSION";
        
        // Broadcasts with any other action are ignored, and the receiver stays registered.
        if (INTENT_ACTION_GRANT_USB.equals(intent.getAction())) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            
            // The port's permissionReceiver field is this same instance, the one requestPermission
            // registered.
            mUsbPort.context.unregisterReceiver(mUsbPort.permissionReceiver);
        }
    }
    
    private UsbPort mUsbPort;
}
