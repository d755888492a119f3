/*
 * A JMenuItem with text and an optional icon; a null listener is simply not registered.
 */
package Menus;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class menuItem extends JMenuItem
{
	public menuItem(String text, Icon icon, ActionListener al)
	{
		super(text, icon);
		if (al != null)
		{
			addActionListener(al);
		}
	}
}
