/*
 * Provides a diagnostic-system base class on top of OBDDisplay whose operations produce results
 * without any bus traffic. Most methods pause the calling thread with Thread.sleep and then report
 * success; ReadVer, ReadDtc and ReadCds fill caller-supplied lists with fixed or random rows of
 * string-keyed maps, and a few show a message box. Subclasses such as Kwp2000Pulse override
 * EnterSystem, Diagnose and ExitSystem and inherit the rest. The only field a shown method writes
 * is MenuID, set by Diagnose. Pauses reach three seconds, so calling these methods on the Android
 * main thread would freeze the UI.
 */
package com.ralmezo.Diag;

import android.content.Context;

import com.ralmezo.comm.Binary;
import com.ralmezo.util.OBDDisplay;
import com.ralmezo.vw_pl.OBDUiActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class CSystem extends OBDDisplay{
    
    /**
     * Menu identifiers. MenuID starts at MENU_ROOT (-1) and Diagnose overwrites it: here with
     * MENU_CANBUS, in Kwp2000Pulse with MENU_POLO. Declaration order differs from numeric order,
     * but all eleven values are distinct.
     */
    public static final byte MENU_ROOT                      = -1;
    public static final byte MENU_BOSCH                     = 0;
    public static final byte MENU_CANBUS                    = 1;
    public static final byte MENU_KWP2000                   = 2;
    public static final byte MENU_POLO                      = 8;
    public static final byte MENU_RESET                     = 9;
    public static final byte MENU_UDS                       = 7;
    public static final byte MENU_UDS_BASE                  = 3;
    public static final byte MENU_UDS_BASE_AND_CDS          = 4;
    public static final byte MENU_UDS_BASE_AND_CDS_ADAPT_SET= 5;
    public static final byte MENU_UDS_BASE_OIL_RESET        = 6;

    /**
     * Seventeen distinct identifiers covering 0 to 16. The IDM_RESET_* values are not sequential
     * in declaration order (IDM_RESET_02 is 11, IDM_RESET_03 is 9), so never derive one from its
     * neighbour.
     */
    public static final byte IDM_VER        = 0;
    public static final byte IDM_DTC        = 1;
    public static final byte IDM_CLR        = 2;
    public static final byte IDM_CDS        = 3;
    public static final byte IDM_UDS_OIL1   = 4;
    public static final byte IDM_UDS_OIL2   = 5;
    public static final byte IDM_UDS_OIL3   = 6;
    public static final byte IDM_ACT        = 7;
    public static final byte IDM_RESET_01   = 8;
    public static final byte IDM_RESET_02   = 11;
    public static final byte IDM_RESET_03   = 9;
    public static final byte IDM_RESET_04   = 10;
    public static final byte IDM_RESET_05   = 12;
    public static final byte IDM_RESET_06   = 13;
    public static final byte IDM_RESET_07   = 14;
    public static final byte IDM_RESET_08   = 15;
    public static final byte IDM_RESET_09   = 16;
        
    public short nFun = 0;
    public short sysId = 0;
    /**
     * Declared int while the MENU_* constants are bytes; widening keeps the sign, so MENU_ROOT is
     * stored as -1.
     */
    public int MenuID = MENU_ROOT;
    public int m_wDatastreamId = 0;
    public short save[] = new short[32];

    public byte[] block_key = new byte[4];
    public byte[] block_info = new byte[4];
    public byte[] block_len = new byte[4];
    public byte block_count;
    public char block_value[] = new char[255];
    
    public static final byte VAG401_DIAGNOSE        = 0x00;
    public static final byte VAG401_OILRESET        = 0x01;
    public static final byte VAG401_SRSRESET        = 0x02;
    public static final byte VAG401_ODMETERS        = 0x03;
    public static final byte VAG401_THROTTLE        = 0x04;
    public static final byte VAG401_READPINS        = 0x05;
    public static final byte VAG401_CALLIPER        = 0x06;
    public static final byte VAG401_TILT_ANGLE      = 0x07;
    public static final byte VAG401_BRAKE_PADS      = 0x08;
    
    public static final byte VAG401_ADDRESS         = 0x00;
    public static final byte VAG401_CANBUS_VW       = 0x01;
    public static final byte VAG401_UDS             = 0x02;
    /**
     * 0xFE is 254, outside byte's -128..127 range, so the cast is required and the stored value is
     * -2.
     */
    public static final byte VAG401_IMMOMATCH       = (byte)0xFE;
    
    public CSystem(Context _context){
    	super(_context);
    }
    
    /**
     * Ignores idm, blocks for 3000 ms and returns true. The catch prints the InterruptedException
     * and carries on, which leaves the thread's interrupt status cleared. Every sleeping method
     * below repeats this pattern.
     */
    public boolean EnterSystem(int idm){
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sets MenuID to MENU_CANBUS (1) and reports success unconditionally.
     */
    public boolean Diagnose(int idm){
        MenuID = MENU_CANBUS;
        return true;
    }
    
    /**
     * Returns 1 at once without a pause, unlike the stepwise oil-reset methods further down.
     */
    public int OilReset(int idm, int clickID){
        return 1;
    }
    
    /**
     * Builds a six-byte message whose bytes 0 to 4 stay zero, since Java zero-fills new arrays,
     * and whose last byte is 3. It is shown through messageBox with the MB_OK type. OdmMeter,
     * ReadPins and ChangeBrakePads send the identical message.
     */
    public boolean SrsReset(int idm){
        byte[] message = new byte[6];
        message[5] = 3;
        
        messageBox(message, OBDDisplay.MSGType.MB_OK);
        return true;
    }
    
    public boolean OdmMeter(int idm){
        byte[] message = new byte[6];
        message[5] = 3;

        messageBox(message, OBDDisplay.MSGType.MB_OK);
        return true;
    }
    
    /**
     * Succeeds without doing any work; OpenCloseCallipers, TiltAngleCalibrate and ImmoMatch behave
     * the same way.
     */
    public boolean Throttle(int idm){
        
        return true;
    }
    
    public boolean ReadPins(int idm){
        byte[] message = new byte[6];
        message[5] = 3;

        messageBox(message, OBDDisplay.MSGType.MB_OK);
        return true;
    }
    
    public boolean OpenCloseCallipers(){
        
        return true;
    }
    
    public boolean TiltAngleCalibrate(){
        
        return true;
    }
    
    public boolean ChangeBrakePads(){
        byte[] message = new byte[6];
        message[5] = 3;

        messageBox(message, OBDDisplay.MSGType.MB_OK);
        return true;
    }

    public boolean ImmoMatch(int idm){
        
        return true;
    }

    /**
     * Reports success without touching any link; Kwp2000Pulse overrides this to end its session.
     */
    public boolean ExitSystem(int idm){
        return true;
    }
    
    
    /**
     * Answers 1 for every idm, so no function is rejected.
     */
    public byte IsSupport(int idm){
        return 1;
    }

    /**
     * Appends six name/value rows in a fixed order without clearing the list first, so a second
     * call on the same list leaves twelve rows. A fresh HashMap is created for each row; reusing
     * one map would make every entry the same object holding the last values.
     */
    public boolean ReadVer(ArrayList<HashMap<String, String>> arrayList){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", "Control Unit Info:");
        map.put("value", "6G906033R 1");
        arrayList.add(map);

        map = new HashMap<String, String>();
        map.put("name", "Part Number:");
        map.put("value", "SIMOS76 1.6l 2V 1082");
        arrayList.add(map);
        
        map = new HashMap<String, String>();
        map.put("name", "Importer Number:");
        map.put("value", "25");
        arrayList.add(map);
        
        map = new HashMap<String, String>();
        map.put("name", "Extra Devices:");
        map.put("value", "402951");
        arrayList.add(map);
        
        map = new HashMap<String, String>();
        map.put("name", "COD:");
        map.put("value", "75");
        arrayList.add(map);
        
        map = new HashMap<String, String>();
        map.put("name", "Service station code:");
        map.put("value", "999");
        arrayList.add(map);

        return true;
    }

    /**
     * Empties the list, waits 1500 ms, then nextInt(2) picks one of two outcomes with equal odds.
     * A 0 gives no codes. A 1 gives four fixed codes keyed DtcID, DtcInfo and DtcStat: the first
     * two are marked current and the last two historical. The method returns true either way, so
     * only the list size shows whether codes were found.
     */
    public boolean ReadDtc(ArrayList<HashMap<String, String>> arrayList){
        
        arrayList.clear();
        
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        HashMap<String, String> map_dtc = null;
        Random dtcRandom = new Random();
        int dtcChoice;
        dtcChoice = dtcRandom.nextInt(2);
        
        if(dtcChoice == 0){
            arrayList.clear();
        }
        else{
            map_dtc = new HashMap<String, String>();
            map_dtc.put("DtcID", "P1609");
            map_dtc.put("DtcInfo", "Crash shut Down activated");
            map_dtc.put("DtcStat", "current");
            arrayList.add(map_dtc);

            map_dtc = new HashMap<String, String>();
            map_dtc.put("DtcID", "P161A");
            map_dtc.put("DtcInfo", "Cylinder 1 glow plug circuit-Q10 open circuit");
            map_dtc.put("DtcStat", "current");
            arrayList.add(map_dtc);
            
            map_dtc = new HashMap<String, String>();
            map_dtc.put("DtcID", "P161B");
            map_dtc.put("DtcInfo", "Cylinder 2 glow plug circuit-Q11 open circuit");
            map_dtc.put("DtcStat", "historical");
            arrayList.add(map_dtc);
            
            map_dtc = new HashMap<String, String>();
            map_dtc.put("DtcID", "P1721");
            map_dtc.put("DtcInfo", "Wheel speed signal 3=>front left-G46:implausible signal");
            map_dtc.put("DtcStat", "historical");
            arrayList.add(map_dtc);

        }
        
        return true;
    }

    /**
     * Waits 1500 ms and reports success; no fault state is kept, so the next ReadDtc still draws
     * its outcome at random.
     */
    public boolean ClearDtc(){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * Appends four rows keyed name, unit and value, each value an Integer. Engine speed and
     * absolute pressure are drawn from 0 to 1999, charge and ignition timing from 0 to 9. The list
     * is not cleared, so each call adds four more rows. Returns 1 after a 200 ms pause taken once
     * the rows are in.
     */
    public byte ReadCds(ArrayList<HashMap<String, Object>> readArrayList , int nChan){
        Random speedRan = new Random();
        int speed = speedRan.nextInt(2000);
        int mpRan = speedRan.nextInt(2000);
        int loadRan = speedRan.nextInt(10);

        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("name", "engine speed");
        map.put("unit", "r/min");
        map.put("value", speed);
        readArrayList.add(map);
        
        map = new HashMap<String, Object>();
        
        map.put("name", "absolute pressure");
        map.put("unit", "mbar");
        map.put("value", mpRan);
        readArrayList.add(map);
        
        map = new HashMap<String, Object>();
        
        map.put("name", "charge");
        map.put("unit", "%");
        map.put("value", loadRan);
        readArrayList.add(map);

        // Redrawn so the ignition value is independent of the charge value already stored; the
        // Integer put earlier keeps its value.
        loadRan = speedRan.nextInt(10);
        
        map = new HashMap<String, Object>();
        
        map.put("name", "Ignition timing");
        map.put("unit", "v.OT");
        map.put("value", loadRan);
        readArrayList.add(map);
        
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 1;
    }
    
    public boolean SendRecvLink(){
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        return true;
    }

    /**
     * Each oil-reset step here and below pauses 1500 ms and returns 1 without reading its
     * argument, so the three-step sequence blocks for about 4.5 s.
     */
    public int VW_AUDI_COMMON_OilReset_step1(int idm){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int VW_AUDI_COMMON_OilReset_step2(int idm){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int VW_AUDI_COMMON_OilReset_step3(int mileage){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int AUDI_2_0T_OilReset(int idm){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    /**
     * Running big_step1 through big_step5 in turn blocks the caller for about 7.5 s in total.
     */
    public int NEW_VW_AUDI_OilReset_big_step1(int idm){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int NEW_VW_AUDI_OilReset_big_step2(int idm){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int NEW_VW_AUDI_OilReset_big_step3(int dpf_regen_time){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int NEW_VW_AUDI_OilReset_big_step4(int oil_mileage){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int NEW_VW_AUDI_OilReset_big_step5(int oil_time){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    /**
     * small_step1 through small_step5 likewise total about 7.5 s; their arguments come in a
     * different order from the big sequence, but none is read.
     */
    public int NEW_VW_AUDI_OilReset_small_step1(int idm){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int NEW_VW_AUDI_OilReset_small_step2(int mileage){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int NEW_VW_AUDI_OilReset_small_step3(int oil_time){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int NEW_VW_AUDI_OilReset_small_step4(int dpf_regen_time){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public int NEW_VW_AUDI_OilReset_small_step5(int parameter){
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    /**
     * Prints the buffer via Binary.print only when OBDUiActivity.debugMode is set; 1 is returned
     * either way.
     */
    public int Coding(Binary longCodBuf)
    {
    	if(OBDUiActivity.debugMode)
    	{
	    	System.out.println(longCodBuf.print());
    	}
    	return 1;
    }
    
    // Returns a fixed sample long-coding buffer
    public Binary readLongCode()
    {
        // The literal holds 34 values, three rows of ten plus four, matching the length 34 passed
        // to Binary; changing the values means changing that count too.
        short[] shortbuf = 
            {0x5a, 0x9a, 0x60, 0x6c, 0x00, 0xde, 0x2b, 0x67, 0x30, 0x32,
             0x30, 0x33, 0x10, 0x14, 0x99, 0x91, 0x0a, 0x00, 0x01, 0x06, 
             0x8c, 0x7f, 0x2d, 0x04, 0x85, 0x0d, 0x60, 0x08, 0x4f, 0x03, 
             0x00, 0xfc, 0xa0, 0xff};
        
        return new Binary(shortbuf, 34);
    }
}
