package GUI;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A w x h panel in the given colours; its caller paints its content.
 */
public class RoundedJPanel extends JPanel
{
	public RoundedJPanel(int w, int h, Color border, Color background, Color foreground)
	{
		setPreferredSize(new Dimension(w, h));
		// A plain one-pixel line in the border colour.
		setBorder(BorderFactory.createLineBorder(border));
		setBackground(background);
		setForeground(foreground);
	}
}
