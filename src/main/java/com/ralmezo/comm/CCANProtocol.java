/*
 * Converts payloads to and from the byte layout of CAN frames, with canType choosing an 11-bit
 * style header (0) or an extended one (any other value) and canBusId giving the identifier. pack
 * builds one outgoing record when bit 0x800 of parameter is set, and copies the data raw when it
 * is not. unpack runs only when bit 0x1000 is set; it reassembles the payload from the received
 * records and replaces the contents of the ReceiveFrame with a single record under key "0".
 * Callers set parameter, canType and canBusId first, because both methods read them.
 */
package com.ralmezo.comm;

public class CCANProtocol extends CProtocol{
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
		// The type code 7 is fixed; assigning it to the field keeps the public type field equal to
		// the returned value.
		this.type = 7;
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

	@Override
	public Frame pack(Binary data) {
		short[] buffer = new short[MAX_DATA_SIZE];
		int len = 0;
		Frame sendFrame = new Frame(8);
		int i = 0;
		for(i = 0; i < buffer.length; i++){
			buffer[i] = 0;
		}
		// Standard layout example: canBusId 0x7E0 and data 02 10 01 give 03 07 E0 02 10 01, which
		// is a length byte and then the identifier, high byte first.
		if((parameter & 0x800) != 0){
			if(this.canType == 0){
				buffer[len++] = (short)data.length();
				buffer[len++] = (short)((this.canBusId >> 8)&0xff);
				buffer[len++] = (short)(this.canBusId&0xff); 
				for(i = 0; i < data.length(); i++){
					buffer[len++] = data.charAt(i);
				}
				
			}else{
				// Extended layout: marker 0x88, then the 32-bit identifier high byte first, then
				// data from offset 5. len is forced to 13, so the record is 5 header bytes plus 8
				// data bytes, and any unused tail comes from the zero-filled buffer.
				buffer[len++] = 0x88;
				buffer[len++] = (short)((this.canBusId >> 24)&0xff);
				buffer[len++] = (short)((this.canBusId >> 16)&0xff);
				buffer[len++] = (short)((this.canBusId >> 8)&0xff);
				buffer[len++] = (short)(this.canBusId&0xff); 
				for(i = 0; i < data.length(); i++){
					buffer[5+i] = data.charAt(i);
				}
				len = 13;
			}
		}else{
			for(i = 0; i < data.length(); i++){
				buffer[len++] = data.charAt(i);
			}
		}
		sendFrame.add(new Binary(buffer, len));
		return sendFrame;
	}
	
	@Override
	public void unpack(ReceiveFrame recvFrame) {
		
		if((parameter & 0x1000) != 0){
			
			Binary data = new Binary();
			short[] buffer = new short[MAX_DATA_SIZE];
			short len = 0;
			boolean isSimpleFrame;
			short nDataLen;
			Frame rf= recvFrame.get(0);
			data = rf.get(0);
			// If byte 3 of the first record has high nibble 1, the reply spans several records and
			// its 12-bit length is the low nibble of byte 3 followed by byte 4; for example 0x10
			// 0x14 gives 20. Otherwise byte 3 is the length itself and the payload starts at
			// offset 4.
			if (data.length() > 4 && (data.charAt(3) & 0xF0) == 0x10)
			{
					isSimpleFrame = false;
					nDataLen = (short)((((data.charAt(3))& 0x0f) * 256) + data.charAt(4));
			}
			else
			{
					isSimpleFrame = true;
					nDataLen = data.length() > 3 ? data.charAt(3) : 0;
			}

			short j = 0;
			for(j = 0 ; j < rf.count() ; j++){ 
				Binary data1 = rf.get(j);
				if(this.canType == 0){
					if (isSimpleFrame)
					{
						for(int i = 0; i < nDataLen && len < buffer.length ; i++){
							if(i+4 >= data1.length()){
								break;
							}
							buffer[len++] = data1.charAt(i+4);
						}
						break;
					}
					else
					{
						if (j == 0)
						{
							// In a multi-record reply the first record carries payload from offset
							// 5, after the two length bytes, and later records carry it from
							// offset 4. Copying stops once nDataLen bytes are collected.
							for(int i  = 0; i + 5 < data1.length() && len < nDataLen && len < buffer.length; i++)
							{
								buffer[len++] = data1.charAt(i + 5);
							}

						}
						else
						{
							for(int i = 0; i + 4 < data1.length() && len < nDataLen && len < buffer.length; i++)
							{
								buffer[len++] = data1.charAt(i + 4);
							}

						}
					}

				}else{
						if (data1.length() <= 5)
						{
							continue;
						}
						// This 0x10 test must run before the nibble test below, because 0x10
						// shifted right by 4 is 1 and would otherwise be read as a single-record
						// length.
						if (data1.charAt(5) == 0x10)
						{
							if (data1.length() <= 6)
							{
								continue;
							}
							nDataLen = data1.charAt(6);
							// If this record holds at least the announced length, only nDataLen
							// bytes are copied; otherwise all of it is taken and later records
							// supply the rest.
							if (data1.length() + len - 7 >= nDataLen)
							{
									for(int i = 7; len < nDataLen && i < data1.length() && len < buffer.length; i++){
											buffer[len++] = data1.charAt(i);
									}

							}
							else
							{
									for(int i = 7 ; i < data1.length() && len < buffer.length ; i++){
											buffer[len++] = data1.charAt(i);
									}

							}
							continue;
						}
						// A byte 5 whose high nibble is not 2 is a single-record length with
						// payload from offset 6; a high nibble of 2 marks a continuation record.
						if ((data1.charAt(5) >> 4) != 2)
						{
							
							nDataLen = data1.charAt(5);
							for(int i = 6 ; i < nDataLen + 6 && i < data1.length() && len < buffer.length; i++){
								buffer[len++] = data1.charAt(i);
							}
							break;

						}
						else
						{

								if (data1.length() + len - 6 >= nDataLen)
								{
										for(int i = 6; len < nDataLen && i < data1.length() && len < buffer.length; i++)
										{
												buffer[len++] = data1.charAt(i);
										}
										break;

								}
								else
								{
										for(int i = 6 ; i < data1.length() && len < buffer.length ; i++){
												buffer[len++] = data1.charAt(i);
										}
								}
						}

				}


			}

			// All earlier entries are discarded, so the caller finds the reassembled bytes, capped
			// at MAX_DATA_SIZE, as the only record under "0".
			recvFrame.clear();
			Frame fTemp = new Frame();
			fTemp.add(new Binary(buffer, len));
			recvFrame.receiveFrame.put("0", fTemp);
			return;
		}		
	}
}
