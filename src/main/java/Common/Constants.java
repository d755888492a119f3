/*
 * Mutable static state shared across packages: image folder, button font, OS type (macOSType when
 * os.name starts with "Mac", else 0), the one reused MeasureFromFile, the qwus_fl module type,
 * shutdown flag and status window.
 */
package Common;

import java.awt.Font;

import Drawings.MeasureFromFile;

/**
 * Values shared by the whole program.
 */
public class Constants
{
	public static String images = "images/";
	public static Font buttonFont = new Font("Arial", Font.PLAIN, 9);
	public static boolean drawingFlag = false;
	public static int macOSType = 1;
	public static int osType = System.getProperty("os.name").startsWith("Mac") ? macOSType : 0;
	public static MeasureFromFile measureFromFile = null;
	public static int qwus_fl = 1;
	public static boolean setMeasuringDevice = true;
	public static boolean shuttingDown = false;
	public static StatusWindow status;
}
