package GUI;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * A label showing an image file scaled to w x h.
 */
public class LImage extends JLabel
{
	public LImage(int w, int h, String imageFile)
	{
		super(new LIcon(imageFile, w, h));
		// The preferred size matches the icon, so layouts keep the whole image.
		setPreferredSize(new Dimension(w, h));
	}
}
