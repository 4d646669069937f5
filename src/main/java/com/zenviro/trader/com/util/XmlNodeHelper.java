/*
 * Declares a final class with no fields or methods.
 */
package com.zenviro.trader.com.util;

public final class XmlNodeHelper {
}
