/*
 * A JComboBox over the items, with a preset selection, size and listener; the listener is added
 * last, so the initial selection does not fire it.
 */
package GUI;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;

public class LComboBox extends JComboBox
{
	public LComboBox(int w, int h, Vector items, int selected, ActionListener al)
	{
		super(items);
		setSelectedIndex(selected);
		setPreferredSize(new Dimension(w, h));
		addActionListener(al);
	}
}
