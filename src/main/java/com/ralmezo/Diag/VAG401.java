/*
 * Enters K-line modules in one of two ways chosen by mode: KWP2000 handed to a separate
 * Kwp2000Pulse instance, or KW1281 through the adapter's five-baud entry done here. After a KW1281
 * entry the counter field holds the number of the tester's next block. ExitSystem puts that number
 * in the end block, so it relies on a successful EnterSystem.
 */
package com.ralmezo.Diag;

import android.content.Context;

import com.ralmezo.comm.Binary;
import com.ralmezo.comm.CBoschProtocol;
import com.ralmezo.comm.Frame;
import com.ralmezo.vw_pl.OBDUiActivity;

/**
 * K-line systems: KWP2000 (through Kwp2000Pulse) or KW1281 with the five-baud entry.
 * KW1281 blocks: [len, counter, title, data..., 0x03].
 */
public class VAG401 extends CSystem {
	/**
	 * Counter of the next block the tester sends.
	 */
	short counter = 0;

	public VAG401(Context _context)
	{
		super(_context);
	}

	/**
	 * Mode 2: KWP2000 on K-line; mode 9: KW1281. Returns the entered system, or null.
	 */
	public CSystem AutoEnterSystem(int idm, int mode){
		// Any mode other than 2 or 9, or a failed entry, gives null.
		if(mode == 2){
			// The returned system is this new Kwp2000Pulse, not this object.
			CSystem kwp = new Kwp2000Pulse(context);
			if(kwp.EnterSystem(idm)){
				return kwp;
			}
		}else if(mode == 9){
			if(EnterSystem(idm)){
				return this;
			}
		}
		return null;
	}

	/**
	 * KW1281 five-baud entry of module idm >> 16.
	 */
	@Override
	public boolean EnterSystem(int idm){
		// Each adapter wait, the five-baud entry included, may last up to 3000 ms.
		OBDUiActivity.commbox.setTimeout(3000);

		CBoschProtocol bosch = new CBoschProtocol();
		if(!OBDUiActivity.commbox.setProtocol(bosch, true)){
			return false;
		}
		// K-line
		OBDUiActivity.commbox.setCommPort(0, 2, 0xC509);
		OBDUiActivity.commbox.setBaudRate(10400, (short)0);

		Frame frame = OBDUiActivity.commbox.FiveBaudEnter((idm >> 16) & 0xFF);
		if(frame == null || frame.count() == 0){
			return false;
		}
		// The tester's next block follows the module's last one.
		Binary last = frame.get(frame.count() - 1);
		if(last.length() > 1){
			// For example, a last block counter of 0x0F gives 0x10, and 0xFF wraps to 0x00; a
			// block of one byte or less leaves counter unchanged.
			counter = (short)((last.charAt(1) + 1) & 0xFF);
		}
		return true;
	}

	@Override
	public boolean ExitSystem(int idm){
		// End of communication block, title 0x06
		Binary end = new Binary("0x03,0x00,0x06,0x03");
		// Overwrites the 0x00 counter placeholder at index 1.
		end.putAt(1, counter);
		// Flag 0 goes to the protocol's pack; the answer is not read, and counter is not advanced.
		OBDUiActivity.commbox.sendBinaryReceiveFrame(0, end);
		return true;
	}
}
