/*
 * Holds a growable list of short values that serves as a byte buffer for messages, built empty, as
 * a run of zeros, or from another Binary, a short-array prefix or a comma-separated number string.
 * Content is read and changed by index, compared value by value, and rendered as text: print gives
 * lowercase 0x hex, binaryToCommand gives uppercase and binaryToString gives the list form.
 */
package com.ralmezo.comm;

import java.util.ArrayList;

public class Binary {
	private ArrayList<Short> array = new ArrayList<Short>();
	
	public Binary() {
		return;
	}
	
	public Binary(int l) {
		for(int i = 0; i < l; i++) {
			array.add((short)0);
		}
	}
	
	public Binary(Binary bin) {
		add(bin);
	}
	
	public Binary(String str) {
		add(str);
	}
	
	public Binary(short buffer[], int length) {
		add(buffer, length);
	}
	
	public void add(short s) {
		array.add(s);
	}
	
	public void add(short buffer[], int length) {
		for(int i = 0; i < length; i++) {
			array.add(buffer[i]);
		}
	}
	
	public void add(Binary bin) {
		for(int i = 0; i < bin.length(); i++) {
			array.add(bin.charAt(i));
		}
	}
	
	public void add(String str) {
		add(stringToBinary(str));
	}
	
	public int length() {
		return (array.size());
	}
	
	// 返回最后一个非0元素之后的长度
	public int frameLength()
	{
		// max tracks the index of the last nonzero value and maxc counts nonzero values, so the +1
		// applies only when one exists; e.g. [5,0,3,0,0] gives 3, a single nonzero at index 0
		// gives 1, and all-zero or empty content gives 0.
		int max = 0, maxc = 0;
		for(int i = 0; i < length(); i++) {
			if(array.get(i) != 0) {
				max = i;
				maxc++;
			}
		}
		if (maxc != 0) {
			max++;
		}
		return max;
	}
	
	public short charAt(int pos) {
		return array.get(pos);
	}
	
	public void putAt(int pos, short value) {
		array.set(pos, value);
	}
	
	public void clear() {
		array.clear();
	}
	
	public String print() {
		int i = 0;
        String program = "";
        for(i = 0; i < array.size(); i ++)
        {
            program = program + "0x" + String.format("%02x", array.get(i));
            if(i != (array.size() - 1))
            {
            	program = program + ",";
            }
        }
        
        return program;
	}
	
	public Boolean equals(short buffer[], int length) {
		return equals(new Binary(buffer, length));
	}
	
	/**
	 * These overloads take a Binary, array or String rather than Object, so they do not override
	 * Object.equals; lengths must match, then each element is compared by value.
	 */
	public Boolean equals(Binary bin) {
		if(array.size() != bin.length()) {
			return false;
		}
		for(int i = 0; i < array.size(); i++) {
			if(array.get(i) != bin.charAt(i)) {
				return false;
			}
		}
		return true;
	}
	
	public Boolean equals(String str) {
		return equals(new Binary(str));
	}
	
	/*
	 * 此函数处理是CString to Binary
	 */
    public Binary stringToBinary(String str) {
    	// Splits on commas and trims each token, reads it as hex after a 0x or 0X prefix and as
    	// decimal otherwise, then narrows it to short; e.g. "0x1A, 7" gives [26, 7], while an
    	// empty or non-numeric token makes Integer.valueOf throw NumberFormatException.
    	Binary bin = new Binary(); 
        String s[] = str.split(",");
        short temp;
        for (int i = 0; i < s.length; i++) {
        	if (s[i].trim().startsWith("0x") || s[i].trim().startsWith("0X")){
        		temp = (short)Integer.valueOf(s[i].trim().substring(2), 16).intValue();
        	}
        	else
        	{
        		temp = (short)Integer.valueOf(s[i].trim()).intValue();
        	}
        	bin.add(temp);
        }
        
        return bin;
    }
    
    public String binaryToString() {
        return array.toString();
    }
    
    //显示的HEX命令
    public String binaryToCommand() {
        StringBuffer strBuffCommand = new StringBuffer();
        for (int i = 0; i < array.size(); i++) {
            // Values below 0x10 get an explicit 0 after 0x so each byte shows two digits, e.g. 10
            // becomes 0x0A and 63 becomes 0x3F.
            if (array.get(i) >= 0x10) {
                strBuffCommand.append("0x");
                strBuffCommand.append(String.format("%2X", array.get(i)));
                if (i < array.size() - 1)
                    strBuffCommand.append(",");
            } else {
                strBuffCommand.append("0x0");
                strBuffCommand.append(String.format("%X", array.get(i)));
                if (i < array.size() - 1)
                    strBuffCommand.append(",");
            }
        }
        
        return strBuffCommand.toString();
    }
    
    /**
     * 清空后复制bin的前cnt个元素（index未使用）。
     * @param bin
     * @param index
     * @param cnt
     */
    public void Append(Binary bin, int index, int cnt)
    {
        // cnt must not exceed bin.length(), because charAt indexes bin directly.
        clear();
        for (int i = 0; i < cnt; i++)
        {
            array.add(bin.charAt(i));
        }
    }
}
