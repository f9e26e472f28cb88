/*
 * Stand-in for a helmet's hardware: a classic Bluetooth device named jz_<sn>_..., with a pin
 * (0000 unless set otherwise) and a settings record, put in range of HelmetRadioShadow. Over the
 * RFCOMM link it answers the app's commands, each ending with '*': "type:get" returns the settings
 * with "type":"get","Success":true; "type:put,key:value,..." stores the values and returns
 * {"type":"put","Success":true}, or false with nothing stored when a numeric or true/false setting
 * gets a value of another kind. dropLink loses the link as a helmet switched off would.
 */
package com.ixnedor.wisdomsite_helmet_setting.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StandInHelmet {
    public final BluetoothDevice device;
    public String pin = "0000";
    public JSONObject settings = new JSONObject();
    /** Links the app has connected so far. */
    public volatile int links;
    private volatile Thread lastLink;
    private volatile Thread droppedLink;

    private StandInHelmet(BluetoothDevice device) {
        this.device = device;
    }

    /** A helmet named jz_<sn>_... in range of the phone, with default settings. */
    public static StandInHelmet inRange(String name, String address) {
        StandInHelmet helmet = new StandInHelmet(HelmetRadioShadow.radio().add(name, address));
        HelmetDeviceShadow shadow = Shadow.extract(helmet.device);
        shadow.helmet = helmet;
        try {
            helmet.settings.put("ver", "V1.0.0").put("sn", name.split("_")[1]).put("ip", "127.0.0.1")
                    .put("port", 8001).put("user", "admin").put("pass", "123456").put("rate", 60)
                    .put("oe", true).put("ch", 0)
                    .put("disp", new JSONArray().put("time").put("speed").put("battery"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return helmet;
    }

    /** Ends the last link's thread and leaves its pipes open, so the app's next read or write fails. */
    public void dropLink() throws InterruptedException {
        droppedLink = lastLink;
        droppedLink.join();
    }

    /** Answers on the app's socket from one thread that lives as long as the link. */
    void serve(final BluetoothSocket socket) {
        final ShadowBluetoothSocket link = Shadow.extract(socket);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream commands = link.getOutputStreamSink();
                OutputStream replies = link.getInputStreamFeeder();
                ByteArrayOutputStream command = new ByteArrayOutputStream();
                boolean wasConnected = false;
                try {
                    while (!wasConnected || socket.isConnected()) {
                        if (!wasConnected && socket.isConnected()) {
                            wasConnected = true;
                            lastLink = Thread.currentThread();
                            links++;
                        }
                        if (droppedLink == Thread.currentThread()) {
                            return;
                        }
                        // The app writes each command from a short-lived thread, so a read on an
                        // empty pipe may fail: only read what is there.
                        if (commands.available() == 0) {
                            Thread.sleep(5);
                            continue;
                        }
                        int b = commands.read();
                        if (b != '*') {
                            command.write(b);
                            continue;
                        }
                        replies.write(answer(command.toString("UTF-8")).getBytes(StandardCharsets.UTF_8));
                        replies.flush();
                        command.reset();
                    }
                    replies.close();
                } catch (IOException | InterruptedException e) {
                    // the app's end of the link is gone
                }
            }
        }, "stand-in helmet " + device.getAddress()).start();
    }

    synchronized String answer(String command) {
        try {
            JSONObject updated = new JSONObject(settings.toString());
            String type = "";
            boolean stored = true;
            for (String field : command.split(",")) {
                String[] keyValue = field.split(":", 2);
                String value = keyValue.length > 1 ? keyValue[1] : "";
                Object old = settings.opt(keyValue[0]);
                if (keyValue[0].equals("type")) {
                    type = value;
                } else if (old instanceof Number || old instanceof Boolean) {
                    Object typed = value;
                    try {
                        typed = new JSONTokener(value).nextValue();
                    } catch (JSONException e) {
                        // not a JSON value: stays a string, which no number or true/false takes
                    }
                    stored &= old instanceof Number ? typed instanceof Number : typed instanceof Boolean;
                    updated.put(keyValue[0], typed);
                } else {
                    updated.put(keyValue[0], value);
                }
            }
            if (type.equals("get")) {
                return new JSONObject(settings.toString()).put("type", "get").put("Success", true).toString();
            }
            stored &= type.equals("put");
            if (stored) {
                settings = updated;
            }
            return new JSONObject().put("type", type).put("Success", stored).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
