/*
 * Packs and unpacks CAN traffic in the same layout as the plain CAN protocol class, but splits
 * long payloads into numbered segments and reports protocol type 9. pack emits one record per
 * segment: a length byte, the two-byte bus identifier, and an opcode byte whose low nibble comes
 * from the Num counter, which persists across calls. unpack joins the data of the received
 * segments back into one record under key "0". Each method runs only when its bit of parameter is
 * set, and only canType 0 is segmented.
 */
package com.ralmezo.comm;

public class CTP20CANProtocol extends CProtocol{
	public static final int MAX_DATA_SIZE = 1024;
	Binary frame = new Binary();
	Binary frmae_new = new Binary();
	public short type = 0;
	public short canType = 0;
	public int parameter = 0;
	public int canBusId = 0;
	
	String which = "CANProtocol";
	ChooseProtocol whichprotocol = new ChooseProtocol();
	int protocolChoose = whichprotocol.chooseProtocol(which);
	
	
	
	public Protocol protocolWithCanBusId(int canId) {
		return initWithCanBusId(canId, 7);
	}
	
	public Protocol initWithCanBusId(int canId, int PT_CAN) {
		return null;
	}
	
	@Override
	public short getProtocolType() {
		this.type = 9;
		return this.type;
	}
	
	@Override
	public void setParameter(int flag) {
		 parameter = flag;
	}

	@Override
	public int getParameter(){
		return this.parameter;
	}
	
	public void canType(short theType){
		 canType = theType;
	}
	
	public short getCanType(){
		return this.canType;
	}
	
	public void canBusId(int busId){
		canBusId  = busId;
	}
	
	public int getCanBusId(){
		return this.canBusId;
	}

	/**
	 * Rolling 4-bit segment counter shared by every pack call on this instance; each emitted
	 * segment uses the current value and then advances it modulo 16.
	 */
	byte Num = 0;
	@Override
	public Frame pack(Binary data) {
		short[] buffer = new short[MAX_DATA_SIZE];
		int len = 0;
		int nCount;
		int i = 0;
		int pos = 0;
		// The first segment carries 5 data bytes and each later one carries 7. So 20 bytes give
		// 15/7 = 2, plus 1, plus 1 for the remainder of 1, which makes 4 segments of 5, 7, 7 and 1
		// bytes.
		if(data.length() <= 5)
			nCount = 1;
		else
			nCount = (data.length() - 5) / 7 + 1 + ((data.length() - 5)%7 > 0 ? 1:0) ;
		Frame sendFrame = new Frame(nCount);
		for(i = 0; i < buffer.length; i++){
			buffer[i] = 0;
		}
		if((parameter & 0x800) != 0){
			if(this.canType == 0){
				// A lone 0xA3 byte goes out with only the length and identifier header, with no
				// opcode byte, and Num is not advanced.
				if(data.length() == 1 && data.charAt(0) == 0xA3)
				{
					buffer[len++] = (short)data.length();
					buffer[len++] = (short)((this.canBusId >> 8)&0xff);
					buffer[len++] = (short)(this.canBusId&0xff); 
					for(i = 0; i < data.length(); i++){
						buffer[len++] = data.charAt(i);
					}
					sendFrame.add(new Binary(buffer, len));
					return sendFrame;
				}

				// Single-segment layout: the count of bytes after the identifier (data length +
				// 3), the identifier, 0x10 + Num, 0x00, the data length, then the data. For
				// example, 2 data bytes give a first byte of 5.
				if(nCount == 1){
					buffer[len++] = (short)(data.length()+3);
					buffer[len++] = (short)((this.canBusId >> 8)&0xff);
					buffer[len++] = (short)(this.canBusId&0xff); 
					buffer[len++] = (short)(Num % 16 + 0x10);
					Num= (byte)((Num+1) % 16);
					buffer[len++] = (short)(0x00);
					buffer[len++] = (short)(data.length());
					for(i = 0; i < data.length(); i++){
						buffer[len++] = data.charAt(i);
					}
					sendFrame.add(new Binary(buffer, len));
					return sendFrame;
				}
				for(int z=0;z<nCount;z++)
				{
					// The last segment uses opcode 0x10 + Num and holds only the remaining bytes,
					// so its record length is rest plus the 4 header bytes.
					if(z == nCount-1)
					{
						int rest = data.length() - pos;
						buffer[len++] = (short)(rest+1);
						buffer[len++] = (short)((this.canBusId >> 8)&0xff);
						buffer[len++] = (short)(this.canBusId&0xff); 
						buffer[len++] = (short)(Num % 16 + 0x10);
						Num= (byte)((Num+1) % 16);
						for(i = 0; (i + pos < data.length()) && i<rest; i++){
							buffer[len++] = data.charAt(i + pos);
						}
						pos += rest;
						sendFrame.add(new Binary(buffer, rest+4));
						len = 0;
					}
					else
					{
						// Non-final segments use opcode 0x20 + Num and always declare 8 bytes
						// after the identifier. The first segment also carries the total length in
						// two bytes, high byte first, before its 5 data bytes.
						buffer[len++] = (short)(8);
						buffer[len++] = (short)((this.canBusId >> 8)&0xff);
						buffer[len++] = (short)(this.canBusId&0xff); 
						buffer[len++] = (short)(Num % 16 + 0x20);
						Num= (byte)((Num+1) % 16);
						if(z== 0)
						{
							buffer[len++] = (short)(data.length() >> 8);
							buffer[len++] = (short)(data.length() & 0xff);
							for(i = 0; (i + pos < data.length()) && i<5; i++){
								buffer[len++] = data.charAt(i + pos);
							}
							pos += 5;
						}
						else
						{
							for(i = 0; (i + pos < data.length()) && i<7; i++){
								buffer[len++] = data.charAt(i + pos);
							}
							pos += 7;
						}
						sendFrame.add(new Binary(buffer, len));
						len = 0;
					}
				}
				
				// Prints each outgoing segment to standard output.
				System.out.println("\ufffd\ufffd\u05a1=");
				for(i = 0 ; i < sendFrame.count() ; i++){
					System.out.println(sendFrame.get(i).print());
				}
			}else{
				buffer[len++] = 0x88;
				buffer[len++] = (short)((this.canBusId >> 24)&0xff);
				buffer[len++] = (short)((this.canBusId >> 16)&0xff);
				buffer[len++] = (short)((this.canBusId >> 8)&0xff);
				buffer[len++] = (short)(this.canBusId&0xff); 
				for(i = 0; i < data.length(); i++){
					buffer[5+i] = data.charAt(i);
				}
				len = 13;
				sendFrame.add(new Binary(buffer, len));
			}
		}

		// When bit 0x800 is clear nothing is added, so the returned Frame is empty.
		return sendFrame;
	}
	
	@Override
	public void unpack(ReceiveFrame recvFrame) {
		
		
		if((parameter & 0x1000) != 0){
			Binary data = new Binary();
			short[] buffer = new short[MAX_DATA_SIZE];
			short len = 0;
			// Only canType 0 is reassembled; for any other value nothing is copied and an empty
			// record is stored.
			Frame rf= recvFrame.get("0");
			for(int j = 0 ; j < rf.count() ; j++){ 
				data = rf.get(j);
				if(this.canType == 0){
					// In the first record the data begins at offset 6; in a record that starts a
					// later group it begins at offset 8.
					if(j == 0)
					{
						for(int i = 6; i < data.length() && len < buffer.length ; i++){
							buffer[len++] = data.charAt(i);
						}
					}
					else
					{
						for(int i = 8; i < data.length() && len < buffer.length ; i++){
							buffer[len++] = data.charAt(i);
						}
					}
					
					// consume following frames up to and including the one whose opcode nibble is 0x1
					for(j = j + 1 ; j < rf.count() ; j++){
						data = rf.get(j);
						for(int k = 4; k < data.length() && len < buffer.length ; k++){
							buffer[len++] = data.charAt(k);
						}

						// The terminating segment is copied before the break. Because this inner
						// loop advances j itself, the outer loop then resumes with the record
						// after it.
						if(data.length() > 3 && (data.charAt(3)&0xf0) == 0x10)
						{
							break;
						}
					}
			
				}
			}

			// The received records are replaced by one record holding the joined data, capped at
			// MAX_DATA_SIZE.
			recvFrame.clear();
			Frame fTemp = new Frame();
			fTemp.add(new Binary(buffer, len));
			recvFrame.receiveFrame.put("0", fTemp);
			return;
		}

	}
}
