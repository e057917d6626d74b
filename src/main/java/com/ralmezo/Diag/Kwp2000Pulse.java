/*
 * Talks KWP2000 to a control unit through the shared static OBDUiActivity.commbox, replacing
 * CSystem's session methods. EnterSystem sets protocol, port, baud rate and timing, wakes the unit
 * with a quick pulse, sends an opening request and starts a repeating keep-alive. ExitSystem sends
 * a closing request and switches the link off. All other operations fall back to CSystem.
 */
package com.ralmezo.Diag;

import android.content.Context;

import com.ralmezo.comm.Binary;
import com.ralmezo.comm.CKWPProtocol;
import com.ralmezo.comm.Frame;
import com.ralmezo.vw_pl.OBDUiActivity;

public class Kwp2000Pulse extends CSystem {

    public Kwp2000Pulse(Context _context)
    {
    	super(_context);
    }
    
    @Override
    public boolean EnterSystem(int idm){
        Frame enter_frame;
        
        OBDUiActivity.commbox.setTimeout(3000);
        
        //设置协议群为KWP2000
        CKWPProtocol kwp_2000 = new CKWPProtocol((short)0x11, (short)0xF1);
        OBDUiActivity.commbox.SetUserProt(kwp_2000);
        // A rejected protocol fails before any port or baud rate is set.
        if(!OBDUiActivity.commbox.setProtocol(kwp_2000, true)){
            return false;
        }
        
        //设置通信端口
        OBDUiActivity.commbox.setCommPort(0, 2, 0xC509);
        //设置波特率
        OBDUiActivity.commbox.setBaudRate(10416, (short)0);
        OBDUiActivity.commbox.setTimeoutFilter();

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        OBDUiActivity.commbox.setCommTime(5, 0, 1000, 1000);

        short[] data = new short[]{0x81};
        
        enter_frame = OBDUiActivity.commbox.QuickPulseEnter((short) 0x900, (short) 1, data,  (short) 25, (short) 25);
        // A null or empty reply to the pulse entry returns false before the keep-alive is started.
        if(enter_frame == null || enter_frame.count()==0){
        	return false;
        }

        enter_frame.clear();
        //重新设置延时
        OBDUiActivity.commbox.setCommTime(5, 55, 1000, 1000);
        
        enter_frame = OBDUiActivity.commbox.sendBinaryReceiveFrame(0x1900, new Binary("0x1A,0x80"));
        if(enter_frame.count() == 0){
	        return false;
        }
        /*心跳命令*/
        OBDUiActivity.commbox.keepCommLink(0x900, 500, new Binary("0x3E"));
        // EnterSystem passes 0xFF to controlCommLink and ExitSystem passes 0x00, so the two
        // methods work as a pair.
        OBDUiActivity.commbox.controlCommLink(0xFF);

        return true;
    }

    @Override
    public boolean Diagnose(int idm){
        MenuID = MENU_POLO;
        return true;
    }

    @Override
    public boolean ExitSystem(int idm){
    	/*结束通信命令*/
    	OBDUiActivity.commbox.sendBinaryReceiveFrame(0x0900, new Binary("0x82"));
        OBDUiActivity.commbox.controlCommLink(0x00);
        return true;
    }
}
