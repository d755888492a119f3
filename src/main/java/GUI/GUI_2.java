package GUI;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class GUI_2
{
	/**
	 * A label showing the image scaled to w x h, placed at those bounds in the container.
	 */
	public static JLabel AddLabel(Container c, int x, int y, int w, int h, String imageFile)
	{
		JLabel label = new JLabel(new LIcon(imageFile, w, h));
		// setBounds only takes effect in a container with no layout manager.
		label.setBounds(x, y, w, h);
		c.add(label);
		return label;
	}

	public static Icon ColourIcon(int w, int h, Color colour)
	{
		// w and h must be positive, or BufferedImage throws.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		// Releases the Graphics now that the fill is done.
		g.dispose();
		return new ImageIcon(bi);
	}
}
