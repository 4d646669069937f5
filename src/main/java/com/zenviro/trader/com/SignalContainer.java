/*
 * Keeps one shared registry, Default, of named SignalObjects for threads waiting on a TCP reply.
 * The private constructor keeps Default the only instance. It is backed by a ConcurrentHashMap.
 * add replaces any entry with the same name, and get returns null when the name is absent.
 */
package com.zenviro.trader.com;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//tcp 发送后，等待返回结果。
public class SignalContainer {
	private SignalContainer() {
	}

	private Map<String, SignalObject> map = new ConcurrentHashMap<String, SignalObject>();
	public static final SignalContainer Default = new SignalContainer();

	// return null if not exists
	public SignalObject get(String name) {
		if (map.containsKey(name))
			return map.get(name);
		else
			return null;
	}

	public void add(String name, SignalObject value) {
		if (map.containsKey(name))
			removeCommon(name);
		map.put(name, value);
	}

	private void removeCommon(String name) {
		map.remove(name);
	}

	public void remove(String name) {
		if (map.containsKey(name)) {
			removeCommon(name);

		}
	}

	/**
	 * Returns the live backing map, not a copy.
	 */
	public Map<String, SignalObject> getAllSignalObjects() {
		return map;
	}

	/**
	 * Calls notify on each object, which wakes at most one thread waiting on it before its reply
	 * arrives.
	 */
	public void NotifyAllSignalObject() {
		try {
			for(SignalObject so:map.values()){
				synchronized (so) {
					so.notify(); // 提前唤醒
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
