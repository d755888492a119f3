/*
 * Static helpers that count screens, return one screen's default configuration by an index below
 * NumberOfMonitors, request garbage collection and log a class name on disposal.
 */
package Common;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;

public class Utilities
{
	public static int NumberOfMonitors()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
	}

	public static GraphicsConfiguration GetGraphicsConfiguration(int monitor)
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[monitor].getDefaultConfiguration();
	}

	public static void CollectGarbage()
	{
		System.gc();
	}

	public static void DisposeClass(Class c)
	{
		System.out.println("Disposing " + c.getName());
	}
}
