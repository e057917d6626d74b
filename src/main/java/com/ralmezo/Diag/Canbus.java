/*
 * Opens a TP2.0 channel to the module named by idm and speaks KWP2000 on it. EnterSystem
 * configures the adapter, asks for the channel on 0x200, sets the channel parameters on the id the
 * module returns, opens the session and starts the adapter's keep-alive. readLongCode and Coding
 * go through the tp20 protocol that EnterSystem leaves in use, so they need a successful
 * EnterSystem first. ExitSystem stops the keep-alive and closes the channel through can. Both
 * protocol fields are shared by these calls and carry the module's id only once EnterSystem has
 * reached that step.
 */
package com.ralmezo.Diag;

import android.content.Context;

import com.ralmezo.comm.Binary;
import com.ralmezo.comm.CCANProtocol;
import com.ralmezo.comm.CTP20CANProtocol;
import com.ralmezo.comm.Frame;
import com.ralmezo.vw_pl.OBDUiActivity;

/**
 * KWP2000 over TP2.0 on CAN. The channel set-up, channel parameters and disconnect go as plain CAN
 * frames (CCANProtocol); the KWP2000 data goes through CTP20CANProtocol on the channel.
 */
public class Canbus extends CSystem {
	/**
	 * Plain CAN framing for the set-up, the parameters and the disconnect; its bus id moves from
	 * 0x200 to the module's id during EnterSystem.
	 */
	CCANProtocol can = new CCANProtocol();
	CTP20CANProtocol tp20 = new CTP20CANProtocol();

	public Canbus(Context _context)
	{
		super(_context);
	}

	/**
	 * idm >> 16 is the module address (0x46 for 0x46A221).
	 */
	@Override
	public boolean EnterSystem(int idm){
		Frame frame;
		Binary answer;

		// Each wait for an adapter answer in this entry lasts up to 500 ms.
		OBDUiActivity.commbox.setTimeout(500);

		// A new channel starts its sequence numbers at 0.
		tp20 = new CTP20CANProtocol();
		// Sends protocol type 9 to the adapter; the later SetUserProt calls only swap the framing
		// on the commbox side.
		if(!OBDUiActivity.commbox.setProtocol(tp20, true)){
			return false;
		}
		// CAN high on pin 6, CAN low on pin 14, 500 kbit/s
		OBDUiActivity.commbox.setCommPort(6, 14, 0);
		OBDUiActivity.commbox.setBaudRate(500000, (short)0);

		// Channel set-up on 0x200: [module, C0, rx id (not given), tx id 0x300 low first, 01]
		can.canBusId(0x200);
		OBDUiActivity.commbox.SetUserProt(can);
		Binary setup = new Binary("0x00,0xC0,0x00,0x10,0x00,0x03,0x01");
		// Byte 0 takes the module address from idm; the other template bytes are sent as they are.
		setup.putAt(0, (short)((idm >> 16) & 0xFF));
		// Flag 0x800 without 0x1000, so the answer is not merged and keeps the raw layout read
		// below.
		frame = OBDUiActivity.commbox.sendBinaryReceiveFrame(0x800, setup);
		if(frame.count() == 0){
			return false;
		}
		// Raw answer [DLC, id hi, id lo, 00, D0, rx lo, rx hi, tx lo, tx hi, ...]
		answer = frame.get(0);
		// Fewer than nine bytes cannot hold that layout, and any byte other than D0 at index 4
		// counts as a refused channel.
		if(answer.length() < 9 || answer.charAt(4) != 0xD0){
			return false;
		}
		// The id the module listens on
		int rxId = answer.charAt(5) | (answer.charAt(6) << 8);

		// Channel parameters (block size, timings); answered by A1
		can.canBusId(rxId);
		// Goes to rxId; for example, answer bytes 5 and 6 of 0x40 and 0x07 give rxId 0x740.
		frame = OBDUiActivity.commbox.sendBinaryReceiveFrame(0x800, new Binary("0xA0,0x0F,0x8A,0xFF,0x32,0xFF"));
		// Index 3 is the first data byte of the raw layout, so A1 there confirms the parameters.
		if(frame.count() == 0 || frame.get(0).length() < 4 || frame.get(0).charAt(3) != 0xA1){
			return false;
		}

		// KWP2000 diagnostic session 10 89 on the channel
		tp20.canBusId(rxId);
		OBDUiActivity.commbox.SetUserProt(tp20);
		// 0x1800 adds the merge flag, so charAt(0) is the first KWP2000 byte; 0x50 is the positive
		// answer to 10.
		frame = OBDUiActivity.commbox.sendBinaryReceiveFrame(0x1800, new Binary("0x10,0x89"));
		if(frame.count() == 0 || frame.get(0).length() == 0 || frame.get(0).charAt(0) != 0x50){
			return false;
		}

		// Keep-alive: the adapter repeats the channel test A3
		OBDUiActivity.commbox.keepCommLink(0x800, 1000, new Binary("0xA3"));
		// Turns on the keep-alive registered just before; ExitSystem turns it off.
		OBDUiActivity.commbox.controlCommLink(0xFF);
		return true;
	}

	/**
	 * KWP2000 1A 9A: the whole positive answer (5A 9A and the identification), or null.
	 */
	@Override
	public Binary readLongCode()
	{
		// An empty answer and any answer not starting 5A 9A, such as a 7F negative answer, both
		// give null.
		Frame frame = OBDUiActivity.commbox.sendBinaryReceiveFrame(0x1800, new Binary("0x1A,0x9A"));
		if(frame.count() == 0){
			return null;
		}
		Binary answer = frame.get(0);
		if(answer.length() < 2 || answer.charAt(0) != 0x5A || answer.charAt(1) != 0x9A){
			return null;
		}
		return answer;
	}

	/**
	 * Writes back with 3B 9A and the bytes after 5A 9A: 1 on a positive answer, -2 on a negative
	 * one, 0 when nothing answers.
	 */
	@Override
	public int Coding(Binary longCodBuf)
	{
		Binary data = new Binary("0x3B,0x9A");
		// Starting at 2 drops 5A 9A, so 5A 9A 01 02 is sent as 3B 9A 01 02; a buffer of two bytes
		// or fewer sends 3B 9A alone.
		for(int i = 2; i < longCodBuf.length(); i++){
			data.add(longCodBuf.charAt(i));
		}
		Frame frame = OBDUiActivity.commbox.sendBinaryReceiveFrame(0x1800, data);
		if(frame.count() == 0 || frame.get(0).length() == 0){
			return 0;
		}
		// 0x7B is 3B plus 0x40, the positive answer; any other first byte, such as 7F, gives -2.
		if(frame.get(0).charAt(0) == 0x7B){
			return 1;
		}
		return -2;
	}

	@Override
	public boolean ExitSystem(int idm){
		// Turned off first, so the adapter stops repeating A3 on the channel before it is closed.
		OBDUiActivity.commbox.controlCommLink(0x00);
		// Disconnect A8 on the channel, as a plain CAN frame
		OBDUiActivity.commbox.SetUserProt(can);
		// Sent on the id that can was last given in EnterSystem; the answer is not checked and
		// true is returned.
		OBDUiActivity.commbox.sendBinaryReceiveFrame(0x800, new Binary("0xA8"));
		return true;
	}
}
