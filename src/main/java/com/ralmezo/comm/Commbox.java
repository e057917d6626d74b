/*
 * Every adapter call goes through exchange, which sends one packet, collects FRAME payloads until
 * END, and leaves the END status in the shared status field. Settings return whether that status
 * is 0. sendBinaryReceiveFrame sets the protocol's flags, packs the request, sends each packed
 * frame and passes all the answers to the protocol's unpack. setProtocol must come first, since it
 * connects the link when needed and chooses the protocol that later calls pack and unpack with.
 */
package com.ralmezo.comm;

import java.util.Arrays;

/**
 * Driver of the diagnostic adapter over a link. Each command and each answer is one packet:
 * command (1 byte), payload length (2 bytes, high first), payload.
 * To the adapter:
 *   0x01 PROTOCOL  [type, reset 0/1]
 *   0x02 PORT      [a, b, c high, c low]
 *   0x03 BAUD      [baud 4 bytes high first, flags]
 *   0x04 FILTER    []
 *   0x05 COMMTIME  [a, b, c, d, each 2 bytes high first]
 *   0x06 PULSE     [low ms, high ms]  K-line fast-init wake-up; the request follows as BUS_FRAME
 *   0x07 FIVEBAUD  [address]          KW1281 five-baud entry
 *   0x08 KEEPFRAME [interval ms 2 bytes, frame bytes]
 *   0x09 KEEPCTRL  [0xFF on / 0x00 off]
 *   0x10 BUS_FRAME [one frame exactly as the protocol's pack built it]
 * From the adapter:
 *   0x11 FRAME     [one answer frame in the layout the protocol's unpack reads]
 *   0x1F END       [status: 0 ok, 1 refused], last packet of every answer; settings get END
 *                  alone, a bus frame gets its answer frames and then END.
 * When nothing on the bus answers a BUS_FRAME or FIVEBAUD the adapter sends nothing, and the
 * commbox gives up after the timeout.
 */
public class Commbox {
	/**
	 * The protocol whose setParameter, pack and unpack the bus calls use; set by setProtocol or
	 * SetUserProt.
	 */
	public Protocol _protocolDelegate;
	IOBD2Connect link;
	/**
	 * Milliseconds each exchange waits for END; setTimeout changes it for all later calls.
	 */
	int timeout = 1000;
	// Status of the last END, or -1 when the answer timed out.
	int status = -1;
	/**
	 * Bytes from the link gather here until a whole packet is present; exchange empties it at the
	 * start and on END.
	 */
	short[] rx = new short[4096];
	int rxLen = 0;

	public Commbox(IOBD2Connect link) {
		this.link = link;
	}

	public void setTimeout(int ms) {
		timeout = ms;
	}

	/**
	 * Swaps the framing only; the adapter keeps the protocol type that setProtocol last sent.
	 */
	public void SetUserProt(Protocol p) {
		_protocolDelegate = p;
	}

	public boolean setProtocol(Protocol p, boolean reset) {
		// Connects only when not already connected; a failure or an exception returns false before
		// anything is sent.
		if (link.ConnectState != IOBD2Connect.CONNECT_OK) {
			try {
				if (!link.connectToMcu()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// Replaced before the adapter answers, so it stays replaced even when the adapter refuses
		// and this returns false.
		_protocolDelegate = p;
		return setting(0x01, new short[]{p.getProtocolType(), (short)(reset ? 1 : 0)});
	}

	public boolean setCommPort(int a, int b, int c) {
		// c is sent high byte first, so 0xC509 goes as C5 09.
		return setting(0x02, new short[]{(short)a, (short)b, (short)((c >> 8) & 0xFF), (short)(c & 0xFF)});
	}

	public boolean setBaudRate(int baud, short flags) {
		// For example, 500000 (0x0007A120) goes as 00 07 A1 20.
		return setting(0x03, new short[]{(short)((baud >> 24) & 0xFF), (short)((baud >> 16) & 0xFF),
				(short)((baud >> 8) & 0xFF), (short)(baud & 0xFF), flags});
	}

	public boolean setTimeoutFilter() {
		return setting(0x04, new short[0]);
	}

	public boolean setCommTime(int a, int b, int c, int d) {
		// Each value sends its low 16 bits, high byte first.
		int[] v = {a, b, c, d};
		short[] p = new short[8];
		for (int i = 0; i < 4; i++) {
			p[2 * i] = (short)((v[i] >> 8) & 0xFF);
			p[2 * i + 1] = (short)(v[i] & 0xFF);
		}
		return setting(0x05, p);
	}

	public Frame QuickPulseEnter(short flags, short count, short[] data, short lowMs, short highMs) {
		// A refused or unanswered pulse gives an empty Frame, and the request is not sent.
		if (!setting(0x06, new short[]{lowMs, highMs})) {
			return new Frame();
		}
		// The first count elements of data form the request.
		return sendBinaryReceiveFrame(flags, new Binary(data, count));
	}

	public Frame sendBinaryReceiveFrame(int flags, Binary data) {
		// Flags go to the protocol before pack, so pack and the later unpack see the same flags.
		_protocolDelegate.setParameter(flags);
		Frame frames = _protocolDelegate.pack(data);
		Frame answer = new Frame();
		for (int i = 0; i < frames.count(); i++) {
			// Each packed frame is a BUS_FRAME packet of its own, and the answers of all of them
			// are gathered in order.
			Frame part = exchange(0x10, frames.get(i));
			for (int j = 0; j < part.count(); j++) {
				answer.add(part.get(j));
			}
			// A frame that got no END stops the rest, and status stays -1 for the caller.
			if (status < 0) {
				break;
			}
		}
		// unpack is not run on nothing
		if (answer.count() == 0) {
			// An empty answer returns a new empty Frame without calling unpack.
			return new Frame();
		}
		ReceiveFrame rf = new ReceiveFrame();
		rf.put("0", answer);
		// unpack may replace the frames under "0", so the result is read back from rf.
		_protocolDelegate.unpack(rf);
		return rf.get("0");
	}

	public boolean keepCommLink(int flags, int intervalMs, Binary data) {
		_protocolDelegate.setParameter(flags);
		Frame frames = _protocolDelegate.pack(data);
		// Only the first packed frame is repeated; an empty pack sends nothing and returns false.
		if (frames.count() == 0) {
			return false;
		}
		Binary p = new Binary();
		// The interval is sent in 16 bits, so 1000 ms goes as 03 E8.
		p.add((short)((intervalMs >> 8) & 0xFF));
		p.add((short)(intervalMs & 0xFF));
		p.add(frames.get(0));
		exchange(0x08, p);
		return status == 0;
	}

	public boolean controlCommLink(int onOff) {
		return setting(0x09, new short[]{(short)onOff});
	}

	public Frame FiveBaudEnter(int address) {
		// The module's blocks come back as received, with no setParameter or unpack.
		return exchange(0x07, new Binary(new short[]{(short)address}, 1));
	}

	/**
	 * True only when END came back with status 0; a timeout leaves -1 and so gives false.
	 */
	boolean setting(int cmd, short[] payload) {
		exchange(cmd, new Binary(payload, payload.length));
		return status == 0;
	}

	/**
	 * Sends one packet and gathers the FRAME payloads of the answer until END (status set from it)
	 * or the timeout (status -1). Nothing is sent when the link is not connected.
	 */
	Frame exchange(int cmd, Binary payload) {
		Frame answer = new Frame();
		// Set before anything else, so a link that is not connected, a failed send or a timeout
		// all leave -1.
		status = -1;
		if (link.ConnectState != IOBD2Connect.CONNECT_OK) {
			return answer;
		}
		int n = payload.length();
		// A three-byte header comes first; a 2-byte payload gives cmd 00 02.
		short[] out = new short[n + 3];
		out[0] = (short)cmd;
		out[1] = (short)((n >> 8) & 0xFF);
		out[2] = (short)(n & 0xFF);
		for (int i = 0; i < n; i++) {
			out[3 + i] = payload.charAt(i);
		}
		// Drops bytes left over from an earlier exchange.
		rxLen = 0;
		if (!link.SendBase(out, out.length)) {
			return answer;
		}
		short[] buf = new short[1024];
		// The timeout counts from the send, not from the last byte received.
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			// Take every whole packet in the buffer.
			while (rxLen >= 3 && rxLen >= 3 + ((rx[1] << 8) | rx[2])) {
				int len = (rx[1] << 8) | rx[2];
				if (rx[0] == 0x11) {
					answer.add(new Binary(Arrays.copyOfRange(rx, 3, 3 + len), len));
				} else if (rx[0] == 0x1F) {
					// An END with no payload counts as status 0.
					status = len > 0 ? rx[3] : 0;
					// Anything after END in the buffer is dropped.
					rxLen = 0;
					return answer;
				}
				// Removes the handled packet; packets other than FRAME and END are passed over the
				// same way.
				System.arraycopy(rx, 3 + len, rx, 0, rxLen - 3 - len);
				rxLen -= 3 + len;
			}
			int got = link.ReceiveBase(buf);
			// When this does not hold, the loop sleeps 2 ms before it polls again.
			if (got > 0 && rxLen + got <= rx.length) {
				System.arraycopy(buf, 0, rx, rxLen, got);
				rxLen += got;
			} else {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					// An interrupt ends the wait with what has been gathered and status -1.
					return answer;
				}
			}
		}
		return answer;
	}
}
