package org.allalia.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers
 *
 */
public class NetUtil {

	static Log4jProxy logger = Log4jProxy.getInstance(NetUtil.class);

	/**
	 * @return the name of this host, or "localhost" when it cannot be found
	 */
	public static String getMyHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.warn("host name not found", e);
			return "localhost";
		}
	}
}
