package Framework.PluginManagers;

public class PluginManager
{
	//No plugin is loaded by the framework, so there is none to stop.
	public static void StopPlugins()
	{
		System.out.println("PluginManager: stopping plugins");
	}
}
