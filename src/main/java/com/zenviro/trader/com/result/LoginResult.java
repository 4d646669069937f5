/*
 * Adds no members to BResult, so it keeps only the raw node.
 */
package com.zenviro.trader.com.result;

public class LoginResult extends BResult {
}
