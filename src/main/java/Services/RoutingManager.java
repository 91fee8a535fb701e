/*
 * Hands each packet straight to NetworkManager for forwarding and passes any delivery failure on
 * to the caller.
 */
package Services;

import Framework.Network.NetworkManager;
import Framework.Network.VivaldiFrameworkProtocolErrorException;

public class RoutingManager
{
	public static void routeCall(NetworkPacket packet) throws VivaldiFrameworkProtocolErrorException
	{
		NetworkManager.forwardCallToDestination(packet);
	}
}
