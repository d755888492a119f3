/*
 * An opaque label, so the given background is actually painted, with set alignment and preferred
 * size.
 */
package GUI;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;

public class LLabel extends JLabel
{
	public LLabel(String text, int w, int h, int alignment, Color background)
	{
		super(text, alignment);
		setOpaque(true);
		setBackground(background);
		setPreferredSize(new Dimension(w, h));
	}
}
