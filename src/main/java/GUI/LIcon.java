package GUI;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * An image file's icon scaled to w x h.
 */
public class LIcon extends ImageIcon
{
	public LIcon(String imageFile, int w, int h)
	{
		// Both sizes are given, so the image is stretched to exactly w x h, aspect ratio ignored.
		super(new ImageIcon(imageFile).getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
	}
}
