/*
 * Generic class with no members; it declares only its type parameter.
 */
package com.zenviro.trader.message;

public class ObservableCollection<T>{
	
}
