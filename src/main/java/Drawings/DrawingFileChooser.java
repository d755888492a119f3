/*
 * Wraps a JFileChooser in its own JDialog so that each Show can choose the modality. The chooser's
 * listener records the path on approve and disposes the dialog on approve or cancel, so
 * selectedFile stays "" when nothing was chosen.
 */
package Drawings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Chooses a saved measurement set (.VJM), a PDF or an image, starting in the user's
 * Measurements folder.
 */
public class DrawingFileChooser
{
	public String selectedFile = "";
	JDialog dialog;
	JFileChooser chooser;

	public DrawingFileChooser(Component owner, String title, String projectFolder, String user)
	{
		chooser = new JFileChooser(projectFolder + "Measurements/" + user);
		chooser.setFileFilter(new FileNameExtensionFilter("Measurements, PDFs and images", "VJM", "pdf", "png", "jpg", "jpeg", "gif"));
		chooser.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (JFileChooser.APPROVE_SELECTION.equals(ae.getActionCommand()))
				{
					selectedFile = chooser.getSelectedFile().getPath();
				}
				// Disposing here closes the dialog for both approve and cancel, which is what lets
				// a modal Show return.
				dialog.dispose();
			}
		});
		dialog = new JDialog(JOptionPane.getFrameForComponent(owner), title, true);
		dialog.add(chooser);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
	}

	public void Show(boolean modal)
	{
		// With modal false, setVisible returns at once, and the listener fills in selectedFile
		// later.
		dialog.setModal(modal);
		dialog.setVisible(true);
	}
}
