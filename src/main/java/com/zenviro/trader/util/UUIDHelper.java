/*
 * Treats a UUID as empty when it is null or matches the Empty constant's string form.
 */
package com.zenviro.trader.util;

import java.util.UUID;

public class UUIDHelper {
	
	public final static UUID Empty = UUID.fromString("00000000-0000-0000-0000-000000000000"); 
	
	public static boolean isNullOrEmpty(UUID value) {
		return value==null || value.toString().equals(UUIDHelper.Empty.toString());
	}

}
