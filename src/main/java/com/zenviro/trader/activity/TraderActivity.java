/*
 * Empty subclass of BaseFragmentActivity that adds no behaviour of its own.
 */
package com.zenviro.trader.activity;

public class TraderActivity extends BaseFragmentActivity  {
}
