/*
 * Opens a Bluetooth RFCOMM link to a bonded device found by a fixed name, despite the class name,
 * and exchanges raw bytes with it. It tracks progress in its own BuletoothState rather than the
 * inherited ConnectState. connectToMcu(String) must succeed before SendBase or ReceiveBase are
 * used, because both use the socket it stores, and close releases that socket.
 */
package com.ralmezo.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class WifiConnect extends IOBD2Connect{

	public static final int BLUETOOTH_CONNECT_OK = 1;
	public static final int BLUETOOTH_CONNECT_ERROR = 0;
	public static final int BLUETOOTH_CONNECT_NOT_COMPLETE = -1;
	
	public BluetoothDevice mmDevice;
	public BluetoothSocket mmSocket;
	/**
	 * Holds one of the BLUETOOTH_CONNECT_* values; this class never changes the inherited
	 * ConnectState from its initial value.
	 */
	public int BuletoothState = BLUETOOTH_CONNECT_NOT_COMPLETE;
	private OutputStream SendStream = null;
	private InputStream ReceStream = null;
	
	public BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	
	public WifiConnect()
	{
		BuletoothState = BLUETOOTH_CONNECT_NOT_COMPLETE;
	}
	/**
	 * Takes a String, so it overloads rather than overrides the inherited no-argument
	 * connectToMcu, which still returns true when called.
	 */
	public boolean connectToMcu(String BuletoothAddress) throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
		// An open link is reported as success without reconnecting.
		if(BuletoothState == WifiConnect.BLUETOOTH_CONNECT_OK)
			return true;
		if(devices.size() > 0)
		{
			Iterator<BluetoothDevice> it = devices.iterator();
			for(;it.hasNext();)
			{
				BluetoothDevice mdevice = it.next();
           	 	if ("iOBD2".equals(mdevice.getName()))
           		{
           		 	mmDevice  = mdevice;   
					Method m = mmDevice.getClass().getMethod("createRfcommSocket",new Class[]{int.class});
					mmSocket  = (BluetoothSocket) m.invoke(mmDevice, 1);
					// Discovery is cancelled first, because an active scan slows connection setup.
					mAdapter.cancelDiscovery();
					try {
							mmSocket.connect();
							BuletoothState = WifiConnect.BLUETOOTH_CONNECT_OK;
							return true;
			        } catch (IOException e) {
			        		// close sets BLUETOOTH_CONNECT_NOT_COMPLETE, so the error state must
			        		// be written after it.
			        		close();
			        		BuletoothState = WifiConnect.BLUETOOTH_CONNECT_ERROR;
			        		e.printStackTrace();
			        		return false;
			        }
           		}
			}
			// The loop has exhausted the iterator by this point, so this branch is taken whenever
			// no bonded device matched the name.
			if(!it.hasNext()){
				BuletoothState = WifiConnect.BLUETOOTH_CONNECT_ERROR;
				return false;
			}
		}
		 BuletoothState = WifiConnect.BLUETOOTH_CONNECT_ERROR;
		 return false;
	}
	
	public boolean SendBase(short[] sendBuffer,int nLength)
	{
		try {
			SendStream = mmSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		DataOutputStream dos = new DataOutputStream(SendStream);
		// Shorts are cut to their low byte and the first nLength bytes are written; an nLength
		// above the buffer length makes the write throw.
		byte[] sendTemp = new byte[sendBuffer.length];
		for(int i = 0 ; i < sendBuffer.length ; i ++)
			sendTemp[i] = (byte)(sendBuffer[i] & 0xFF);
		
		try {
			dos.write(sendTemp, 0, nLength);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public int ReceiveBase(short[] ReceiveBuffer)
	{
		int ReceCount = 0;
		byte[] ReceiveTemp = new byte[ReceiveBuffer.length];
		try {
			ReceStream = mmSocket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		DataInputStream dis = new DataInputStream(ReceStream);
		try {
			// Non-blocking poll: returns 0 when nothing is available, -1 on an I/O error, and
			// otherwise the count read, with bytes widened to the range 0 to 255.
			if(dis.available() > 0)
				ReceCount = dis.read(ReceiveTemp);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		for(int i = 0 ; i < ReceCount ; i ++)
			ReceiveBuffer[i] = (short)(ReceiveTemp[i] & 0xFF);
		
		return ReceCount;
	}

	public boolean close()
	{
		if(mmSocket != null)
		{
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BuletoothState = BLUETOOTH_CONNECT_NOT_COMPLETE;
		return true;
	}
}
