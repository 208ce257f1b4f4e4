package com.selvirex.wi_fish.net;

import android.util.Log;

public class ByteUtils {


	/**
	 * Maps a signed byte to 0..255, e.g. -1 becomes 255.
	 */
	public static int unsignedByte(byte value) {
		return (value < 0 ? value + 256 : value);
	}

	private static int version  = 116;
	
	/**
	 * Little-endian 32-bit read of bytes[0..3]; null gives 0. {0x78,0x56,0x34,0x12} gives
	 * 0x12345678, and a top byte of 0x80 or more gives a negative int.
	 */
	public static int readInt(byte [] bytes) {
		int result = 0;
		if (bytes != null) {
			result |= unsignedByte(bytes[3]) << 8;
			result |= unsignedByte(bytes[2]);
			result <<= 8;
			result |= unsignedByte(bytes[1]);
			result <<= 8;
			result |= unsignedByte(bytes[0]);
		}
		return result;
	}

	/**
	 * @param bytes - data buffer is known to have at least 4 bytes available starting from StartPosn
	 * @param StartPosn    - starting position in the data buffer
	 * @noexport
	 */
	public static int readIntAt(byte [] bytes, int StartPosn) {
		int result = 0;
		if (bytes != null) {
			result |= unsignedByte(bytes[StartPosn+3]) << 8;
			result |= unsignedByte(bytes[StartPosn+2]);
			result <<= 8;
			result |= unsignedByte(bytes[StartPosn+1]);
			result <<= 8;
			result |= unsignedByte(bytes[StartPosn+0]);
		}
		return result;
	}
	  /**
	   * Copies count bytes from ps, starting at srcPosn, into pd, starting at destPosn.
	   * @noexport
	   */
	  public static void copyBytes(byte[] ps, byte[] pd, int destPosn, int srcPosn, int count)
	    {
	      for( int i = 0 ; i < count ; i++)
	      {
	        pd[i+destPosn] = ps[i+srcPosn];
	      }
	    }
	  /**
	   * Copy bytes into a char buffer, stopping at the first zero byte or when the char buffer length is reached.
	   * @noexport
	   */
	  public static void copyToChars(byte[] ps, char[] pd, int destPosn, int srcPosn )
	  {

	      // Reads at most pd.length bytes from srcPosn; setting i to pd.length ends the loop at
	      // the first zero byte.
	      for( int i = 0 ; i < pd.length ; i++)
	      {
	        if( ps[i+srcPosn] == 0 )
	        {
	            i = pd.length;
	        }
	        else
	        {
	            pd[i+destPosn] = (char)ps[i+srcPosn];
	        }
	      }
	  }
	  /**
	   * @param ps characters 
	   * @param pd bytes
	   * @noexport
	   */
	  public static void charsToBytes(char [] ps, byte [] pd)
	  {
	    // Copies pd.length chars, keeping the low 8 bits of each, so ps must be at least as long
	    // as pd.
	    for( int i = 0; i < pd.length ; i++)
	    {
	      pd[i] = (byte)ps[i];
	    }
	  }
	  

	    /**
	     * True only for version 116; any other version is logged and stored in version.
	     */
	    public static boolean checkVersion(String messageId, int vers)
	    {
	        boolean useIt = false;
	        if(vers != 116)
	        {
	            Log.e("Sonar4", messageId + " sonar4 version " + vers + " not supported (built for 116)");
	            useIt = false;
	            version = vers;
	        }
	        else
	        {
	            useIt = true;
	        }
	        return useIt;
	    }
	    
	    /**
		 * Read four bytes at data[4]
	     */
	    public static int readIntAt4(byte [] data) 
	    {
	        int result = 0;
	        if (data != null) 
	        {
	        	result |= unsignedByte(data[7]) << 8;
	        	result |= unsignedByte(data[6]);
	            result <<= 8;
	            result |= unsignedByte(data[5]);
	        	result <<= 8;
	            result |= unsignedByte(data[4]);
	        }
	        return result;
	    }
	    
	    /**
		 * Read four bytes at data[8]
	     */
	    public static int readIntAt8(byte [] data) 
	    {
	        int result = 0;
	        if (data != null) 
	        {
	        	result |= unsignedByte(data[11]) << 8;
	        	result |= unsignedByte(data[10]);
	            result <<= 8;
	            result |= unsignedByte(data[9]);
	        	result <<= 8;
	            result |= unsignedByte(data[8]);
	        }
	        return result;
	    }
	    
	    /**
		 * Read four bytes at data[12]
	     */
	    public static int readIntAt12(byte [] data) 
	    {
	        int result = 0;
	        if (data != null) 
	        {
	        	result |= unsignedByte(data[15]) << 8;
	        	result |= unsignedByte(data[14]);
	            result <<= 8;
	            result |= unsignedByte(data[13]);
	        	result <<= 8;
	            result |= unsignedByte(data[12]);
	        }
	        return result;
	    }
	    
	    /**
		 * @param bytes - data buffer is known to have at least two bytes available starting from StartPosn
		 * @param StartPosn    - starting position in the data buffer
		 * @noexport
		 */
		public static short readShortAt(byte [] bytes, int StartPosn) 
		{
		    // Little-endian and signed: {0xFF,0xFF} gives -1, where readUnsignedShortAt gives
		    // 65535.
		    int result = 0;
			if (bytes != null) 
			{
				result |= unsignedByte(bytes[StartPosn+1]) << 8;
				result |= unsignedByte(bytes[StartPosn+0]);
			}
			return (short)result;
		}
	    
	    /**
		 * @param bytes - data buffer is known to have at least two bytes available starting from StartPosn
		 * @param StartPosn    - starting position in the data buffer
		 * @noexport
		 */
		public static int readUnsignedShortAt(byte [] bytes, int StartPosn) 
		{
		    int result = 0;
			if (bytes != null) 
			{
				result |= unsignedByte(bytes[StartPosn+1]) << 8;
				result |= unsignedByte(bytes[StartPosn+0]);
			}
			return result;
		}
		
	    /**
		 * @param bytes - data buffer is known to have at least one byte available at StartPosn
		 * @param StartPosn    - starting position in the data buffer
		 * @noexport
		 */
		public static byte readByteAt(byte [] bytes, int StartPosn) 
		{
			int res = 0;
			if (bytes != null) 
			{
				res |= unsignedByte(bytes[StartPosn]);
			}
			return (byte) res;
		}
}
