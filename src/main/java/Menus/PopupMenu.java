package Menus;

import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

/**
 * One item a label, each running the action beside it.
 */
public class PopupMenu extends JPopupMenu
{
	public PopupMenu(String[] labels, ActionListener[] actions)
	{
		for (int ct = 0; ct < labels.length; ct++)
		{
			// actions must be at least as long as labels; items have no icon.
			add(new menuItem(labels[ct], null, actions[ct]));
		}
	}
}
