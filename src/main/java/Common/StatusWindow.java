/*
 * Holds a title and four message lines in a bordered undecorated window. Show displays the full
 * 300x120 window centred on screen; ShowMinimum shows a 200x30 strip with only the title, centred
 * over a component. Message sets one line's text, but after ShowMinimum the lines stay hidden
 * until the next Show. Hide keeps the window for reuse.
 */
package Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A small undecorated window telling the user what the program is busy with.
 */
public class StatusWindow extends JWindow
{
	JLabel title = new JLabel("", SwingConstants.CENTER);
	JLabel lines[] = new JLabel[4];
	JPanel messages = new JPanel(new GridLayout(lines.length, 1));

	public StatusWindow()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createLineBorder(Color.black, 2));
		panel.add(title, BorderLayout.NORTH);
		for (int ct = 0; ct < lines.length; ct++)
		{
			lines[ct] = new JLabel(" ", SwingConstants.CENTER);
			messages.add(lines[ct]);
		}
		panel.add(messages, BorderLayout.CENTER);
		add(panel);
	}

	/**
	 * Shows the window in the middle of the screen; clear empties the message lines first.
	 */
	public void Show(String text, boolean clear)
	{
		title.setText(text);
		// clear is part of the loop test, so with clear false the earlier messages stay.
		for (int ct = 0; clear && ct < lines.length; ct++)
		{
			lines[ct].setText(" ");
		}
		messages.setVisible(true);
		setSize(300, 120);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void ShowMinimum(Component over, String text)
	{
		title.setText(text);
		messages.setVisible(false);
		setSize(200, 30);
		setLocationRelativeTo(over);
		setVisible(true);
	}

	public void Message(int line, String text)
	{
		// line must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		lines[line].setText(text);
	}

	public void Hide()
	{
		setVisible(false);
	}
}
