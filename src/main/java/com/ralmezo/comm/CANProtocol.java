/*
 * Builds CAN request frames and reassembles CAN responses from the state set through the setters:
 * bits of parameter choose behavior (0x800 enables pack, 0x1000 or else 0x2000 picks the unpack
 * mode), canType picks the 11-bit or 29-bit header layout, and canBusId supplies the ID bytes.
 * pack puts a flag byte, the ID, the payload length and the payload into a fixed-length Binary.
 * unpack walks each Binary in receive frame 0, strips the headers from single, first and
 * consecutive frames, joins the payloads and stores the result back under key "0". Set these
 * fields before calling pack or unpack.
 */
package com.ralmezo.comm;

import android.util.Log;

/**
 * 类描述：CAN总线协议封包、解包
 *
 */
class CANProtocol implements Protocol
{
	public static final int MAX_DATA_SIZE = 1024;

	Binary frame = new Binary();
	Binary frmae_new = new Binary();
	public short type;
	public short canType; // 0: 11 bits, 1: 29 bits
	public int parameter;
	public int canBusId;
	String which = "CANProtocol";
	ChooseProtocol whichprotocol = new ChooseProtocol();
	int protocolChoose = whichprotocol.chooseProtocol(which);

	public CANProtocol()
	{
		type = 0;
		canType = 0;
		parameter = 0;
		canBusId = 0;
	}

	/**
	 * CAN ID协议 方法描述：
	 * @param canBusId
	 * @return
	 */
	public Protocol protocolWithCanBusId (int canBusId)
	{
		return initWithCanBusId(canBusId, 7);
	}
	
	/**
	 * CAN初始化  方法描述：
	 * @param canBusId
	 * @param PT_CAN
	 * @return
	 */
	public Protocol initWithCanBusId(int canBusId, int PT_CAN)
	{
		return null;
	}
	
	/**
	 * 获取数据协议类型 方法描述：
	 *@return
	 */
	public short getProtocolType()
	{
		// Always reports 7, writing it into type on each call.
		type = 7;
		return type;
	}
	
	/**
	 * 设置CAN数据包解析参数  方法描述：
	 * @param flag
	 */
	public void setParameter(int flag)
	{
		parameter = flag;
	}
	
	/**
	 * 类型获取 方法描述：
	 * @return
	 */
	public int getParameter()
	{
		return parameter;
	}
	
	/**
	 * CAN数据封装，不同协议打包类型转换 方法描述：
	 * @param theType
	 */
	public void canType(short theType)
	{
		canType = theType;
	}
	
	/**
	 * 获取CAN类型 方法描述：
	 * @return
	 */
	public short getCanType()
	{
		return canType;
	}
	
	/**
	 * ID 设置 方法描述：
	 * @param busId
	 */
	public void canBusId(int busId)
	{
		canBusId = busId;
	}
	
	/**
	 * 获取CAN数据封包ID 方法描述：
	 * @return
	 */
	public int getCanBusId()
	{
		return canBusId;
	}
	
	/**
	 * 数据打包   
	 * 方法描述：dataToFrame（数据转帧）
	 * @param data 数据
	 * @return 返回帧协议
	 */
	public Frame pack(Binary data)
	{
		short []ret = new short[MAX_DATA_SIZE];	
        int p = 0;
        int i = 0;
        int iframeLength = 0;
        Frame frame = new Frame(8);
        for (i = 0; i < ret.length; i++)
        {
            ret[i] = 0;
        }
        
        // Without bit 0x800 the returned Frame has no Binary added. The zero-filled ret pads
        // unused payload positions, and only the fixed frame length is copied, so payload bytes
        // past the seventh are dropped.
        if((parameter & 0x800) != 0)
        {
            // Any nonzero canType takes the 29-bit layout. 11-bit example: canBusId 0x7E0 and data
            // 02 01 0C give 08 07 E0 03 02 01 0C 00 00 00 00, and only the low 16 bits of the ID
            // are used.
            if(canType == 0)
            {
                ret[p++] = 0x08;
                ret[p++] = (short) ((canBusId>>8)&0xff);
                ret[p++] = (short) (canBusId&0xff);
                
                // Byte 3 carries the payload length; 4 header bytes plus 7 payload positions give
                // the fixed length of 11.
                ret[p++] = (short)data.length();
                for(i = 0; i< data.length(); i++)
                {                
                     ret[i+4] = data.charAt(i);
                }
                // 帧长固定为11
                iframeLength = 11;
            }
            else
            {          
                
                ret[p++] = 0x88;
                
                ret[p++] = (short) ((canBusId>>24)&0xff);
                ret[p++] = (short) ((canBusId>>16)&0xff);
                ret[p++] = (short) ((canBusId>>8)&0xff);
                ret[p++] = (short) (canBusId&0xff);
                 
                // In the 29-bit layout 0x88 and four ID bytes come first, the length sits at byte
                // 5 and the payload starts at byte 6, so 6 + 7 gives 13.
                ret[p++] = (short)data.length();
                for(i = 0; i< data.length(); i++)
                {
                    ret[i+6] = data.charAt(i);
                }
                // 帧长固定为13
            	iframeLength = 13;
            }            
        	frame.add(new Binary(ret, iframeLength));
        }
        
	return frame;
	}

	// 注意区分外部处理和内部处理
	public void unpack(ReceiveFrame cf)
	{
        // External mode skips indices 0 to 2 (11-bit) or 0 to 4 (29-bit) and reads the next byte
        // as the frame type. 0x10 starts a multi-frame message whose next byte is the total
        // length, an upper nibble of 2 marks a consecutive frame, and anything else is a single
        // frame whose value is its length. temp keeps the total across iterations, so a first
        // frame must come before its consecutive frames; len counts the bytes copied so far, and
        // the whole message must fit in MAX_DATA_SIZE.
        if((parameter & 0x1000) != 0)  //外部处理
        {
        	short[] ret = new short[MAX_DATA_SIZE];	
        	short len = 0;
        	Binary unpackdata = new Binary();
        	Binary data = new Binary();
        	Frame canframe = new Frame();
        	short temp = 0;
        	Log.i("can unpack recvFrame count", "can unpack recvFrame count =" +cf.count());
        	Log.i("can unpack recvFrame get 0 count", "can unpack recvFrame get 0 count =" +cf.get(0).count());        	
            for(int i = 0; i< cf.get(0).count();i++)
            {
            	data = cf.get(0).get(i);
            	for (int j = 0; j< data.length();j++ )
            	{
            		Log.i("can unsysid unpack data", "can unsysid unpack data = " + data.charAt(j));  
            	}
            	if(canType == 0)//11位
            	{
            		if(data.charAt(3)==0x10) // 多包start
            		{
            			temp = data.charAt(4);
            			// Trace with 12-byte frames and a total of 20: the first frame gives 7
            			// bytes (12+0-5=7<20, len 7), 0x21 gives 8 (12+7-4=15<20, len 15), and
            			// 0x22 sees 12+15-4=23>=20, so it copies only 20-15=5 and ends at len 20.
            			if(data.length() + len - 5 < temp)
            			{
            				for(int j = 0; j < data.length()-5;j++) //去掉多包头
            				{
            					ret[len++] = data.charAt(j+5);
                			}
                			continue;
            			}
            			else
            			{
            				int templen = len;
            				for(int j = 0; j <temp-templen ;j++)
            				{
            					ret[len++] = data.charAt(j+5);
                			}
            				continue;
            			}
            		}
            		else if((data.charAt(3) >> 4 & 0xff) ==0x2 ) // 多包message
            		{   
            			if(data.length() + len - 4 >= temp)
            			{
            				int templen = len;
            				for(int j = 0; j <temp-templen ;j++)
            				{
            					ret[len++] = data.charAt(j+4);
                			}
            				continue;
            			}
            			
            			for(int j = 0; j < data.length()-4;j++)
            			{
        					ret[len++] = data.charAt(j+4);
            			}
            		}
            		else //单包
            		{
            			// A single frame writes from ret[0] whatever len is, and temp becomes its
            			// own length.
            			temp = data.charAt(3);
            			
            			for(int j = 0; j < temp; j++) //去掉帧头
            			{
            				ret[j] = data.charAt(j+4);
            			}
            		}
            	}
            	else//29位
            	{
            		// The 29-bit branches follow the same rules shifted by two bytes: the type is
            		// at 5, the total length at 6, and the payload starts at 7 in a first frame
            		// and at 6 otherwise.
            		if(data.charAt(5)==0x10) // 多包start
            		{
            			temp = data.charAt(6);
            			if(data.length() + len - 7 >= temp)
            			{
            				int templen = len;
            				for(int j = 0; j <temp-templen ;j++)
            				{
            					ret[len++] = data.charAt(j+7);
                			}
            				continue;
            			}
            			for(int j = 0; j < data.length()-7;j++)
            			{
        					ret[len++] = data.charAt(j+7);
            			}
            		}
            		else if((data.charAt(5) >> 4 & 0xff)==0x2)// 多包message
            		{   
            			if(data.length() + len - 6 < temp)
            			{
            				for(int j = 0; j < data.length()-6;j++)
            				{
            					ret[len++] = data.charAt(j+6);
                			}
            				
            			}
            			else
            			{
            				int templen = len;
            				for(int j = 0; j <temp-templen ;j++)
        					{
        						ret[len++] = data.charAt(j+6);
        					}
            			}
            		}
            		else //单包
            		{
            			temp = data.charAt(5);//单包时temp是有效长度 
            			for(int j = 0; j < temp; j++) //去掉帧头
            			{
            				ret[j] = data.charAt(j+6);
            			}
            		}
            	}           	
            }
            // Exactly temp bytes are kept, the total or single-frame length, and they replace
            // whatever cf held under key "0".
            unpackdata.add(ret, temp);
        	canframe.add(unpackdata);
        	cf.put(String.format("%d", 0), canframe);
        }
        else if((parameter & 0x2000) != 0) //内部处理 
        {
        	// Internal mode keeps a mode byte in ret[0] and writes the payload from ret[1] with
        	// ++len, so len counts payload bytes and the result is temp+1 long.
        	short temp = 0;
        	Binary data = new Binary();
        	Frame canframe = new Frame();
        	Binary unpackdata = new Binary();
        	short[] ret = new short[MAX_DATA_SIZE];	
        	short len = 0;
        	for(int i = 0; i< cf.get(0).count();i++)
            {
        		data = cf.get(0).get(i);
        		for (int j = 0; j< data.length();j++ )
            	{
            		Log.i("can sysid unpack data", "can sysid unpack data = " + data.charAt(j));  
            	}
        		if(len == 0) //尚未复制数据时，MODE取自data[2]
            	{
        			ret[0] = data.charAt(2);
            		// While len is still 0 the frame is read with its type byte at index 3; once
            		// payload has been copied, later frames are read with the mode at 4 and the
            		// type at 5.
            		if(data.charAt(3)==0x10) // 多包start
                	{
            			temp = data.charAt(4);
                		if(data.length() + len - 5 < temp)
                		{
                			for(int j = 0; j < data.length()-5;j++) //去掉多包头，ret[0]为MODE
                			{
                				ret[++len] = data.charAt(j+5);
                    		}
                    		continue;
                		}
                		else
                		{
                			int ttemp = len;
                			for(int j = 0; j <temp-ttemp ;j++)
            				{
            					ret[++len] = data.charAt(j+5);
                			}
                			continue;
                		}
                	}
            		else if(data.charAt(3) >> 4 == 0x2)
                		{
                		if(data.length() + len - 4 >= temp)
                		{
                			int ttemp = len;
                			for(int j = 0; j <temp-ttemp ;j++)
            				{
            					ret[++len] = data.charAt(j+4);
                			}
                			continue;
                		}
                		for(int j = 0; j < data.length()-4;j++)
                		{
                			ret[++len] = data.charAt(j+4);
                		}
                	}
            		else //单包
            		{
            			temp = data.charAt(3);
	        			for(int j = 0; j < temp; j++) //去掉帧头和mode，mode指ret里面的一个byte
	        			{
	        				ret[j+1] = data.charAt(j+4);
	        			}	
            		}
            	}
            	else //后续帧
            	{
            		ret[0] = data.charAt(4); //因为第二帧数据前面没有id了，所以MODE做为ret[0]的位置存到ret中
            		if(data.charAt(5)==0x10) // 多包start
                	{
                		temp = data.charAt(6);
                		if(data.length() + len - 7 >= temp)
                		{
                			int ttemp = len;
                			for(int j = 0; j <temp-ttemp ;j++)
            				{
            					ret[++len] = data.charAt(j+7);
                			}
                			continue;
                		}
                		for(int j = 0; j < data.length()-7;j++)
                		{
                			ret[++len] = data.charAt(j+7);
                    	}
                	}
            		else if((data.charAt(5) >> 4 & 0xff)==0x2)// 多包message
                	{   
            			// Example: a 12-byte first frame with a total of 9 stores 7 bytes (len 7);
            			// a following 12-byte 0x21 frame gives 12+7-6=13>=9, so only 9-7=2 more
            			// are copied and the result is 10 bytes, the mode plus 9.
            			if(data.length() + len - 6 < temp)
            			{
            				for(int j = 0; j < data.length()-6;j++)
                			{
                				ret[++len] = data.charAt(j+6);
                    		}
                    		
            			}
            			else
            			{
            				int ttemp = len;
            				for(int j = 0; j <temp-ttemp ;j++)
        					{
        						ret[++len] = data.charAt(j+6);
        					}
            			}
                	}
            		else //单包
            		{
            			temp = data.charAt(5);
            			for(int j = 0; j < temp; j++) //去掉帧头和mode，mode指ret里面的一个byte
            			{
            				ret[j+1] = data.charAt(j+6);
            			}
            		}
            	}
            	
            }
        	// temp+1 counts the mode byte ahead of the temp payload bytes.
        	unpackdata.add(ret, temp+1);
        	canframe.add(unpackdata);
        	cf.put(String.format("%d", 0), canframe);
        }
	}
}
