/*
 * Gives each test in this package a fresh temporary project with Drawings and Measurements/alice
 * folders and a new bill worksheet, and disposes every window after it. Tests draw the page with
 * Plan, save it as a measurement set with SavedSet, open it with Open, and wait on Shown before
 * touching MeasureFromFile.drawing. Input goes through Click and Key, which dispatch synthetic
 * events on the event thread through Edt, so the handlers have run when they return. Dialogs are
 * answered by a background thread started in Answer, which must be called before the action that
 * raises them. The text of each dialog it meets is kept for Dialogs to return.
 */
package Drawings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import Common.Constants;
import Common.StatusWindow;
import FileUtilities.CreatePDFFile;
import lwst.LTable;
import lwst.TableData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Before each test, a project folder and a bill worksheet made as the start makes it; the means
 * to make a test drawing, and to click, type and answer dialogs as a user does.
 */
public class Fixture
{
	/**
	 * Page pixels per drawing unit in a saved set, so the 400-pixel top side of the Plan rectangle
	 * reads 40 in the sheet and its 200-pixel side reads 20.
	 */
	public static final int SCALE = 10;
	/**
	 * Set anew by Start before each test; static so that the static helpers and the subclasses'
	 * tests share it.
	 */
	public static File project;
	/**
	 * The bill worksheet; its row 0 is the row WorkUp opens and the tests read QTY from.
	 */
	public static LTable bill;
	/**
	 * Text of each dialog Answer has met, in the order met; synchronized because the answering
	 * thread adds to it while the test thread reads it. It is cleared only in Start, so its
	 * indexes run across all Answer calls of one test.
	 */
	static List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counts tests started; an answering thread gives up once this no longer equals the value it
	 * began with, so a thread left waiting by one test cannot answer the next test's dialogs.
	 * Volatile so that thread sees the change.
	 */
	static volatile int test = 0;

	/**
	 * A test is stopped after 30 seconds, so a dialog left unanswered cannot hang the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@Before
	public void Start() throws Exception
	{
		// A new temporary folder per test, so sets and PDFs saved by one test are not found by the
		// next.
		project = Files.createTempDirectory("project").toFile();
		new File(project, "Drawings").mkdirs();
		new File(project, "Measurements/alice").mkdirs();
		dialogs.clear();
		// Bumped before any Answer of this test starts, which ends the waiting of threads left
		// from the test before.
		test++;
		// The status window and the worksheet are Swing objects, so they are made on the event
		// thread; the LTable gets the project path and the user alice, matching the
		// Measurements/alice folder made above.
		Edt(() ->
		{
			Constants.status = new StatusWindow();
			bill = new LTable(new TableData(0, "Bill", null), project.getPath(), "alice");
		});
	}

	@After
	public void Stop() throws Exception
	{
		// An open measuring window is exited before every window is disposed, so the next test
		// finds no showing dialogs or frames from this one.
		Edt(() ->
		{
			if (Constants.measureFromFile != null)
			{
				Constants.measureFromFile.Exit();
			}
			for (Window w : Window.getWindows())
			{
				w.dispose();
			}
		});
	}

	/**
	 * A white page twice the screen's size, so it is shown at exactly half size: a rectangle
	 * outlined from (200,200) to (600,400), a notched polygon, and a black square at (1000,1000).
	 */
	public static File Plan() throws Exception
	{
		// The coordinates drawn below are fixed page pixels; only the page size follows the
		// screen.
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		BufferedImage bi = new BufferedImage(2 * screen.width, 2 * screen.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setColor(Color.black);
		// An 8-pixel stroke is centred on its path, so the rectangle drawn from (196,196), 408 by
		// 208, has its inner edge exactly on (200,200) to (600,400): 400 by 200 pixels, 40 by 20
		// at SCALE.
		g.setStroke(new BasicStroke(8));
		g.drawRect(196, 196, 408, 208);
		// The square from (700,200) to (1300,800) less the notch triangle with apex (1000,500):
		// 360000 minus 90000 is 270000 square pixels, or 2700 square units at SCALE.
		g.drawPolygon(new int[] {700, 1300, 1300, 1000, 700}, new int[] {200, 200, 800, 500, 800}, 5);
		// Its middle, (1050,1050), is the point the rotation tests expect to find black.
		g.fillRect(1000, 1000, 100, 100);
		File png = new File(project, "plan.png");
		ImageIO.write(bi, "png", png);
		return png;
	}

	/**
	 * A saved measurement set, scale SCALE, whose drawing is the plan as a PDF.
	 */
	public static String SavedSet(String name) throws Exception
	{
		// The local default screen's description is stored as the set's screen, so the set opens
		// as one scaled for this screen, unlike a set given another screen ID.
		return SavedSet(name, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().toString());
	}

	public static String SavedSet(String name, String screenID) throws Exception
	{
		String pdf = project + "/Drawings/" + name + ".PDF";
		// The PNG from Plan becomes a PDF in the project's Drawings folder, named after the set.
		new CreatePDFFile(Plan().getPath(), pdf);
		return SavedSet(name, screenID, pdf);
	}

	/**
	 * A set file is a serialized Vector whose first element is the DrawingInfo; measures read back
	 * by Saved follow from index 1.
	 */
	public static String SavedSet(String name, String screenID, String drawing) throws Exception
	{
		DrawingInfo di = new DrawingInfo();
		di.sourcefile = drawing;
		di.hscale = di.vscale = SCALE;
		di.screenID = screenID;
		Vector v = new Vector();
		v.add(di);
		String vjm = project + "/Measurements/alice/" + name + ".VJM";
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(vjm)))
		{
			oos.writeObject(v);
		}
		return vjm;
	}

	public static Vector Saved(String vjm) throws Exception
	{
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(vjm)))
		{
			return (Vector) ois.readObject();
		}
	}

	/**
	 * Opens the saved set from the worksheet with Ctrl+Enter, as the worksheet remembers it.
	 */
	public static MeasureFromFile Open(LTable lt, String vjm) throws Exception
	{
		// With mffName set first, Ctrl+Enter on the table opens this set instead of raising the
		// file chooser that a worksheet with no set name shows.
		lt.td.btd.mffName = vjm;
		Key(lt.table, KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK);
		return Shown();
	}

	public static MeasureFromFile Shown() throws Exception
	{
		// Waits up to 200 times 50 ms, 10 seconds, for the drawing and its image; if they never
		// come it falls through and the caller gets whatever Constants.measureFromFile holds,
		// which may be null.
		for (int ct = 0; ct < 200 && ((MeasureFromFile.drawing == null) || (MeasureFromFile.drawing.image == null)); ct++)
		{
			Thread.sleep(50);
		}
		// An empty task run through invokeAndWait returns only after the events queued before it,
		// so work that the opening posted to the event thread has finished.
		Edt(() -> {});
		return Constants.measureFromFile;
	}

	/**
	 * Where a point of the page is on the drawing.
	 */
	public static Point At(int x, int y)
	{
		Drawing d = MeasureFromFile.drawing;
		// The page point is first scaled to the shown image, e.g. at a drawingScale of 0.5 page
		// point (600,200) becomes (300,100); TranslatePoint then maps it onto the drawing, and the
		// MeasurementObject is made only to reach that method.
		Point p = new Point((int) Math.round(x * d.drawingScale), (int) Math.round(y * d.drawingScale));
		return new MeasurementObject(0, null, p, p, Color.red).TranslatePoint(p, d);
	}

	public static void Click(int x, int y) throws Exception
	{
		Click(At(x, y), 1, 0, MouseEvent.BUTTON1);
	}

	public static void Click(Point at, int clicks, int modifiers, int button) throws Exception
	{
		Click(MeasureFromFile.drawing, at, clicks, modifiers, button);
	}

	public static void Click(Component c, Point at, int clicks, int modifiers, int button) throws Exception
	{
		// Only a MOUSE_CLICKED event is sent, with no press or release; dispatchEvent runs the
		// listeners at once, so the click has been handled when Edt returns.
		Edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers, at.x, at.y, clicks, false, button)));
	}

	public static void Key(Component c, int keyCode, int modifiers) throws Exception
	{
		Edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	public static void Edt(Runnable r) throws Exception
	{
		// invokeAndWait cannot be called from the event thread itself, so there the task runs
		// inline.
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return;
		}
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Answers the next dialogs in turn. A text answer: a file chooser gets the path (or is
	 * cancelled), a dialog with a button of that name has it pressed, an input dialog gets the
	 * text. Any other answer is a Consumer given the dialog.
	 */
	public static void Answer(Object... answers)
	{
		// Captured before the thread starts, to compare with test while it waits.
		int thisTest = test;
		Thread t = new Thread(() ->
		{
			// Windows are compared by identity, so a dialog already met is not answered again even
			// while it stays showing.
			Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
			for (Object answer : answers)
			{
				Window w = null;
				while ((w == null) && (thisTest == test))
				{
					for (Window open : Window.getWindows())
					{
						// Every showing dialog not yet met is marked as met here; if several are
						// new in one pass, the last one met is the one answered.
						if ((open instanceof Dialog) && open.isShowing() && seen.add(open))
						{
							w = open;
						}
					}
					// Polls every 50 ms until a dialog appears or the test changes.
					Pause();
				}
				if (w == null)
				{
					return;
				}
				Window dialog = w;
				// The text is recorded before the reply is posted, so Dialogs can return before
				// that reply has run; a test that needs the reply done also flushes the event
				// thread.
				dialogs.add(Text(dialog));
				// Posted rather than waited on, so this thread goes on to look for the next dialog
				// while the reply runs.
				SwingUtilities.invokeLater(() ->
				{
					if (answer instanceof String)
					{
						Reply(dialog, (String) answer);
					}
					else
					{
						((Consumer<Window>) answer).accept(dialog);
					}
				});
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static void Pause()
	{
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
		}
	}

	static void Reply(Window w, String answer)
	{
		JFileChooser fc = Find(w, JFileChooser.class);
		// Cancel on a file chooser cancels it; any other text there is taken as the file to
		// approve.
		if ((fc != null) && answer.equals("Cancel"))
		{
			fc.cancelSelection();
			return;
		}
		if (fc != null)
		{
			fc.setSelectedFile(new File(answer));
			fc.approveSelection();
			return;
		}
		// Text that names no button is typed into the first text field and confirmed with OK, e.g.
		// answering 20 to the scale entry fills in 20 and clicks OK.
		if (Button(w, answer) == null)
		{
			Find(w, JTextField.class).setText(answer);
			answer = "OK";
		}
		Button(w, answer).doClick();
	}

	/**
	 * Returns the first button, in the order All gives, whose text equals text exactly, or null if
	 * none does.
	 */
	public static AbstractButton Button(Container c, String text)
	{
		for (AbstractButton b : All(c, AbstractButton.class))
		{
			if (text.equals(b.getText()))
			{
				return b;
			}
		}
		return null;
	}

	public static <T> T Find(Container c, Class<T> type)
	{
		List<T> all = All(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * Depth-first: a component is listed before the ones inside it, so Find returns the earliest,
	 * outermost match, and indexes such as the third JSpinner follow this order.
	 */
	public static <T> List<T> All(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
			{
				found.add(type.cast(child));
			}
			if (child instanceof Container)
			{
				found.addAll(All((Container) child, type));
			}
		}
		return found;
	}

	/**
	 * Joins the text of every label, each followed by a space; tests look in it for a phrase.
	 */
	static String Text(Container c)
	{
		StringBuilder sb = new StringBuilder();
		for (JLabel l : All(c, JLabel.class))
		{
			sb.append(l.getText()).append(' ');
		}
		return sb.toString();
	}

	/**
	 * The text of the dialogs answered so far, waiting until that many have been.
	 */
	public static List<String> Dialogs(int count)
	{
		// Waits up to 10 seconds; on timeout it returns the shorter list.
		for (int ct = 0; ct < 200 && dialogs.size() < count; ct++)
		{
			Pause();
		}
		// A copy, so later additions by the answering thread do not change the list the test
		// holds.
		return new ArrayList<String>(dialogs);
	}

	/**
	 * The bill row's work-up sheet, opened as a double-click on its QTY cell opens it.
	 */
	public static LTable WorkUp() throws Exception
	{
		Edt(() ->
		{
			// Selecting row 0's QTY cell and then calling DoubleClicked stands in for the user's
			// double-click.
			bill.table.changeSelection(0, bill.td.FindViewColumn("QTY"), false, false);
			bill.DoubleClicked();
		});
		// After the double-click the QTY cell holds a TableData, whose parent table is the work-up
		// sheet returned.
		return ((TableData) bill.td.Cell(0, bill.td.cp.QtyColumn)).ParentTable();
	}

	public static String Cell(LTable lt, int row, String column)
	{
		// Finds the column by name in the model, where WorkUp selects by the view's column.
		return lt.tableModel.getValueAt(row, lt.td.FindColumn(column)).toString();
	}

	public static List<String> Row(LTable lt, int row, String... columns)
	{
		List<String> cells = new ArrayList<String>();
		for (String column : columns)
		{
			cells.add(Cell(lt, row, column));
		}
		return cells;
	}

	public static List<String> List(String... cells)
	{
		return Arrays.asList(cells);
	}
}
