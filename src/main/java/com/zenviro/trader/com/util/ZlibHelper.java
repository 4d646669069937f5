/*
 * Inflates zlib data into one shared 4 MiB static buffer and copies the bytes produced into a new
 * array of exact length. Both overloads lock that buffer, so concurrent calls cannot overwrite
 * each other's output before it is copied.
 */
package com.zenviro.trader.com.util;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZlibHelper {
	private static byte[] _buffer = new byte[1024 * 1024 * 4];

	public static byte[] Decompress(byte[] input) throws DataFormatException 
	{
	    Inflater decompresser = new Inflater(); 
	    decompresser.setInput(input, 0, input.length); 
	    
	    synchronized (_buffer) {
			int resultLength;
			try {
				resultLength = decompresser.inflate(_buffer); 
			} finally {
			    // end() frees the inflater's native memory even when inflate throws
			    // DataFormatException.
			    decompresser.end();
			}
		    
		    byte[] result=new byte[resultLength];
		    System.arraycopy(_buffer, 0, result, 0, resultLength);
		    return result;	    	
		}
	    
	}
	
	public static byte[] Decompress(byte[] input, int offset, int byteCount) throws DataFormatException 
	{
	    Inflater decompresser = new Inflater(); 
	    decompresser.setInput(input, offset, byteCount);
		    
		    synchronized (_buffer) {
				int resultLength;
				try {
					resultLength = decompresser.inflate(_buffer); 
				} finally {
				    decompresser.end();
				}
			    
			    byte[] result=new byte[resultLength];
			    System.arraycopy(_buffer, 0, result, 0, resultLength);
			    return result;	    	
			}
		    
	}

}
