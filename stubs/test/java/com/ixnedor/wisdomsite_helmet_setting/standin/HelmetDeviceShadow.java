/*
 * Stand-in for the helmet's Bluetooth hardware (a Robolectric shadow of BluetoothDevice). For a
 * device that carries a StandInHelmet, createBond runs the pairing: the bond goes to BONDING and
 * the system's ordered ACTION_PAIRING_REQUEST is raised; once its receivers have had it, the bond
 * ends BONDED when the request was confirmed with the helmet's own pin, else BOND_NONE. The RFCOMM
 * socket the app opens is handed to the helmet, which answers on it. Other devices keep
 * Robolectric's behaviour.
 */
package com.ixnedor.wisdomsite_helmet_setting.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(BluetoothDevice.class)
public class HelmetDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    StandInHelmet helmet;

    @Implementation
    @Override
    protected boolean createBond() {
        if (helmet == null) {
            return super.createBond();
        }
        setBondState(BluetoothDevice.BOND_BONDING);
        setPin(null);
        setPairingConfirmation(false);
        final Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, realDevice)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                RuntimeEnvironment.getApplication().sendOrderedBroadcast(request, null);
                // Runs once the receivers have had the request.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean paired = Boolean.TRUE.equals(getPairingConfirmation())
                                && Arrays.equals(helmet.pin.getBytes(), getPin());
                        setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
                    }
                });
            }
        });
        return true;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocketToServiceRecord(uuid);
        if (helmet != null) {
            helmet.serve(socket);
        }
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
