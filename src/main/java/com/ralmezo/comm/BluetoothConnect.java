/*
 * Finds the bonded device named btName, opens an RFCOMM socket to it, then moves bytes over that
 * socket: SendBase narrows each short to its low byte and writes nLength of them, and ReceiveBase
 * reads whatever bytes are already waiting and widens them to unsigned shorts. Both I/O methods
 * dereference mmSocket, so connectToMcu must have run successfully first; close shuts the socket
 * and resets ConnectState, so the next connectToMcu call tries again.
 */
package com.ralmezo.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.ralmezo.vw_pl.DebugInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Talks over an RFCOMM socket with the SPP UUID to the bonded device whose name equals btName.
 * ConnectState is CONNECT_NOT_COMPLETE before any attempt and after close, CONNECT_ERROR after a
 * failed one and CONNECT_OK once connected.
 */
public class BluetoothConnect extends IOBD2Connect {
	
    //SPP service UUID号
	private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	//建立蓝牙服务相关的变量
	public BluetoothAdapter mAdapter;
	public BluetoothDevice mmDevice;
	public BluetoothSocket mmSocket;
	
	private String btName = "iVAG";
	private OutputStream SendStream = null;
	private InputStream ReceStream = null;

	
	public BluetoothConnect() {
		this.mAdapter = BluetoothAdapter.getDefaultAdapter();
		this.ConnectState = CONNECT_NOT_COMPLETE;
	}
	
	@Override
	public boolean close() {
		if (mmSocket != null){
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.ConnectState = CONNECT_NOT_COMPLETE;
		return true;
	}

	@Override
	public boolean connectToMcu() throws NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		boolean ConnectStatus = true;
		String bluetoothName;
		Set<BluetoothDevice> devices = mAdapter.getBondedDevices(); //得到已经配对的设备
		BluetoothDevice mdevice;
		
		// When ConnectState is already CONNECT_OK this returns true without a new attempt.
		// Otherwise the first bonded device whose name equals btName is used, and having no bonded
		// devices or no name match both end in CONNECT_ERROR and false.
		if (this.ConnectState != CONNECT_OK){
			if (devices.size() > 0) {
				
				Iterator<BluetoothDevice> iterator = devices.iterator();
				while(iterator.hasNext()){ //先查找是否有这个名字的蓝牙在里面，若有则连接
					mdevice = iterator.next();
					bluetoothName = mdevice.getName();
					if (btName.equals(bluetoothName)) {
						try {
							mmDevice = mdevice;
							//系统API版本不低于10时使用非安全连接
							if (Integer.parseInt(Build.VERSION.SDK) >= 10){
								mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_SECURE);
							}
							else{
								mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
							}
							
							mAdapter.cancelDiscovery(); //开始连接就不再搜索周围蓝牙
							if (mmSocket == null){ //socket创建失败
								this.ConnectState = CONNECT_ERROR;
								return false;
							}
							// connect() blocks until the link is up or throws IOException, which
							// is recorded as CONNECT_ERROR.
							mmSocket.connect(); //连接蓝牙
							this.ConnectState = CONNECT_OK;
							return true;
							
						} catch (IOException e) {
							close();
							// This is set after close() because close() resets ConnectState to
							// CONNECT_NOT_COMPLETE and would otherwise hide the failure.
							this.ConnectState = CONNECT_ERROR;
							e.printStackTrace();
							return false;
						}
					}
				}
				//直到最后都没有需要的名字
				this.ConnectState = CONNECT_ERROR;
				ConnectStatus = false;
				
			}
			else{
				this.ConnectState = CONNECT_ERROR;
				ConnectStatus = false;
			}		
		}
		return ConnectStatus;
	}

	@Override
	public boolean SendBase(short[] sendBuffer, int nLength) {
		boolean SendState = false;
		try {
			SendStream = mmSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return SendState;
		}
		DataOutputStream dos = new DataOutputStream(SendStream);
		// sendTemp matches the whole buffer but only the first nLength bytes are written, so
		// nLength may not exceed sendBuffer.length; each short keeps its low 8 bits, e.g. 0x1A5 is
		// sent as 0xA5.
		byte[] sendTemp = new byte[sendBuffer.length];
		for (int i = 0; i < sendBuffer.length; i++) {
			sendTemp[i] = (byte) (sendBuffer[i] & 0xFF);
		}
		
		try {
			dos.write(sendTemp, 0, nLength);
			if (DebugInfo.isDebug()){
				System.out.println("\nReq:\n");
				printArr(sendTemp, nLength);
			}
			SendState = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return SendState;
	}

	@Override
	public int ReceiveBase(short[] ReceiveBuffer) {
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
			// Reading only when available() is positive keeps the call from blocking: it returns 0
			// when nothing has arrived, -1 on an IOException, or otherwise the number of bytes
			// read, at most ReceiveBuffer.length.
			if(dis.available() > 0){
				ReceCount = dis.read(ReceiveTemp);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		if (DebugInfo.isDebug() && ReceCount > 0){
			System.out.println("\nAns:\n");
			printArr(ReceiveTemp, ReceCount);
		}
		
		for(int i =0; i< ReceCount;i++)
		{
			// Masking with 0xFF turns signed bytes into 0 to 255, e.g. byte -1 becomes 255.
			ReceiveBuffer[i] = (short) (ReceiveTemp[i] & 0xFF);
		}
		return ReceCount;
	}
	
	public void printArr(byte[] arr, int length){
		for (int i = 0; i < length; i++){			
			System.out.print(String.format("%02x", arr[i]&0xff) + " ");
		}
	}
}
