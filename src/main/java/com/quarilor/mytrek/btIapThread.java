/*
 * Runs a background Bluetooth RFCOMM link and relays its bytes to native code in the mytrek
 * library. run() repeats while live: it listens for an incoming connection, falls back to
 * connecting out to the given address, then hands the socket streams to initIap and startupN and
 * polls the input, passing each chunk to rxDataHandler until a read error, write failure, idle
 * timeout or cancel. The public callbacks post the MSG_ codes to mHandler. Native calls, stream
 * setup, writes and socket close all synchronize on this object.
 */
package com.quarilor.mytrek;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class btIapThread extends Thread
{
	/**
	 * Native entry points bound by the System.loadLibrary call in the constructor; initIap is
	 * handed this thread object.
	 */
	private native void initIap(Object obj);
	private native void closeIap();
	private native void rxDataHandler(byte[] d, int len);
	private native void startupN();
	private native void shutdownN();
	private native void setHrZoneIndicatorN(int zone);
	
	/**
	 * What codes posted to mHandler; MSG_RESTART is queued 10 seconds ahead on every accept
	 * attempt.
	 */
	public static final int MSG_HR_UPDATE    = 1;
	public static final int MSG_BATTERY_LEVEL = 2;
	public static final int MSG_CONNECTION = 3;
	public static final int MSG_BUTTON = 4;
	public static final int MSG_DATA_TIMEOUT = 5;
	public static final int MSG_RESTART = 6;
	/**
	 * Set by heartRateUpdate just before MSG_HR_UPDATE is posted, so a handler reading them on
	 * that message sees the new values.
	 */
	public double heartRate;
	public double heartRateQuality;
	public float [] displayBuffer;
    
	private final BluetoothAdapter mBta;
    private BluetoothDevice mBtDev;
	private BluetoothServerSocket mSrvSocket;
    private BluetoothSocket mSocket;
    private InputStream  mmInStream;
    private OutputStream mmOutStream; 
	private final String address;
	private final UUID IAP_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff");
	private final UUID IAP_SERVER_UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe");
	
    /**
     * Last value from deviceConnectionChanged, reset to 0 for each new connection; the idle
     * timeout posts MSG_DATA_TIMEOUT at 1, drops silently above 1, and keeps waiting otherwise.
     */
    private int con_state = 0;
	/**
	 * run ends the read loop for one connection, live ends the whole thread; both are volatile
	 * because cancel and write clear them from other threads.
	 */
	private volatile boolean run = true;
	private volatile boolean live = true;
	
	/**
	 * write(n) sends the first n bytes of this 2048-byte buffer, so n must stay within 0..2048.
	 */
	private final byte[] writeBuffer;
	
	private boolean started = false;
	
    public Handler mHandler;
    
    public void setHrZoneIndicator(int zone) {
    	synchronized(this) {
    		setHrZoneIndicatorN(zone);
    	}
    }
    
    /**
     * started lets shutdown call shutdownN once per startup; a second shutdown does nothing.
     */
    public void startup() {
    	synchronized(this) {
    		started = true;
    		startupN();
    	}
    }
    
    public void shutdown() {
    	synchronized(this) {
    		if(started) {
    			shutdownN();
    			started = false;
    		}
    	}
    }
	
	public btIapThread(BluetoothAdapter mBluetoothAdapter, Handler mHandler, String address)
	{
		this.address = address;
		mBta = mBluetoothAdapter;
		System.loadLibrary("mytrek");
		this.mHandler = mHandler;
		writeBuffer = new byte [2048];
	}
	public void heartRateUpdate(double rate, double quality) {
		heartRate = rate;
		heartRateQuality = quality;
    	mHandler.obtainMessage(MSG_HR_UPDATE).sendToTarget();

	}
	public void deviceButtonPressed(int btn)	
	{
		Log.v("HRM", "button " + btn);
		mHandler.obtainMessage(MSG_BUTTON, btn, 0, Integer.valueOf(0)).sendToTarget();
	}
    
	public void deviceConnectionChanged(int con)
	{
		Log.v("HRM", "connection " + con);
		mHandler.obtainMessage(MSG_CONNECTION, con, 0, Integer.valueOf(0)).sendToTarget();
		con_state = con;
	}

	public void batteryLevelUpdate(int levels) {
		Log.v("HRM", "battery " + levels);
		// Levels below 50 are scaled by 5, e.g. 20 gives 100; 50 or more is reported as -1.
		int batteryLevel = -1; 
		if(levels < 50) 
			batteryLevel = levels * 5;
		mHandler.obtainMessage(MSG_BATTERY_LEVEL, batteryLevel, 0, Integer.valueOf(0)).sendToTarget();
	}
	
    /**
     * Two uppercase digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; len is clamped to the array
     * length.
     */
    public String toHexString(byte[] data, int len) {
		char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		char[] hexChars = new char[10000000];
		int i;
		if(len > data.length)
			len = data.length;
		int pos = 0;
		for ( i = 0; i < len; i++ ) {
	    int v = data[i] & 0xFF;
	    hexChars[pos++] = hexArray[v / 16];
	    hexChars[pos++] = hexArray[v % 16];
		}
		return new String(hexChars, 0, pos);
	}
    
    @Override
    @SuppressLint("NewApi")
	public void run() {
		byte[] buffer = new byte[1024];
		int bytes;
		
		mSocket = null;
		
		int readWaits = 0;
		
		while(live) {
			try	{
				// Discovery is cancelled first because an ongoing scan slows RFCOMM connection
				// setup.
				mBta.cancelDiscovery();
			    mSrvSocket = mBta.listenUsingInsecureRfcommWithServiceRecord("Wireless iAP", IAP_SERVER_UUID);
			}
			catch (IOException e){
				// With no server socket the inner loop is skipped, mSocket stays null, and the
				// outer loop tries listening again.
				mSrvSocket = null;
			}
			// tried to get connected on two fronts, either connecting to the
			// phone or listening and waiting for it to connect to us.
			//
			// Waiting on the server socket first, then trying to connect as a client.
			
			while(mSocket == null && mSrvSocket != null) {
				try	{
					if(mSrvSocket != null) {
						Message m = mHandler.obtainMessage(MSG_RESTART, 0, 0, Integer.valueOf(0));
						mHandler.sendMessageDelayed(m, 10000);
						// Blocks up to 3 seconds for the remote side to connect to our service
						// record.
						mSocket = mSrvSocket.accept(3000);
					}
				}
				catch (IOException e){
					Log.v("HRM", "accept Exception " + e.getLocalizedMessage());
					mSocket = null;
				}
				// An incoming connection is kept; closing the server socket ends the inner loop.
				if(mSocket != null) {
					mBtDev = mSocket.getRemoteDevice();	
					try {
						mSrvSocket.close();
					} catch(IOException e) {
					}
					mSrvSocket = null;
				}
				else
				{					
					// mSrvSocket is nulled before the outbound connect, so whether or not connect
					// succeeds the inner loop ends and a failed pass reopens the listener.
					try	{
						mSrvSocket.close();
						mSrvSocket = null;
						BluetoothDevice device = mBta.getRemoteDevice(address);
						mSocket = device.createInsecureRfcommSocketToServiceRecord(IAP_UUID);
						mSocket.connect();
					} catch(Exception e) {
						if(mSocket != null) { 
							try{
								mSocket.close();
							} catch(IOException e1) {
							}
							mSocket = null;
						}
					}
				}
			}			
		    // Get the Bluetooth socket input and output streams
			if(mSocket != null) {
	            InputStream tmpIn = null;
	            OutputStream tmpOut = null;

	            // Get the input and output streams, using temp objects
	            try {
	                Log.i("HRM", "Getting streams");
	            	tmpIn = mSocket.getInputStream();
	                tmpOut = mSocket.getOutputStream();
	            } catch (IOException e) {
	                Log.v("HRM", "Stream Exception " + e.getLocalizedMessage());
	            }
	            
	            // Streams are published and native state initialised under the monitor so write
	            // and native calls never see a half-set connection; run is re-armed because the
	            // previous connection cleared it.
	            synchronized(this) {
	            	mmInStream = tmpIn;
	            	mmOutStream = tmpOut;
	            	initIap(this);	// ready for intialisation
	            	run = true;
	            	con_state = 0;
	            }
	            
	            Log.i("HRM", "Starting native");
	            startup();
	            
	            // Keep listening to the InputStream while connected
	            Log.i("HRM", "Starting run loop");
	            
	            while (run) {
	            	try {
	            		// Polling available() instead of a blocking read lets run be rechecked
	            		// every 10 ms; readWaits counts idle time, so about 2 seconds without data
	            		// (201 idle polls) triggers the timeout checks.
	            		if(mmInStream.available() > 0) {
	    	                bytes = mmInStream.read(buffer);
	    	                readWaits = 0;
	    	                // rx to native.
	            			synchronized(this) {
	            		        rxDataHandler(buffer, bytes);
	            			}
	            		}
	            		else
	            		{
	            			try {
	            				sleep(10);
	            			} catch(InterruptedException e) {
	            				Log.v("HRM", "Wait Exception " + e.getLocalizedMessage());
	            			}
	            			readWaits += 10;
	            			if(readWaits > 2000) {
	            				if(1 == con_state) {
					                Log.v("HRM", "Timeout");
	    		                	mHandler.obtainMessage(MSG_DATA_TIMEOUT, 0, 0, Integer.valueOf(0)).sendToTarget();
		            			} 
	            				else {
		            				if(con_state > 1) {
		            					// no timeout message, just drop the connection
		            				}
		            				else {
		            					readWaits = 0;
		    	                		// Before the device reports a connection state of 1 or
		    	                		// more, silence is tolerated indefinitely.
		    	                		continue;
		            				}
	            				}
	            				// Leaving the loop falls through to the teardown below, and the
	            				// outer loop starts a fresh connection if live is still set.
	            				break;
	            			}
	            		}
	                } catch (IOException e) {
		                Log.v("HRM", "Read Exception " + e.getLocalizedMessage());
		                break;
	                }
	            }        
	
	            Log.i("HRM", "Run false, dropping out");
	            
	            synchronized(this) {
                	Log.i("HRM", "Closing IAP");
                	// Native state is closed before the socket, and run stays false so a late
                	// write cannot restart the loop.
                	closeIap();
        			try {
        				run = false;
	                	mSocket.close();
	                	mSocket = null;
        			} catch(IOException e) {
		                Log.v("HRM", "Close Exception " + e.getLocalizedMessage());
        			}
	            }
		    }
			else {
				Log.i("HRM", "No socket, oops. Try again");
			}
	 	}
		Log.i("HRM", "Thread finished");
	}

	/**
	 * Holding the monitor keeps the stream from being replaced mid-write; a write failure clears
	 * run so the read loop tears the connection down.
	 */
	public void write(int n) {
        try {
        	synchronized(this) {
        		if(mSocket != null)
	                mmOutStream.write(writeBuffer, 0, n);
	        }
		} catch (IOException e) {
            Log.v("HRM", "Write Exception " + e.getLocalizedMessage());
            synchronized(this) {
            	run = false;
            }
        }
	}
	
	/**
	 * Clears both flags so neither loop repeats, then closes the socket to end any read in
	 * progress; a pending accept still runs to its 3-second timeout.
	 */
	public void cancel() 
	{
        Log.i("HRM", "Cancelling");
		try {
			Log.i("HRM", "Setting run false");
			live = false;
			run = false;
			synchronized(this) {
				Log.i("HRM", "Close socket");
				if(mSocket != null) {
					Log.i("HRM", "Closing socket");
					mSocket.close();
				}
			}
		} catch (IOException e) {
            Log.v("HRM", "Close Exception " + e.getLocalizedMessage());
		}
	}
}
