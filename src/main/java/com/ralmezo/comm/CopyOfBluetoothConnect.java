/*
 * Opens a Bluetooth RFCOMM link to a bonded device found by a fixed name and moves raw bytes over
 * it, tracking progress in the inherited ConnectState. connectToMcu must succeed before SendBase
 * or ReceiveBase are used, because both read the socket it stores. close releases the socket and
 * returns the state to CONNECT_NOT_COMPLETE.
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

public class CopyOfBluetoothConnect extends IOBD2Connect{

	public BluetoothDevice mmDevice;
	public BluetoothSocket mmSocket;
	private OutputStream SendStream = null;
	private InputStream ReceStream = null;
	
	public BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	
	public CopyOfBluetoothConnect()
	{
		ConnectState = CONNECT_NOT_COMPLETE;
		ConnectMode = 0;
	}

	@Override
	public boolean connectToMcu() throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
		// An open link is reused, so repeated calls do not reconnect.
		if(ConnectState == CONNECT_OK)
			return true;
		if(devices.size() > 0)
		{
			Iterator<BluetoothDevice> it = devices.iterator();
			for(;it.hasNext();)
			{
				BluetoothDevice mdevice = it.next();
				if ("iVAG".equals(mdevice.getName()))
				{
					mmDevice  = mdevice;
					// The socket is created through reflection on createRfcommSocket with channel
					// 1; reflection failures reach the caller as the declared exceptions.
					Method m = mmDevice.getClass().getMethod("createRfcommSocket",new Class[]{int.class});
					mmSocket  = (BluetoothSocket) m.invoke(mmDevice, 1);
					// Discovery is cancelled before connecting, because an active scan slows
					// connection setup.
					mAdapter.cancelDiscovery();
					try {
						mmSocket.connect();
						ConnectState = CONNECT_OK;
						return true;
					} catch (IOException e) {
						// close resets the state to CONNECT_NOT_COMPLETE, so CONNECT_ERROR must be
						// set after it.
						close();
						ConnectState = CONNECT_ERROR;
						e.printStackTrace();
						return false;
					}
				}
			}
		}
		ConnectState = CONNECT_ERROR;
		return false;
	}

	@Override
	public boolean SendBase(short[] sendBuffer,int nLength)
	{
		try {
			SendStream = mmSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		DataOutputStream dos = new DataOutputStream(SendStream);
		// Each short is cut to its low byte, so 0x1A5 becomes 0xA5. Only the first nLength bytes
		// are written, so nLength must not exceed the buffer length.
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

	@Override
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
			// Reads only what has already arrived, so it returns 0 instead of blocking when
			// nothing is available, and -1 on an I/O error. Bytes are widened to the range 0 to
			// 255.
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

	@Override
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
		ConnectState = CONNECT_NOT_COMPLETE;
		return true;
	}
}
