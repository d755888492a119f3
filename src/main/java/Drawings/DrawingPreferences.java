/*
 * Holds the drawing settings read by the measuring code: tag behaviour, line opacity and stroke,
 * the magnifying glass switch, visibility, size and power, and a colour legend. Edit builds a
 * fresh modal dialog from the current values on each call. Only OK copies the checkbox and spinner
 * values back; it then asks measureFromFile to update its magnifying glass and repaints the static
 * drawing. Cancel or closing the window leaves every field unchanged.
 */
package Drawings;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * How measurements are drawn and how the magnifying glass behaves.
 */
public class DrawingPreferences
{
	public boolean requestTags = false;
	public boolean showTags = true;
	public double lineOpacity = 0.5;
	public BasicStroke bs = new BasicStroke(2);
	public boolean mgOn = false;
	public boolean mgAlwaysVisible = false;
	public int mgSize = 150;
	public double mgPower = 2.0;
	public ColourLegend cl = new ColourLegend();
	String title;
	MeasureFromFile measureFromFile;

	/**
	 * The drawing colours offered by name; an entry with no description is not offered.
	 */
	public static class ColourLegend
	{
		/**
		 * Parallel arrays of 16 entries, where description[i] names colour[i].
		 */
		public String description[] = new String[16];
		public Color colour[] = new Color[16];

		public ColourLegend()
		{
			// Every slot starts blank and red; the first four then get names, and Walls keeps red.
			Arrays.fill(description, "");
			Arrays.fill(colour, Color.red);
			description[0] = "Walls";
			description[1] = "Floors";
			colour[1] = Color.blue;
			description[2] = "Roofs";
			colour[2] = Color.green;
			description[3] = "Openings";
			colour[3] = Color.orange;
		}
	}

	public DrawingPreferences(String title, MeasureFromFile mff)
	{
		this.title = title;
		measureFromFile = mff;
	}

	public void Edit(Component c)
	{
		JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(c), title, true);
		JPanel fields = new JPanel(new GridLayout(0, 2));
		JCheckBox jRequestTags = new JCheckBox("Request Tags", requestTags);
		JCheckBox jShowTags = new JCheckBox("Show Tags", showTags);
		JCheckBox jMgOn = new JCheckBox("Magnifying Glass", mgOn);
		JCheckBox jMgAlwaysVisible = new JCheckBox("Always Visible", mgAlwaysVisible);
		// SpinnerNumberModel throws IllegalArgumentException when its start value lies outside its
		// limits, so the fields must stay within these ranges: opacity 0.1 to 1.0, width 1 to 10,
		// glass size 50 to 400, power 1 to 8.
		JSpinner jLineOpacity = new JSpinner(new SpinnerNumberModel(lineOpacity, 0.1, 1.0, 0.1));
		// The float stroke width is widened to double so that this model yields Double values like
		// the other decimal spinners.
		JSpinner jLineWidth = new JSpinner(new SpinnerNumberModel((double) bs.getLineWidth(), 1.0, 10.0, 1.0));
		JSpinner jMgSize = new JSpinner(new SpinnerNumberModel(mgSize, 50, 400, 10));
		JSpinner jMgPower = new JSpinner(new SpinnerNumberModel(mgPower, 1.0, 8.0, 0.5));
		fields.add(jRequestTags);
		fields.add(jShowTags);
		fields.add(jMgOn);
		fields.add(jMgAlwaysVisible);
		fields.add(new JLabel("Line Opacity"));
		fields.add(jLineOpacity);
		fields.add(new JLabel("Line Width"));
		fields.add(jLineWidth);
		fields.add(new JLabel("Glass Size"));
		fields.add(jMgSize);
		fields.add(new JLabel("Glass Power"));
		fields.add(jMgPower);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				requestTags = jRequestTags.isSelected();
				showTags = jShowTags.isSelected();
				mgOn = jMgOn.isSelected();
				mgAlwaysVisible = jMgAlwaysVisible.isSelected();
				// Each cast matches the number type given to its model: Double for opacity, width
				// and power, Integer for the glass size.
				lineOpacity = (Double) jLineOpacity.getValue();
				bs = new BasicStroke(((Double) jLineWidth.getValue()).floatValue());
				mgSize = (Integer) jMgSize.getValue();
				mgPower = (Double) jMgPower.getValue();
				// The updates below still run inside this handler after dispose, so the new values
				// are in place before Edit's blocking call returns.
				dialog.dispose();
				measureFromFile.UpdateMagnifyingGlass();
				// drawing is a static field of MeasureFromFile, so the repaint needs no instance.
				MeasureFromFile.drawing.repaint();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		dialog.add(fields, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(c);
		// Blocks here until OK, Cancel or closing the window ends the modal dialog.
		dialog.setVisible(true);
	}
}
