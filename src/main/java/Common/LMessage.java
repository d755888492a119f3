/*
 * Shows messages, errors, yes/no questions and text requests through JOptionPane, wrapping each
 * text with Html so line breaks and markup render. The Exception overloads append the exception's
 * text after a <br>. ExceptionError with showUser goes through the text-only ExceptionError, which
 * also prints to standard error. Confirm and Request with a Point build their own JOptionPane,
 * place its modal dialog through ShowAt, then read the pane's value once it has closed.
 */
package Common;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Messages to the user; their text may hold &lt;br&gt; and other HTML.
 */
public class LMessage
{
	/**
	 * Text already starting with <html> is left alone, so wrapping twice never nests tags;
	 * "a<br>b" becomes "<html>a<br>b</html>".
	 */
	static String Html(String text)
	{
		return text.startsWith("<html>") ? text : "<html>" + text + "</html>";
	}

	public static void Inform(String text)
	{
		Inform(null, text);
	}

	public static void Inform(Component c, String text)
	{
		JOptionPane.showMessageDialog(c, Html(text));
	}

	public static void Inform(String text, Exception e)
	{
		Inform(null, text + "<br>" + e);
	}

	public static void ExceptionError(Exception e)
	{
		ExceptionError("", e, true);
	}

	public static void ExceptionError(String text)
	{
		System.err.println(text);
		JOptionPane.showMessageDialog(null, Html(text), "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void ExceptionError(String text, Exception e)
	{
		ExceptionError(text, e, true);
	}

	/**
	 * Prints the stack trace; showUser also shows the error in a dialog.
	 */
	public static void ExceptionError(String text, Exception e, boolean showUser)
	{
		e.printStackTrace();
		if (showUser)
		{
			ExceptionError(text + "<br>" + e);
		}
		else
		{
			System.err.println(text);
		}
	}

	public static boolean Confirm(Component c, String text)
	{
		return JOptionPane.showConfirmDialog(c, Html(text), "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static boolean Confirm(Component c, String text, Point at)
	{
		JOptionPane pane = new JOptionPane(Html(text), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
		ShowAt(pane, c, "Confirm", at);
		// Closing the dialog without a button leaves the value null or a non-Integer, so comparing
		// from the Integer side yields false rather than throwing.
		return Integer.valueOf(JOptionPane.YES_OPTION).equals(pane.getValue());
	}

	/**
	 * Asks for a line of text at that screen point; null when cancelled.
	 */
	public static String Request(Component c, String prompt, String initial, Point at)
	{
		JOptionPane pane = new JOptionPane(Html(prompt), JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		pane.setWantsInput(true);
		pane.setInitialSelectionValue(initial);
		ShowAt(pane, c, "Request", at);
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()))
		{
			return null;
		}
		return (String) pane.getInputValue();
	}

	/**
	 * setVisible on the modal dialog blocks until a button or close ends it, so the caller reads
	 * the pane's value only after the user has answered.
	 */
	static void ShowAt(JOptionPane pane, Component c, String title, Point at)
	{
		JDialog dialog = pane.createDialog(c, title);
		dialog.setLocation(at);
		dialog.setVisible(true);
		dialog.dispose();
	}
}
