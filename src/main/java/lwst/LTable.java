/*
 * Each LTable shows one TableData in its own frame and links back to it through td.parentTable. A
 * bill's QTY cell can hold a work-up TableData: double-clicking that cell creates the sheet and
 * its window the first time, then activates it. Measuring from the menu or with Ctrl+Enter first
 * ends any cell edit, then reuses the MeasureFromFile held in Constants or makes one, keeping it
 * only when its result is true. Row changes go through td and fire the matching model events so
 * the view and the totals follow.
 */
package lwst;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import Common.Constants;
import Common.StatusWindow;

import Drawings.MeasureFromFile;
import Drawings.MeasuringScreen;

import Menus.menuItem;

/**
 * A worksheet in its own window. Ctrl+Enter measures from a drawing into it.
 */
public class LTable
{
	public JFrame lwindow;
	public JTable table;
	public LTableModel tableModel;
	public TableData td;
	public String user;
	String projectFolder;

	/**
	 * Starts the program: args are the project folder (default: the current folder) and the
	 * user name (default: the login name).
	 */
	public static void main(String[] args)
	{
		String project = (args.length > 0) ? args[0] : System.getProperty("user.dir");
		String user = (args.length > 1) ? args[1] : System.getProperty("user.name");
		Constants.status = new StatusWindow();
		// The top bill uses module type 0, which gives the Description, QTY and Comments columns,
		// and has no parent.
		LTable bill = new LTable(new TableData(0, "Bill", null), project, user);
		bill.lwindow.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				// Closing the bill's window ends the whole program, whereas work-up windows only
				// hide.
				Constants.shuttingDown = true;
				System.exit(0);
			}
		});
	}

	public LTable(TableData td, String projectFolder, String user)
	{
		this.td = td;
		// A trailing slash is added so that paths can be appended directly: "/p" becomes "/p/",
		// and measurements are looked for under "/p/Measurements/<user>".
		this.projectFolder = projectFolder.endsWith("/") ? projectFolder : projectFolder + "/";
		this.user = user;
		// The back link must be set early, because TableData's FindViewColumn, ParentTable and
		// SetAsAltered all go through it.
		td.parentTable = this;
		tableModel = new LTableModel(td);
		table = new JTable(tableModel);
		table.setCellSelectionEnabled(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent me)
			{
				if (me.getClickCount() == 2)
				{
					DoubleClicked();
				}
			}
		});
		JMenu menu = new JMenu("Measure");
		JMenuItem item = new menuItem("Measure from Drawing", null, new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				ControlEnterPressed(LTable.this.user);
			}
		});
		// The accelerator makes Ctrl+Enter in this window run the same action as the menu item.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK));
		menu.add(item);
		menu.add(new menuItem("Measure on Screen", null, new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Ending the cell edit first stores any text being typed before measuring writes
				// cells.
				DeActivate();
				new MeasuringScreen().Measure(LTable.this);
			}
		}));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		lwindow = new JFrame(td.title);
		lwindow.setJMenuBar(menuBar);
		lwindow.add(new JScrollPane(table));
		// Hiding rather than disposing lets Activate show a work-up window again later.
		lwindow.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		lwindow.setSize(700, 400);
		lwindow.setVisible(true);
		table.changeSelection(0, 0, false, false);
		table.requestFocusInWindow();
	}

	public void ControlEnterPressed(String user)
	{
		DeActivate();
		// The user is stored so that the menu passes the same user on the next call.
		this.user = user;
		// An open measurement session is reused for this table instead of asking for a drawing
		// again.
		if (Constants.measureFromFile != null)
		{
			Constants.measureFromFile.Measure(this);
			return;
		}
		MeasureFromFile mff = new MeasureFromFile(this, ProjectFolder() + "Measurements/" + user, 0, 0, false);
		// Only a successful MeasureFromFile is remembered; otherwise the next call creates a new
		// one.
		if (mff.result)
		{
			Constants.measureFromFile = mff;
		}
	}

	public void CloseMeasurement()
	{
		// Dropping the shared reference makes the next ControlEnterPressed build a new
		// MeasureFromFile.
		Constants.measureFromFile = null;
	}

	/**
	 * Forgets the drawing, so the next measure asks for one.
	 */
	public void DetachDrawing()
	{
		td.btd.mffName = "";
	}

	public void Activate()
	{
		lwindow.setVisible(true);
		lwindow.toFront();
		table.requestFocusInWindow();
	}

	public void DeActivate()
	{
		if (table.isEditing())
		{
			// stopCellEditing commits the editor's value through the model's setValueAt, which
			// also recalculates the row.
			table.getCellEditor().stopCellEditing();
		}
	}

	public String ProjectFolder()
	{
		return projectFolder;
	}

	public void SetCell(String value, int row, int modelCol)
	{
		tableModel.setValueAt(value, row, modelCol);
	}

	public void NextLine()
	{
		// With no selection, getSelectedRow is -1, so this moves to row 0.
		int row = table.getSelectedRow() + 1;
		// Past the last row, a blank row is appended and announced before it is selected, so the
		// selection always lands on an existing row.
		if (row >= td.rows.size())
		{
			td.AddRow(row);
			tableModel.fireTableRowsInserted(row, row);
		}
		table.setRowSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 0, true));
	}

	public void InsertLine()
	{
		// With no selection the blank row goes in at the top; otherwise it goes above the selected
		// row, which moves down one.
		int row = Math.max(table.getSelectedRow(), 0);
		td.AddRow(row);
		tableModel.fireTableRowsInserted(row, row);
		table.setRowSelectionInterval(row, row);
	}

	public void DeleteRow(int row)
	{
		td.rows.remove(row);
		tableModel.fireTableRowsDeleted(row, row);
		// Totals are recomputed after the removal, and then the parent bill's QTY when this is a
		// work-up sheet.
		tableModel.RecalculateTotals();
		tableModel.RecalculateParentRow();
	}

	public void SetColumnWidth(int modelCol, int characters)
	{
		// The width in pixels is the character count times the width of 'M' in the table font; 10
		// characters at 8 pixels gives 80.
		int width = characters * table.getFontMetrics(table.getFont()).charWidth('M');
		// The model column is converted to its view position, since columns can sit in a different
		// order in the view.
		table.getColumnModel().getColumn(table.convertColumnIndexToView(modelCol)).setPreferredWidth(width);
	}

	/**
	 * On a bill's QTY cell: opens that row's work-up sheet, made the first time, with its first
	 * empty row and DIM1 selected.
	 */
	public void DoubleClicked()
	{
		int row = table.getSelectedRow();
		int col = table.convertColumnIndexToModel(table.getSelectedColumn());
		// Only a selected cell in the QTY column opens a sheet; a work-up sheet has no QTY column,
		// so its QtyColumn is -1 and the method returns there.
		if ((row < 0) || (col < 0) || (col != td.cp.QtyColumn))
		{
			return;
		}
		if (!(td.Cell(row, col) instanceof TableData))
		{
			// The sheet is titled from the row's first cell, as in "Work-up: Brickwork", and
			// replaces the QTY text; creating its LTable sets the sheet's back link.
			TableData wus = new TableData(Constants.qwus_fl, "Work-up: " + td.Cell(row, 0), td);
			td.SetCell(wus, row, col);
			new LTable(wus, projectFolder, user);
		}
		LTable lt = ((TableData) td.Cell(row, col)).ParentTable();
		lt.Activate();
		int empty = 0;
		// Stops at the first empty row, or at the last row when none is empty, so the index stays
		// in range.
		while ((empty < lt.td.rows.size() - 1) && !lt.IsRowEmpty(empty))
		{
			empty++;
		}
		// DIM1 is found by name and converted to its view column.
		lt.table.changeSelection(empty, lt.td.FindViewColumn("DIM1"), false, false);
	}

	boolean IsRowEmpty(int row)
	{
		for (Object cell : td.rows.get(row))
		{
			// Any text at all, even a single space, makes the row non-empty.
			if (cell.toString().length() > 0)
			{
				return false;
			}
		}
		return true;
	}
}
