/*
 * Runs as a thread that reads the local host address every five seconds and prints the old and new
 * values when they differ, until it is interrupted during its sleep.
 */
package Framework.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

//Polls this host's IP address and tells when it changes; ends when interrupted.
public class IPAddressChecker implements Runnable
{
	private static final int CHECK_INTERVAL = 5000;

	public void run()
	{
		String ipAddress = getIPAddress();
		while(true){
			try{
				Thread.sleep(CHECK_INTERVAL);
			}catch(InterruptedException e){
				return;
			}
			String newAddress = getIPAddress();
			if(!newAddress.equals(ipAddress)){
				System.out.println("IPAddressChecker: IP address changed from " + ipAddress + " to " + newAddress);
				ipAddress = newAddress;
			}
		}
	}

	private static String getIPAddress()
	{
		try{
			return InetAddress.getLocalHost().getHostAddress();
		}catch(UnknownHostException e){
			// A failed lookup yields "unknown", which is compared like any address, so a change to
			// or from it is reported.
			return "unknown";
		}
	}
}
