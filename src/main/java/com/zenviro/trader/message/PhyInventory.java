/*
 * Declares an empty class with no fields or methods.
 */
package com.zenviro.trader.message;

public class PhyInventory {
}
