package com.zenviro.trader.com;

import com.zenviro.trader.com.util.PacketHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Frames a request the way TcpClient.getHeadInfo reads a package: flag byte, session length byte,
 * content length as a little-endian int32, then the session and the UTF-8 XML of the Request.
 */
public class PacketBuilder {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] Build(ComunicationObject cmd) {
		return Build(cmd, (byte) 0);
	}

	/**
	 * flag uses the PackageHead bits, e.g. 2 for a heartbeat.
	 */
	public static byte[] Build(ComunicationObject cmd, byte flag) {
		byte[] session = PacketHelper.encode(UTF8, cmd.getSession());
		byte[] content = PacketHelper.encode(UTF8, cmd.getRoot().toXML());

		ByteBuffer packet = ByteBuffer.allocate(6 + session.length + content.length);
		packet.order(ByteOrder.LITTLE_ENDIAN);
		packet.put(flag);
		packet.put((byte) session.length);
		packet.putInt(content.length);
		packet.put(session);
		packet.put(content);
		return packet.array();
	}
}
