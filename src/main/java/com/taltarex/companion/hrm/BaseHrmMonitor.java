/*
 * Keeps a Bluetooth socket link to a heart rate monitor. start() makes this object the parser's
 * listener, gets the default adapter and starts a ConnectThread, and readLoop() feeds socket bytes
 * to the subclass's parser. Parsed readings come back through onReading and go out through
 * postReading. stop() closes the socket and wakes a thread waiting on this object, so the socket,
 * the closing flag and the object lock are shared between threads.
 */
package com.taltarex.companion.hrm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.taltarex.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Base monitor that reads data from a Bluetooth socket and hands it to a parser.
 */
public abstract class BaseHrmMonitor extends AbstractMonitor
        implements MonitorListener {

    final String address;

    final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    BluetoothAdapter adapter;

    BluetoothDevice device;

    boolean closing = false;
    BluetoothSocket socket;
    private ConnectThread connectThread;



    public BaseHrmMonitor(String address) {
        this.address = address;
    }


    @Override
    public void start(Context activity) {
        DebugLog.log("BLUE", "Initialising");
        getParser().setListener(this);
        adapter = BluetoothAdapter.getDefaultAdapter();
        connectThread = new ConnectThread(this);
        connectThread.start();
    }

    @Override
    public void stop() {
        if (socket != null) {
            try {
                // The flag is set before close(), so it is already true when the blocked read
                // fails.
                closing = true;
                socket.close();
                // notify() needs this object's lock. It wakes a thread sleeping in readLoop's
                // wait(200).
                synchronized (this) {
                    socket = null;
                    notify();
                }
            } catch (IOException e) {
            }
        }
    }

    public abstract DataParser getParser();

    /**
     * The caller must hold this object's lock, because wait(200) needs it, and socket must be
     * non-null. Any failure, including the one caused by stop() closing the socket, posts a
     * DISCONNECTED reading and is then rethrown.
     */
    final void readLoop() throws IOException, InterruptedException {
        // Read until told to stop
        byte[] buffer = new byte[1024];
        InputStream in = socket.getInputStream();
        try {
            while (true) {
                int read = in.read(buffer);
                getParser().feed(buffer, read);
                wait(200);
            }
        } catch (Exception e) {

            HrmReading reading = new HrmReading();
            reading.setState(MonitorState.DISCONNECTED);
            postReading(reading);

            throw e;
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
                // Nothing to do.
            }
        }
    }

    @Override
    public void onReading(HrmReading hrmReading) {
        // Null results from the parser are dropped here.
        if (hrmReading == null) {
            return;
        }
        postReading(hrmReading);
    }
}
