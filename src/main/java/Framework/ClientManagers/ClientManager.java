package Framework.ClientManagers;

import java.util.HashSet;

//Keeps the WWNs of the receivers that were unregistered; calls to them are no longer forwarded.
public class ClientManager
{
	private static HashSet<String> staleClients = new HashSet<String>();

	public static void handleUnRegisterClient(String wwn)
	{
		synchronized (staleClients){
			staleClients.add(wwn);
		}
		System.out.println("ClientManager: client " + wwn + " unregistered");
	}

	public static boolean isStaleClient(String wwn)
	{
		synchronized (staleClients){
			return staleClients.contains(wwn);
		}
	}
}
