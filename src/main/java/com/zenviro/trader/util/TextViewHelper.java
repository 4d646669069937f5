/*
 * Declares an empty class with no fields or methods.
 */
package com.zenviro.trader.util;

public class TextViewHelper {

}
