/*
 * Enters a UDS module on CAN. It derives the request id from idm, selects a CCANProtocol on that
 * id, sets the CAN pins and 500 kbit/s, and opens the extended session; entry succeeds only when
 * the first answer starts 50 03.
 */
package com.ralmezo.Diag;

import android.content.Context;

import com.ralmezo.comm.Binary;
import com.ralmezo.comm.CCANProtocol;
import com.ralmezo.comm.Frame;
import com.ralmezo.vw_pl.OBDUiActivity;

/**
 * UDS over ISO-TP with CCANProtocol (type 7).
 */
public class Uds extends CSystem {

	public Uds(Context _context)
	{
		super(_context);
	}

	/**
	 * CAN ids from idm: the middle byte of idm gives the module's request id,
	 * 0x700 | ((idm >> 8) & 0xFF), so 0x46A221 gives 0x7A2. The answer's id is not checked.
	 */
	@Override
	public boolean EnterSystem(int idm){
		OBDUiActivity.commbox.setTimeout(500);

		CCANProtocol can = new CCANProtocol();
		// Only the middle byte of idm counts, so request ids run from 0x700 to 0x7FF.
		can.canBusId(0x700 | ((idm >> 8) & 0xFF));
		if(!OBDUiActivity.commbox.setProtocol(can, true)){
			return false;
		}
		// CAN high on pin 6, CAN low on pin 14, 500 kbit/s
		OBDUiActivity.commbox.setCommPort(6, 14, 0);
		OBDUiActivity.commbox.setBaudRate(500000, (short)0);

		// Extended diagnostic session 10 03; pack sends the data as given, so the ISO-TP length
		// byte (single frame of 2 bytes) goes in front.
		Frame frame = OBDUiActivity.commbox.sendBinaryReceiveFrame(0x1800, new Binary("0x02,0x10,0x03"));
		// Two bytes are needed before indexes 0 and 1 are read, so an empty or one-byte answer
		// fails.
		if(frame.count() == 0 || frame.get(0).length() < 2){
			return false;
		}
		return frame.get(0).charAt(0) == 0x50 && frame.get(0).charAt(1) == 0x03;
	}
}
