/*
 * Opens the on-screen measure from a worksheet's menu and drives it by clicking the glass pane of
 * its undecorated frame, with the measure and scale picked in the Measuring Controls frame. The
 * tests check the lengths written into the work-up sheet and that Escape disposes both frames.
 */
package Drawings;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

import lwst.LTable;

public class MeasuringScreenTest extends Fixture
{
	JFrame controls;
	Component glass;
	JFrame screen;

	/**
	 * Opens the measure on screen from the sheet's menu: its controls and the screen over all.
	 */
	void Start(LTable lt) throws Exception
	{
		// Item 1 of the first menu; the frames are looked for only after doClick returns, so they
		// must be showing by then.
		Edt(() -> lt.lwindow.getJMenuBar().getMenu(0).getItem(1).doClick());
		for (Window w : Window.getWindows())
		{
			if ((w instanceof JFrame) && w.isShowing() && "Measuring Controls".equals(((JFrame) w).getTitle()))
			{
				controls = (JFrame) w;
			}
			if ((w instanceof JFrame) && w.isShowing() && ((JFrame) w).isUndecorated())
			{
				screen = (JFrame) w;
				glass = screen.getGlassPane();
			}
		}
	}

	@Test
	public void SequentialLengthsGoIntoSuccessiveRowsAtTheScaleSet() throws Exception
	{
		LTable wus = WorkUp();
		Start(wus);
		Edt(() -> Button(controls, "Sequential").doClick());
		// In Sequential each two clicks make one length: 200 pixels reads 4.0, and the 150 pixels
		// from (100,200) to (100,350) read 3.0.
		Click(glass, new Point(100, 100), 1, 0, MouseEvent.BUTTON1);
		Click(glass, new Point(300, 100), 1, 0, MouseEvent.BUTTON1);
		Click(glass, new Point(100, 200), 1, 0, MouseEvent.BUTTON1);
		Click(glass, new Point(100, 350), 1, 0, MouseEvent.BUTTON1);

		Answer("OK", "4");
		// Index 3 with clicks 100 pixels apart, answered 4, sets 100 / 4 = 25 pixels a unit, shown
		// as 1:25; the 200-pixel length after index 0 then reads 8.0.
		Edt(() -> Find(controls, JComboBox.class).setSelectedIndex(3));
		Click(glass, new Point(100, 100), 1, 0, MouseEvent.BUTTON1);
		Click(glass, new Point(200, 100), 1, 0, MouseEvent.BUTTON1);
		assertEquals("1:25", All(controls, JLabel.class).get(2).getText());
		Edt(() -> Find(controls, JComboBox.class).setSelectedIndex(0));
		Click(glass, new Point(100, 100), 1, 0, MouseEvent.BUTTON1);
		Click(glass, new Point(300, 100), 1, 0, MouseEvent.BUTTON1);
		Key(glass, KeyEvent.VK_ESCAPE, 0);

		assertEquals(List("4.0", "3.0", "8.0", ""), List(Cell(wus, 0, "DIM1"), Cell(wus, 1, "DIM1"), Cell(wus, 2, "DIM1"), Cell(wus, 3, "DIM1")));
		// 4 + 3 + 8 = 15.
		assertEquals("15", Cell(bill, 0, "QTY"));
		assertFalse(controls.isDisplayable());
		assertFalse(screen.isDisplayable());
	}

	@Test
	public void ARectangleLeftAtOnePointWritesNothingAndCloses() throws Exception
	{
		LTable wus = WorkUp();
		Start(wus);
		// Index 1 is picked and given one click only before Escape.
		Edt(() -> Find(controls, JComboBox.class).setSelectedIndex(1));
		Click(glass, new Point(100, 100), 1, 0, MouseEvent.BUTTON1);
		Key(glass, KeyEvent.VK_ESCAPE, 0);
		assertEquals("", Cell(wus, 0, "DIM1"));
		assertFalse(screen.isDisplayable());
	}
}
