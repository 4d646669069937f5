/*
 * Message whose single field holds the kickout flag text, which defaults to "true".
 */
package com.zenviro.trader.message;

public class KickoutCommand extends BMessage
{
	/*
	<LoginResponse>
	<KickoutCommand>true</KickoutCommand>
	</LoginResponse>
	*/
	public String KickoutCommand = "true";
}
