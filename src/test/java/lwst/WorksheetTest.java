/*
 * Tests the bill table together with its work-up sheets, through the fixture's bill, the work-up
 * sheet it creates, and helpers that run code on the event thread. Changes are made on the event
 * thread and their results are read afterwards. They check the worked-out values, the QTY totals
 * passed up to the bill, and where lines are inserted and appended. They also check that
 * double-clicking a QTY cell opens a work-up window and then reuses it.
 */
package lwst;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.Window;

import javax.swing.JTextField;

import org.junit.Test;

import Drawings.Fixture;

public class WorksheetTest extends Fixture
{
	@Test
	public void AWorkUpRowIsTheProductOfItsDimensionsAndTheSheetsTotalIsTheBillsQty() throws Exception
	{
		LTable wus = WorkUp();
		Edt(() ->
		{
			wus.SetCell("1.5 + 2.25", 0, 0);
			// Enters the second dimension through the table's cell editor, so the value passes
			// through editing as well as SetCell.
			wus.table.editCellAt(0, 1);
			((JTextField) wus.table.getEditorComponent()).setText("(2+2)*3/2");
			wus.table.getCellEditor().stopCellEditing();
			// Only the -2 before the semicolon counts: 3.75 × 6 × -2 gives the -45 checked below.
			wus.SetCell("-2;both sides", 0, 3);
			wus.SetCell("3 * 2", 1, 0);
			// Rows 2 and 3 hold text that cannot be evaluated and are expected to give an empty
			// value.
			wus.SetCell("abc", 2, 0);
			wus.SetCell("2 *", 3, 0);
		});
		assertEquals("-45", Cell(wus, 0, "VALUE"));
		assertEquals("6", Cell(wus, 1, "VALUE"));
		assertEquals("", Cell(wus, 2, "VALUE"));
		assertEquals("", Cell(wus, 3, "VALUE"));
		// The bill's QTY is the sheet total: -45 + 6 = -39.
		assertEquals("-39", Cell(bill, 0, "QTY"));
		assertEquals(-39, bill.td.btd.columnTotals[bill.td.cp.QtyColumn], 0);

		Edt(() -> wus.SetCell("", 1, 0));
		assertEquals("", Cell(wus, 1, "VALUE"));
		assertEquals("-45", Cell(bill, 0, "QTY"));
		Edt(() -> wus.DeleteRow(0));
		assertEquals("0", Cell(bill, 0, "QTY"));
		// Even once the sheet is empty, the QTY cell is still expected to be read-only.
		assertFalse(bill.tableModel.isCellEditable(0, bill.td.cp.QtyColumn));
	}

	@Test
	public void LinesAreInsertedAtTheSelectionAndAddedPastTheEnd() throws Exception
	{
		int rows = bill.td.rows.size();
		Edt(() ->
		{
			bill.SetCell("first", 0, 0);
			bill.table.changeSelection(0, 0, false, false);
			bill.InsertLine();
		});
		assertEquals(0, bill.table.getSelectedRow());
		assertEquals("", Cell(bill, 0, "Description"));
		assertEquals("first", Cell(bill, 1, "Description"));
		Edt(() ->
		{
			// After the insert there are rows + 1 lines, so index rows is the last one and
			// NextLine must append past it.
			bill.table.changeSelection(rows, 0, false, false);
			bill.NextLine();
		});
		assertEquals(rows + 2, bill.td.rows.size());
		assertEquals(rows + 1, bill.table.getSelectedRow());
	}

	@Test
	public void ADoubleClickOpensTheWorkUpSheetOfABillsQtyOnly() throws Exception
	{
		DoubleClick(0, "Description");
		assertEquals("", bill.td.Cell(0, 0));
		DoubleClick(0, "QTY");
		// After the double-click, the QTY cell holds the work-up sheet's data.
		TableData wus = (TableData) bill.td.Cell(0, bill.td.cp.QtyColumn);
		assertTrue(wus.ParentTable().lwindow.isShowing());
		Edt(() -> wus.ParentTable().SetCell("2", 0, 0));
		DoubleClick(0, "QTY");
		assertSame(wus, bill.td.Cell(0, bill.td.cp.QtyColumn));
		// With row 0 filled, opening the sheet again is expected to select the next row at its
		// first dimension.
		assertEquals(1, wus.ParentTable().table.getSelectedRow());
		assertEquals("DIM1", wus.ParentTable().table.getColumnName(wus.ParentTable().table.getSelectedColumn()));
		int windows = 0;
		for (Window w : Window.getWindows())
		{
			windows += w.isShowing() ? 1 : 0;
		}
		// Only the bill's window and the one work-up window should be showing, so the second
		// double-click opened nothing new.
		assertEquals(2, windows);
	}

	void DoubleClick(int row, String column) throws Exception
	{
		Rectangle r = bill.table.getCellRect(row, bill.td.FindViewColumn(column), false);
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
		{
			// Sends press, release and click with a click count of 2, two pixels inside the cell's
			// top-left corner. Each event goes to the table on the event thread.
			Edt(() -> bill.table.dispatchEvent(new MouseEvent(bill.table, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1)));
		}
	}
}
