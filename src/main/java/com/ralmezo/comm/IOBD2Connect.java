/*
 * Base connection type whose methods do nothing and return fixed results; subclasses override them
 * for a real link and share the ConnectState values below.
 */
package com.ralmezo.comm;

import java.lang.reflect.InvocationTargetException;

public class IOBD2Connect {
	
	public static final int CONNECT_OK = 1;
	public static final int CONNECT_ERROR = 0;
	public static final int CONNECT_NOT_COMPLETE = -1;
	
	
	public int ConnectState = CONNECT_NOT_COMPLETE;
	public byte ConnectMode = -1;
	
	public boolean connectToMcu() throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		return true;
	}
	
	public boolean close()
	{
		return true;
	}
	
	public boolean SendBase(short[] sendBuffer,int nLength)
	{
		return true;
	}
	public int ReceiveBase(short[] ReceiveBuffer)
	{
		return -1;
	}
}
