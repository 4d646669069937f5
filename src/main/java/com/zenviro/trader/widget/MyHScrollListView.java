/*
 * Empty class with no fields, methods or declared supertype.
 */
package com.zenviro.trader.widget;

public class MyHScrollListView {
}
