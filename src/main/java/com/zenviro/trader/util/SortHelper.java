package com.zenviro.trader.util;

import com.zenviro.trader.message.Order;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortHelper {
	/**
	 * Sorts orders that have a Time first, descending by Time; orders without one follow, descending by Id.
	 */
	public static class OrderComp implements Comparator<Order> {
		public int compare(Order lhs, Order rhs) {
			if(lhs.Time != null && rhs.Time != null){
				return rhs.Time.compareTo(lhs.Time);// desc        	
			}else if(lhs.Time != null || rhs.Time != null){
				return lhs.Time != null ? -1 : 1;
			}else{
				return rhs.Id.compareTo(lhs.Id);// desc
			}
		}
	}
	
	public static <T extends Order> void sortOrderList(List<T> list) {
		Collections.sort(list, new OrderComp());
	}

}
