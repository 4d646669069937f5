/*
 * For non-negative values, finds the largest sum of the array's values that stays within a limit
 * by trying every ordering of the array. The constructor stores the limit in maxOpen. getMaxClose
 * permutes Array in place through getAllOrder and swap, and check adds each ordering from the
 * front until the next value would pass the limit, keeping the best total in maxClose. isGetMax
 * stops the search once a total equals the limit. For example, {3, 5, 4} with limit 8 stops before
 * 4 at exactly 8. A null or empty array, or any exception, gives null.
 */
package com.zenviro.trader.util;

import java.math.BigDecimal;

public class MaxCombination {
	
	public BigDecimal maxOpen = null;
	public BigDecimal[] Array = null;
	public BigDecimal maxClose = null;
	
	private boolean isGetMax = false;
	
	public MaxCombination(BigDecimal[] openArray, BigDecimal close) {
		this.Array = openArray;
		this.maxOpen = close;
	}
	
	public BigDecimal getMaxClose() {
		
		try {
			if(this.Array == null || this.Array.length <= 0) {
				
			}else {
				
				this.getAllOrder(0, this.Array.length - 1);
				return maxClose;
			}
			
		} catch (Exception exception) {
			exception.printStackTrace();
		}	
		return null;
	}
	
	private void getAllOrder(int start,int end)      
	{      
		if(this.isGetMax){
		}else{
			if (start <= end)      
			{      	      
				if (start == end) // 当只要求对数组中一个元素进行全排列时，只要就按该数组输出即可      
				{    
					this.check();
				}else // 多个元素排列才实现数组中元素交换      
				{                    
					for (int index = start; index <= end; index++)      
					{      
						swap(start, index);      
						this.getAllOrder(start + 1, end);      
						// Undoing each swap restores the array's order once the recursion unwinds.
						swap(index, start); //交换位置n  

					}      
				}      
			}   
		}      
	} 
	
	private void swap(int start,int end)      
	{      
		if(start == end){
		}else{
			BigDecimal temp = this.Array[start];      
			this.Array[start] = this.Array[end];      
			this.Array[end] = temp;  
		}
			  
	}        

	private void check(){
		BigDecimal sum = BigDecimal.ZERO;
		
		for(int i = 0;i < this.Array.length;i++){
			sum = sum.add(this.Array[i]);
			if(sum.compareTo(this.maxOpen) > 0){
				sum = sum.subtract(this.Array[i]);
				break;
			}
		}
		
		if(this.maxClose == null){
			this.maxClose = sum;
		}else{
			if(sum.compareTo(this.maxClose) > 0){
				this.maxClose = sum;
			}
		}
		
		if(this.maxClose.compareTo(this.maxOpen) == 0){
			this.isGetMax = true;
		}
	}
}
