/*
 * Packable message that names its own map key and creates blank instances.
 */
package com.zenviro.trader.message;

public interface IHashMapAbleMessage extends MessagePackable {
	Object getHashKey();
	IHashMapAbleMessage getNewInstance();
}
