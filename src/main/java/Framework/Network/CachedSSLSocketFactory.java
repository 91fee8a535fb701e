/*
 * Pools open SSL connections per receiver, keyed by "ip:port". createSocket hands out a pooled
 * connection or opens a new one, and the caller owns it alone until returnSocket puts it back.
 * removeSocketCache drops every pooled connection for that receiver and closes it.
 */
package Framework.Network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

//Keeps the SSL connections to each receiver for the next call; a kept connection is handed to one caller at a time.
public class CachedSSLSocketFactory
{
	private static HashMap<String, ArrayList<SocketData>> socketCache = new HashMap<String, ArrayList<SocketData>>();

	public static SocketData createSocket(String ip, int port) throws IOException
	{
		synchronized (socketCache){
			ArrayList<SocketData> sockets = socketCache.get(ip + ":" + port);
			if(sockets != null && !sockets.isEmpty()){
				// Takes the most recently returned connection; the emptied list stays in the map.
				return sockets.remove(sockets.size() - 1);
			}
		}
		// The connect runs outside the lock, so a slow connect to one receiver does not stall the
		// pool for others.
		return new SocketData(SSLSocketFactory.getDefault().createSocket(ip, port));
	}

	public static void returnSocket(SocketData socketData, String ip, int port)
	{
		synchronized (socketCache){
			socketCache.computeIfAbsent(ip + ":" + port, key -> new ArrayList<SocketData>()).add(socketData);
		}
	}

	public static void removeSocketCache(String ip, int port)
	{
		ArrayList<SocketData> sockets;
		synchronized (socketCache){
			sockets = socketCache.remove(ip + ":" + port);
		}
		if(sockets != null){
			for(SocketData socketData : sockets){
				socketData.close();
			}
		}
	}
}
