/*
 * Drives the measuring window against the Plan drawing and checks what each measure writes into
 * the work-up sheet, the bill's QTY and the saved set. Most tests open a set saved at SCALE 10
 * from the work-up sheet, pick a measure type, click page points through At and read cells back as
 * strings, with the dialogs answered beforehand through Answer. The rotation and zoom tests find
 * points on the painted image themselves, either with TranslatePoint at a given angle or from the
 * image's offset and drawingScale.
 */
package Drawings;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.AWTEventListenerProxy;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

import Common.Constants;
import lwst.LTable;
import lwst.TableData;

public class MeasureFromFileTest extends Fixture
{
	/**
	 * The work-up sheet of the bill's row 0, set by OpenFromWorkUp or by a test that opens the
	 * sheet itself.
	 */
	LTable wus;

	MeasureFromFile OpenFromWorkUp() throws Exception
	{
		wus = WorkUp();
		// Opening from wus makes it the sheet the measures are written to, from row 0 on.
		return Open(wus, SavedSet("plan"));
	}

	void Mode(MeasureFromFile mff, int mode) throws Exception
	{
		// mode is an index into the measureType list, such as mff.lengthMode; setting it on the
		// event thread fires the list's listeners as a user's pick does.
		Edt(() -> mff.measureType.setSelectedIndex(mode));
	}

	/**
	 * Picks the measure and clicks the page points given as x, y pairs.
	 */
	void Measure(MeasureFromFile mff, int mode, int... xy) throws Exception
	{
		Mode(mff, mode);
		for (int ct = 0; ct < xy.length; ct += 2)
		{
			Click(xy[ct], xy[ct + 1]);
		}
	}

	@Test
	public void AnImageOpensAsAPdfDrawing() throws Exception
	{
		File png = Plan();
		// The first dialog, a file chooser, gets the PNG; the second gets the set name, which
		// names both the PDF and the VJM checked below.
		Answer(png.getPath(), "plan");
		Key(bill.table, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		MeasureFromFile mff = Shown();
		assertTrue(new File(project, "Drawings/plan.PDF").exists());
		assertNotNull(mff);
		assertTrue(mff.dtp.isShowing());
		assertTrue(MeasureFromFile.drawing.isPDF);
		assertEquals(project + "/Measurements/alice/plan.VJM", bill.td.btd.mffName);
	}

	@Test
	public void ANameAlreadyTakenIsAskedForAgain() throws Exception
	{
		SavedSet("plan");
		// A set named plan exists already, so the fourth dialog, the one whose text says already
		// exists, is given plan2, and that is the name kept.
		Answer(Plan().getPath(), "plan", "plan", "plan2");
		Key(bill.table, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		Shown();
		assertTrue(Dialogs(4).get(3).contains("already exists"));
		assertEquals(project + "/Measurements/alice/plan2.VJM", bill.td.btd.mffName);
	}

	@Test
	public void ADrawingKeptAsAnImageTurnsUnderItsMarks() throws Exception
	{
		File png = new File(project, "Drawings/plan.png");
		// The PNG placed in Drawings itself becomes the set's drawing, so it opens as an image and
		// not as a PDF.
		Files.copy(Plan().toPath(), png.toPath());
		wus = WorkUp();
		MeasureFromFile mff = Open(wus, SavedSet("plan", GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().toString(), png.getPath()));
		assertFalse(MeasureFromFile.drawing.isPDF);
		// Ctrl+Right turns the page 90 degrees; Where then maps page points through that turn.
		Key(MeasureFromFile.drawing, KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK);
		// Colour drops the blue byte: the black square reads 0 and the white page beside it reads
		// 0xFFFF00.
		assertEquals(0, Colour(Where(90, 1050, 1050)));
		assertEquals(0xFFFF00, Colour(Where(90, 1150, 1050)));
		Click(Where(90, 1050, 1050), 1, 0, MouseEvent.BUTTON1);
		// Measures are kept in page points, so the click on the turned square comes back as about
		// (1050,1050).
		assertEquals(1050, ((MeasurementObject) mff.measurements.get(1)).a.x, 2);
		assertEquals(1050, ((MeasurementObject) mff.measurements.get(1)).a.y, 2);
		// a rectangle marked from its lower-right corner is filled between its corners
		Mode(mff, mff.rectangleMode);
		Click(Where(90, 1300, 1400), 1, 0, MouseEvent.BUTTON1);
		Click(Where(90, 900, 1200), 1, 0, MouseEvent.BUTTON1);
		// Any tint over the filled rectangle takes red or green below the white 0xFFFF00;
		// (1100,1300) is midway between the corners (1300,1400) and (900,1200).
		assertTrue(Colour(Where(90, 1100, 1300)) < 0xFFE000);
		Key(MeasureFromFile.drawing, KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK);
		Key(MeasureFromFile.drawing, KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK);
		// Two Ctrl+Left from 90 leave the page at -90, where the square still shows black.
		assertEquals(0, Colour(Where(-90, 1020, 1080)));
	}

	/**
	 * Where an image drawing turned by that angle shows a page point, as it is painted now; and
	 * the colour painted there.
	 */
	BufferedImage shown;

	/**
	 * Paints the drawing into shown at its component size, then maps the page point with the angle
	 * given rather than the drawing's own; Colour reads from shown, so Where must come first.
	 */
	Point Where(int angle, int x, int y) throws Exception
	{
		Drawing d = MeasureFromFile.drawing;
		shown = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
		Edt(() -> d.paint(shown.createGraphics()));
		return new MeasurementObject(0, null, null, null, null).TranslatePoint(new Point(x, y), d, angle);
	}

	int Colour(Point at)
	{
		// Keeps red and green only: white 0xFFFFFF reads 0xFFFF00.
		return shown.getRGB(at.x, at.y) & 0xFFFF00;
	}

	@Test
	public void TheScaleIsSetHorizontallyThenVertically() throws Exception
	{
		MeasureFromFile mff = Open(bill, SavedSet("plan"));
		// Each scaler click brings a message answered OK and then an entry answered with the units
		// between the two clicks that follow: 20 for the 400-pixel top side, 5 for the 200-pixel
		// left side.
		Answer("OK", "20", "OK", "5");
		Click(mff.hscaler, new Point(5, 5), 1, 0, MouseEvent.BUTTON1);
		Click(200, 200);
		Click(600, 200);
		// 400 pixels over 20 units is 20 pixels a unit, and the vertical scale takes the same
		// value until it is set on its own.
		assertEquals(20.0, mff.drawingInfo.hscale, 0.001);
		assertEquals(20.0, mff.drawingInfo.vscale, 0.001);
		assertEquals("Hor. 1:20.0", mff.hscaler.getText());
		Click(mff.vscaler, new Point(5, 5), 1, 0, MouseEvent.BUTTON1);
		Click(200, 200);
		Click(200, 400);
		assertEquals(20.0, mff.drawingInfo.hscale, 0.001);
		// 200 pixels over 5 units is 40, while the horizontal scale stays 20.
		assertEquals(40.0, mff.drawingInfo.vscale, 0.001);
		assertEquals("Ver. 1:40", mff.vscaler.getText());
	}

	@Test
	public void ADrawingSavedOnAnotherScreenMustBeScaledFirst() throws Exception
	{
		MeasureFromFile mff = Open(bill, SavedSet("plan", "another screen"));
		Mode(mff, mff.lengthMode);
		Answer("OK");
		Click(200, 200);
		assertTrue(Dialogs(1).get(0).contains("MUST set the drawing scale"));
		// The click is refused, so no point is counted.
		assertEquals(0, mff.pointCount);
	}

	@Test
	public void EachMeasureIsWrittenIntoTheWorkUpSheet() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		// Row 0: a number reads 1.
		Measure(mff, mff.numberMode, 250, 250);
		Measure(mff, mff.lengthMode, 200, 200);
		// The shift-click at (600,200) and the plain click at (600,400) give rows 1 and 2, the top
		// side of 40 and the right side of 20.
		Click(At(600, 200), 1, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
		Click(600, 400);
		Measure(mff, mff.rectangleMode, 200, 200, 600, 400);
		// Rows 3 and 4: the rectangle and the four-corner area are both 40 by 20, so 800; the
		// double-click on the last corner ends the area.
		Measure(mff, mff.areaMode, 200, 200, 600, 200, 600, 400, 200, 400);
		Click(At(200, 400), 2, 0, MouseEvent.BUTTON1);
		// With cbMP clicked, row 5 holds the rectangle's sides, 40.00+20.00 with factor 2, so 120,
		// and row 6 the triangle's three sides, 40 + 20 + the 44.72 diagonal = 104.72; cbMP is
		// clicked again before the last length.
		Edt(() -> mff.cbMP.doClick());
		Measure(mff, mff.rectangleMode, 200, 200, 600, 400);
		Measure(mff, mff.areaMode, 200, 200, 600, 200, 600, 400);
		Click(At(600, 400), 2, 0, MouseEvent.BUTTON1);
		Edt(() -> mff.cbMP.doClick());
		// Through extras, a comment and dimensions 2 and 3 make row 7 40 × 2 × 3 = 240, and the
		// comment box is empty once the row is written.
		Click(mff.extras, new Point(5, 5), 1, 0, MouseEvent.BUTTON1);
		Edt(() ->
		{
			mff.comments.setText("north wall");
			mff.jtDimWidth.setText("2");
			mff.jtDimDepth.setText("3");
		});
		Measure(mff, mff.lengthMode, 200, 200, 600, 200);

		String columns[] = {"DIM1", "DIM2", "DIM3", "FACTOR", "VALUE", "COMMENTS"};
		assertEquals(List("1", "", "", "", "1", ""), Row(wus, 0, columns));
		assertEquals(List("40", "", "", "", "40", ""), Row(wus, 1, columns));
		assertEquals(List("20", "", "", "", "20", ""), Row(wus, 2, columns));
		assertEquals(List("40.00", "20.00", "", "", "800", ""), Row(wus, 3, columns));
		assertEquals(List("800", "", "", "", "800", ""), Row(wus, 4, columns));
		assertEquals(List("40.00+20.00", "", "", "2", "120", ""), Row(wus, 5, columns));
		assertEquals(List("104.72", "", "", "", "104.72", ""), Row(wus, 6, columns));
		assertEquals(List("40", "2", "3", "", "240", "north wall"), Row(wus, 7, columns));
		assertEquals("", mff.comments.getText());
		assertTrue(Cell(wus, 7, "DwgID").startsWith("::"));
		// measurements holds one entry before the first measure, so eight measures give a size of
		// nine.
		assertEquals(8, mff.measurements.size() - 1);
		// 1 + 40 + 20 + 800 + 800 + 120 + 104.72 + 240 = 2125.72, the bill's QTY.
		assertEquals("2125.72", Cell(bill, 0, "QTY"));
	}

	@Test
	public void AMeasureOnABillGoesIntoTheRowsWorkUpSheet() throws Exception
	{
		// The description in row 0, column 0 is what the work-up sheet's title shows.
		Edt(() -> bill.SetCell("Brickwork", 0, 0));
		MeasureFromFile mff = Open(bill, SavedSet("plan"));
		Measure(mff, mff.rectangleMode, 200, 200, 600, 400);
		Measure(mff, mff.numberMode, 250, 250);
		// Measuring from the bill made the row's work-up sheet, reached through the QTY cell as in
		// WorkUp.
		wus = ((TableData) bill.td.Cell(0, bill.td.cp.QtyColumn)).ParentTable();
		assertEquals("Work-up: Brickwork", wus.lwindow.getTitle().replace(" (altered)", ""));
		assertEquals(List("40.00", "20.00", "800"), Row(wus, 0, "DIM1", "DIM2", "VALUE"));
		assertEquals(List("1", "", "1"), Row(wus, 1, "DIM1", "DIM2", "VALUE"));
		// 800 + 1 = 801, both in the cell and in the column total.
		assertEquals("801", Cell(bill, 0, "QTY"));
		assertEquals(801, bill.td.btd.columnTotals[bill.td.cp.QtyColumn], 0.001);
		assertEquals(wus.td.FindViewColumn("COMMENTS") - 1, wus.td.FindViewColumn("DwgID"));
	}

	@Test
	public void AnAreaIsAskedForItsTagWhenTagsAreRequested() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		// Set directly on the preferences, so the area below ends with a tag dialog, answered
		// Hall.
		mff.drawingPreferences.requestTags = true;
		Answer("Hall");
		Measure(mff, mff.areaMode, 200, 200, 600, 200, 600, 400);
		Click(At(600, 400), 2, 0, MouseEvent.BUTTON1);
		assertEquals("Hall", ((MeasurementObject) mff.measurements.get(1)).tag);
		// The triangle is 400 by 200 over 2, 40000 square pixels, 400 square units at SCALE.
		assertEquals(400, Double.parseDouble(Cell(wus, 0, "DIM1")), 10);
	}

	@Test
	public void LinesAndTextAreMarkedOnTheDrawingOnly() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		Measure(mff, mff.lineMode, 200, 200, 600, 200);
		Mode(mff, mff.commentMode);
		Answer("Door");
		Click(300, 300);
		MeasurementObject line = (MeasurementObject) mff.measurements.get(1);
		MeasurementObject text = (MeasurementObject) mff.measurements.get(2);
		assertEquals(MeasurementObject.lineType, line.type);
		assertEquals(new Point(600, 200), line.b);
		assertEquals(MeasurementObject.commentType, text.type);
		assertEquals("Door", text.tag);
		assertEquals(new Point(300, 300), text.a);
		// Line and text keep their page points exactly, and neither writes a row.
		assertEquals("", Cell(wus, 0, "DIM1"));
	}

	@Test
	public void AltClickMeasuresTheBoundedArea() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		// (400,300) lies inside the rectangle, whose inner edge bounds 400 by 200 pixels.
		Click(At(400, 300), 1, InputEvent.ALT_DOWN_MASK, MouseEvent.BUTTON1);
		assertEquals(40.0, Double.parseDouble(Cell(wus, 0, "DIM1")), 0.3);
		assertEquals(20.0, Double.parseDouble(Cell(wus, 0, "DIM2")), 0.3);
		assertEquals(MeasurementObject.rectangleType, ((MeasurementObject) mff.measurements.get(1)).type);
		// after the page is turned upside down, the trace is of the view as it is now
		Key(MeasureFromFile.drawing, KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK);
		Key(MeasureFromFile.drawing, KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK);
		// Shown lets the work queued by the two turns finish before the next trace.
		Shown();
		Click(At(400, 300), 1, InputEvent.ALT_DOWN_MASK, MouseEvent.BUTTON1);
		assertEquals(40.0, Double.parseDouble(Cell(wus, 1, "DIM1")), 0.3);
		assertEquals(20.0, Double.parseDouble(Cell(wus, 1, "DIM2")), 0.3);
	}

	@Test
	public void TheTraceTellsAPolygonFromARectangleAndGivesUpOnAnEndlessEdge() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		// (1000,300) is inside the notched polygon, so the trace yields an area and not a
		// rectangle.
		Click(At(1000, 300), 1, InputEvent.ALT_DOWN_MASK, MouseEvent.BUTTON1);
		assertEquals(MeasurementObject.areaType, ((MeasurementObject) mff.measurements.get(1)).type);
		// the inside of the 8 wide outline of a 2700 square unit polygon
		assertEquals(2600, Double.parseDouble(Cell(wus, 0, "DIM1")), 130);

		// an edge that the trace follows round without coming back to where it began
		String frame[] = {"..####", "..#.#.", "#.##.#", "###...", "#.####", ".##..."};
		BufferedImage bi = new BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 6; y++)
		{
			for (int x = 0; x < 6; x++)
			{
				bi.setRGB(x, y, (frame[y].charAt(x) == '#') ? 0xFFFFFF : 0);
			}
		}
		// bimage becomes a 6 by 6 image, white where the frame has #; the click at (3,0) is passed
		// as is, not through At.
		MeasureFromFile.drawing.bimage = bi;
		Answer("OK");
		Click(new Point(3, 0), 1, InputEvent.ALT_DOWN_MASK, MouseEvent.BUTTON1);
		assertTrue(Dialogs(1).get(0).contains("unbounded"));
		// Nothing is added: the list holds only the entry before the first measure and the
		// polygon.
		assertEquals(2, mff.measurements.size());
		assertEquals("", Cell(wus, 1, "DIM1"));
	}

	@Test
	public void UndoRedoAndRemoveKeepTheWorksheetInStep() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		Measure(mff, mff.lengthMode, 200, 200, 600, 200);
		MeasurementObject mo = (MeasurementObject) mff.measurements.get(1);
		// Yes confirms the worksheet deletion on the first undo; OK dismisses the message of the
		// second undo.
		Answer("Yes", "OK");
		Key(MeasureFromFile.drawing, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
		assertTrue(Dialogs(1).get(0).contains("DELETE WORKSHEET ENTRY?"));
		assertEquals("", Cell(wus, 0, "DIM1"));
		assertEquals(1, mff.measurements.size());
		// the measure undone is not brought back by a second undo
		Key(MeasureFromFile.drawing, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
		assertTrue(Dialogs(2).get(1).contains("Nothing to Undo"));
		assertEquals(1, mff.measurements.size());
		// Ctrl+Shift+Z brings back the very object undone, with its row and the QTY of 40.
		Key(MeasureFromFile.drawing, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		assertEquals(List("40.0", "40"), Row(wus, 0, "DIM1", "VALUE"));
		assertSame(mo, mff.measurements.get(1));
		assertEquals("40", Cell(bill, 0, "QTY"));

		Answer("Yes");
		// A right-click on the line's middle opens its popup, read as the first element of the
		// menu selection path.
		Click(At(400, 200), 1, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		JPopupMenu pum = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		Edt(() -> Button(pum, "Remove this").doClick());
		// Waits for the third dialog, the removal's Yes, then flushes the event thread so the
		// posted reply has run before the asserts.
		Dialogs(3);
		Edt(() -> {});
		assertEquals(1, mff.measurements.size());
		assertEquals("", Cell(wus, 0, "DIM1"));
		assertEquals("0", Cell(bill, 0, "QTY"));

		// a Z with no Ctrl is typed into the comment
		Answer("OK");
		Edt(() -> MeasureFromFile.drawing.dispatchEvent(new KeyEvent(MeasureFromFile.drawing, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Z, 'z')));
		assertEquals("z", mff.comments.getText());
		assertEquals(1, mff.measurements.size());

		// a perimeter rectangle marked from its lower-right corner is picked too
		Edt(() -> mff.cbMP.doClick());
		Measure(mff, mff.rectangleMode, 600, 400, 200, 200);
		// The old popup is cleared first, so a path of length one can only come from the new
		// right-click.
		Edt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		Click(At(400, 300), 1, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
		assertEquals(1, MenuSelectionManager.defaultManager().getSelectedPath().length);
	}

	@Test
	public void AfterRotatingAndZoomingAClickLandsOnTheSamePagePoint() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		// The square is clicked after one quarter turn as measure 1, and again after one zoom step
		// as measure 2.
		Key(MeasureFromFile.drawing, KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK);
		ClickTheSquare(mff, 1);
		Key(MeasureFromFile.drawing, KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK);
		ClickTheSquare(mff, 2);
		assertEquals(90, mff.angleOfRotation);
		assertEquals(1.9, mff.reduction, 0.001);
		// Ctrl+Up zooms in no further than a reduction of 0.1; Ctrl+= turns the page upright
		// again, under the marks, before it is painted that large
		double least[] = new double[1];
		// All 25 presses and the Ctrl+= go in one event-thread task, so the reduction is read
		// between them before any queued repaint runs.
		Edt(() ->
		{
			for (int ct = 0; ct < 25; ct++)
			{
				MeasureFromFile.drawing.dispatchEvent(new KeyEvent(MeasureFromFile.drawing, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
			}
			least[0] = mff.reduction;
			MeasureFromFile.drawing.dispatchEvent(new KeyEvent(MeasureFromFile.drawing, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_EQUALS, KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals(0.1, least[0], 0.001);
		Shown();
		Drawing d = MeasureFromFile.drawing;
		Point mark = At(1050, 1050);
		// The mark for page point (1050,1050) lies on black once the image's offset in the drawing
		// is taken off.
		assertEquals(0, d.image.getRGB(mark.x - d.offsetx, mark.y - d.offsety) & 0xFFFFFF);
	}

	/**
	 * Clicks the middle of the black square, page point (1050,1050), where the page turned a
	 * quarter clockwise shows it: at (page height - y, x).
	 */
	void ClickTheSquare(MeasureFromFile mff, int measure) throws Exception
	{
		Shown();
		Drawing d = MeasureFromFile.drawing;
		// After a quarter turn the image's width spans the page's height, so dividing by
		// drawingScale gives that height in page pixels.
		int pageHeight = Math.round(d.image.getWidth() / d.drawingScale);
		Point inImage = new Point(Math.round((pageHeight - 1050) * d.drawingScale), Math.round(1050 * d.drawingScale));
		// The spot is checked black before the click, so a wrong mapping fails here rather than in
		// the measure.
		assertEquals(0, d.image.getRGB(inImage.x, inImage.y) & 0xFFFFFF);
		// The image sits at offsetx, offsety inside the drawing, so the click adds them.
		Click(new Point(d.offsetx + inImage.x, d.offsety + inImage.y), 1, 0, MouseEvent.BUTTON1);
		MeasurementObject mo = (MeasurementObject) mff.measurements.get(measure);
		assertEquals(1050, mo.a.x, 2);
		assertEquals(1050, mo.a.y, 2);
	}

	@Test
	public void PreferencesReachTheMagnifyingGlass() throws Exception
	{
		MeasureFromFile mff = Open(bill, SavedSet("plan"));
		// The Consumer works the preferences dialog itself: the third and fourth spinners, in the
		// order All returns, take the width 200 and the scale 3.0.
		Answer((Consumer<Window>) w ->
		{
			Button(w, "Magnifying Glass").doClick();
			Button(w, "Always Visible").doClick();
			All(w, JSpinner.class).get(2).setValue(200);
			All(w, JSpinner.class).get(3).setValue(3.0);
			Button(w, "OK").doClick();
		});
		// the Preferences icon, third on the control panel
		Click(mff.controlPanel.getComponent(2), new Point(5, 5), 1, 0, MouseEvent.BUTTON1);
		assertTrue(mff.mg.isOn);
		assertTrue(mff.mg.isAlwaysVisible);
		assertTrue(mff.mg.isVisible());
		assertEquals(200, mff.mg.width);
		assertEquals(3.0, mff.mg.scale, 0.001);

		// a click 30 pixels right of the glass's centre is 10 pixels right on the drawing shown
		Point centre = At(400, 300);
		SwingUtilities.convertPointToScreen(centre, MeasureFromFile.drawing);
		MagnifyingGlass mg = mff.mg;
		// The glass is placed 100 pixels up and left of the screen point of page point (400,300),
		// so its point (100,100) lies over it and (130,100) is 30 pixels to the right.
		Edt(() -> mg.setLocation(centre.x - 100, centre.y - 100));
		Click(mg, new Point(130, 100), 1, 0, MouseEvent.BUTTON1);
		MeasurementObject mo = (MeasurementObject) mff.measurements.get(1);
		// 30 glass pixels at scale 3 are 10 drawing pixels, which at the half size the page is
		// shown at are 20 page pixels: 400 + 20 = 420.
		assertEquals(new Point(420, 300), mo.a);
		Key(MeasureFromFile.drawing, KeyEvent.VK_ESCAPE, 0);
		// After Escape, no AWT listener left on the toolkit is the glass's evt.
		for (AWTEventListener l : Toolkit.getDefaultToolkit().getAWTEventListeners())
		{
			assertNotSame(mg.evt, ((AWTEventListenerProxy) l).getListener());
		}
	}

	@Test
	public void PrintPaintsTheDrawingOnThePage() throws Exception
	{
		MeasureFromFile mff = Open(bill, SavedSet("plan"));
		// Cleared, so only a page printed by this test can pass.
		PageRecorder.page = null;
		Answer("Print");
		// the Printer icon, eleventh on the control panel
		Click(mff.controlPanel.getComponent(10), new Point(5, 5), 1, 0, MouseEvent.BUTTON1);
		int dark = 0;
		for (int x = 0; x < PageRecorder.page.getWidth(); x++)
		{
			for (int y = 0; y < PageRecorder.page.getHeight(); y++)
			{
				// A pixel whose blue byte is under 0x40 counts as dark; more than 500 shows the
				// drawing reached the page.
				dark += ((PageRecorder.page.getRGB(x, y) & 0xFF) < 0x40) ? 1 : 0;
			}
		}
		assertTrue(dark > 500);
	}

	@Test
	public void EscapeSavesTheSetWhichReopensAndOffersToReimportAMissingDrawing() throws Exception
	{
		wus = WorkUp();
		String vjm = SavedSet("plan");
		MeasureFromFile mff = Open(wus, vjm);
		Measure(mff, mff.rectangleMode, 200, 200, 600, 400);
		// Escape closes the window, clears the static drawing and writes the set back to its VJM.
		Key(MeasureFromFile.drawing, KeyEvent.VK_ESCAPE, 0);
		assertNull(Constants.measureFromFile);
		assertNull(MeasureFromFile.drawing);
		Vector saved = Saved(vjm);
		assertEquals(2, saved.size());
		assertEquals(MeasurementObject.rectangleType, ((MeasurementObject) saved.get(1)).type);

		// The chooser raised by Ctrl+Enter is answered with the set's own file.
		Answer(vjm);
		Key(wus.table, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		mff = Shown();
		assertEquals(MeasurementObject.rectangleType, ((MeasurementObject) mff.measurements.get(1)).type);
		Key(MeasureFromFile.drawing, KeyEvent.VK_ESCAPE, 0);

		File pdf = new File(project, "Drawings/plan.PDF");
		File moved = new File(project, "plan.PDF");
		assertTrue(pdf.renameTo(moved));
		// dialogs is not cleared between rounds: the earlier chooser was dialog 0, so here the
		// chooser is 1, the Re-Import question answered Yes is 2 and the chooser given the moved
		// PDF is 3.
		Answer(vjm, "Yes", moved.getPath());
		Key(wus.table, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		mff = Shown();
		assertTrue(Dialogs(4).get(2).contains("Re-Import"));
		// Re-importing puts the PDF back in Drawings under its old name.
		assertTrue(pdf.exists());
		assertEquals(2, mff.measurements.size());
	}

	@Test
	public void AMeasureBegunByCtrlEnterOnTheSheetKeepsItsRowWhenTheDrawingCloses() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		Measure(mff, mff.lengthMode, 200, 200, 600, 200);
		// the sheet brought to the front and its next DIM1 cell clicked, so that the table has the
		// focus and Ctrl+Enter on it also begins an edit of that cell
		Edt(() -> wus.Activate());
		Point cell = wus.table.getLocationOnScreen();
		Robot robot = new Robot();
		// 1.5 row heights below the table's top is the middle of row 1; the Robot moves the real
		// pointer, so this needs a display.
		robot.mouseMove(cell.x + 5, cell.y + wus.table.getRowHeight() * 3 / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits up to 5 seconds for the table to take the focus.
		for (int ct = 0; ct < 100 && !wus.table.isFocusOwner(); ct++)
		{
			Pause();
		}
		Key(wus.table, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		Measure(mff, mff.numberMode, 250, 250);
		Key(MeasureFromFile.drawing, KeyEvent.VK_ESCAPE, 0);
		// The number lands in row 1, the row that was clicked, after the drawing has closed.
		assertEquals(List("1", "1"), Row(wus, 1, "DIM1", "VALUE"));
	}

	@Test
	public void ChangeUserSavesAndAsksForADrawingInTheirFolder() throws Exception
	{
		// bob's folder exists, so the change of user has a folder to open in.
		new File(project, "Measurements/bob").mkdirs();
		wus = WorkUp();
		String vjm = SavedSet("plan");
		MeasureFromFile mff = Open(wus, vjm);
		Measure(mff, mff.numberMode, 250, 250);
		File folder[] = new File[1];
		// bob is given as the new user, OK dismisses the success message, and the chooser that
		// follows is read for its folder and then cancelled.
		Answer("bob", "OK", (Consumer<Window>) w ->
		{
			folder[0] = Find(w, JFileChooser.class).getCurrentDirectory();
			Reply(w, "Cancel");
		});
		// the Change User icon, on the second panel of the control panel
		Click(((Container) mff.controlPanel.getComponent(1)).getComponent(1), new Point(5, 5), 1, 0, MouseEvent.BUTTON1);
		assertTrue(Dialogs(2).get(1).contains("successful"));
		assertEquals(new File(project, "Measurements/bob"), folder[0]);
		assertEquals("bob", wus.user);
		assertNull(Constants.measureFromFile);
		// The set was saved on the change: the DrawingInfo plus the one number.
		assertEquals(2, Saved(vjm).size());
	}

	@Test
	public void AMeasureWithNoCellSelectedIsRefused() throws Exception
	{
		MeasureFromFile mff = OpenFromWorkUp();
		// With no cell selected, the sheet has nowhere for the measure to go.
		Edt(() -> wus.table.clearSelection());
		Answer("OK");
		Click(250, 250);
		assertTrue(Dialogs(1).get(0).contains("reselect the cell"));
		assertEquals(1, mff.measurements.size());
	}

	@Test
	public void ADrawingThatCannotBeReadIsNotOpened() throws Exception
	{
		File bad = new File(project, "bad.PDF");
		Files.write(bad.toPath(), "not a drawing".getBytes());
		// The chooser gets the bad file, the name dialog gets bad, and OK dismisses the third
		// dialog, the read error.
		Answer(bad.getPath(), "bad", "OK");
		Key(bill.table, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		assertTrue(Dialogs(3).get(2).toUpperCase().contains("READ"));
		assertNull(Constants.measureFromFile);
	}
}
