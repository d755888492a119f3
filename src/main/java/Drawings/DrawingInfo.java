package Drawings;

import java.io.File;
import java.io.Serializable;

/**
 * The drawing behind a set of measurements: the first element of every saved .VJM vector.
 */
public class DrawingInfo implements Serializable
{
	/**
	 * Changing this makes .VJM files saved earlier fail to read.
	 */
	public static final long serialVersionUID = 1;

	public String sourcefile;
	public double hscale;
	public double vscale;
	public String screenID;
	public boolean setScale;

	public String SourceFilename()
	{
		return new File(sourcefile).getName();
	}
}
