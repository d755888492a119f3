/*
 * Thin static wrappers over java.io.File, NIO copying and JFileChooser for taking a name from a
 * path, checking existence, creating folders, copying files and picking a file to open.
 */
package FileUtilities;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;

public class FileUtilities_2
{
	/**
	 * The last element of the path, extension kept.
	 */
	public static String GetPathFilename(String path)
	{
		return new File(path).getName();
	}

	public static boolean FileExists(String path)
	{
		return new File(path).exists();
	}

	public static boolean CreateFolder(String path)
	{
		// mkdirs also creates missing parent folders, and it returns false when the folder already
		// exists.
		return new File(path).mkdirs();
	}

	public static boolean CopyFile(String from, String to)
	{
		try
		{
			// An existing target is overwritten; any failure prints its stack trace and returns
			// false.
			Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A file chooser with fileName preselected; the chosen path, or "" when cancelled.
	 */
	public static String ChooseOpenFile(Component c, String title, String fileName)
	{
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		fc.setSelectedFile(new File(fileName));
		// Cancel, closing the dialog and an error all count as no choice.
		if (fc.showOpenDialog(c) != JFileChooser.APPROVE_OPTION)
		{
			return "";
		}
		return fc.getSelectedFile().getPath();
	}
}
