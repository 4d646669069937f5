/*
 * Posts content to a URL and returns the whole response body as a string. The request is encoded
 * and the reply decoded in codeType, which defaults to GBK when null or empty. Timeouts are in
 * milliseconds, and any failure while connecting, writing or reading returns the literal string
 * "EXCEPTION" instead of throwing.
 */
package com.zenviro.trader.util;

import com.zenviro.trader.TraderLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class HttpHelper {

	public static String submitPost(String url, String content, String codeType,
			int connectionTimeOut, int readTimeOut) {
		StringBuffer strResult = new StringBuffer();
		OutputStreamWriter out = null;
		InputStream	in = null;
		String param = content;
		if(codeType == null || "".equals(codeType))
			codeType = "GBK";
		try {
			URL reqURL = new URL(url);
			URLConnection conn = reqURL.openConnection();
			conn.setReadTimeout(readTimeOut);
			conn.setConnectTimeout(connectionTimeOut);
			// Output must be enabled before getOutputStream; for HTTP URLs this also makes the
			// request a POST.
			conn.setDoOutput(true);

			out = new OutputStreamWriter(conn.getOutputStream(), codeType);
			out.write(param);
			out.flush();
			
			in = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, codeType));
			int ch;
			while((ch = br.read()) != -1)
				strResult.append((char)ch);
		} catch (Exception e) {
			TraderLog.d("Payment", "submitPost", e);
			return "EXCEPTION";
		}finally{
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return strResult.toString();
	}
}
