package Drawings;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The extra width, depth and factor applied to each measurement while the panel is shown.
 */
public class ConstantsDrawingPanel extends JPanel
{
	public JTextField cWidth = new JTextField();
	public JTextField cDepth = new JTextField();
	public JTextField cFactor = new JTextField();

	public ConstantsDrawingPanel()
	{
		// Two rows of three: the labels on top, and each field sits under its label in the same
		// order.
		super(new GridLayout(2, 3));
		add(new JLabel("Width", SwingConstants.CENTER));
		add(new JLabel("Depth", SwingConstants.CENTER));
		add(new JLabel("Factor", SwingConstants.CENTER));
		add(cWidth);
		add(cDepth);
		add(cFactor);
	}
}
