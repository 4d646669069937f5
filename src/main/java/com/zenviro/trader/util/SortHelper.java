package com.zenviro.trader.util;

import com.zenviro.trader.message.Order;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortHelper {
	/**
	 * Sorts descending by Time when both orders have one, otherwise descending by Id.
	 */
	public static class OrderComp implements Comparator<Order> {
		public int compare(Order lhs, Order rhs) {
			if(lhs.Time != null && rhs.Time != null){
				return rhs.Time.compareTo(lhs.Time);// desc        	
			}else{
				return rhs.Id.compareTo(lhs.Id);// desc
			}
		}
	}
	
	public static <T extends Order> void sortOrderList(List<T> list) {
		Collections.sort(list, new OrderComp());
	}

}
