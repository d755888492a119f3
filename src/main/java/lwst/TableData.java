package lwst;

import java.awt.Point;
import java.util.Arrays;
import java.util.Vector;

import Common.Constants;

/**
 * The cells of one worksheet: a bill (Description, QTY, Comments) or a work-up sheet
 * (DIM1, DIM2, DIM3, FACTOR, VALUE, COMMENTS) whose total is its bill row's QTY.
 */
public class TableData
{
	public BasicTableData btd = new BasicTableData();
	public ColumnProperties cp;
	public Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
	public TableData parent;
	public String title;
	/**
	 * Set by the LTable constructor; ParentTable, FindViewColumn and SetAsAltered need it.
	 */
	LTable parentTable;

	public static class BasicTableData
	{
		public String mffName = "";
		public int moduleType;
		/**
		 * One total per column; AddColumn keeps the length equal to names.
		 */
		public double columnTotals[];
	}

	public static class ColumnProperties
	{
		public Vector<String> names;
		public int QtyColumn;

		public ColumnProperties(String names[])
		{
			this.names = new Vector<String>(Arrays.asList(names));
			// -1 on a work-up sheet, which has no QTY column.
			QtyColumn = FindColumn("QTY");
		}

		public int FindColumn(String name)
		{
			for (int ct = 0; ct < names.size(); ct++)
			{
				// Case is ignored: "Comments" and "COMMENTS" both match.
				if (names.get(ct).equalsIgnoreCase(name))
				{
					return ct;
				}
			}
			return -1;
		}

		public int ValueColumn()
		{
			int col = FindColumn("VALUE");
			// A bill has no VALUE column, so its QTY column is used.
			return (col > -1) ? col : QtyColumn;
		}
	}

	public TableData(int moduleType, String title, TableData parent)
	{
		btd.moduleType = moduleType;
		this.title = title;
		this.parent = parent;
		// qwus_fl selects the work-up columns; any other type gets the bill's.
		if (moduleType == Constants.qwus_fl)
		{
			cp = new ColumnProperties(new String[] {"DIM1", "DIM2", "DIM3", "FACTOR", "VALUE", "COMMENTS"});
		}
		else
		{
			cp = new ColumnProperties(new String[] {"Description", "QTY", "Comments"});
		}
		btd.columnTotals = new double[cp.names.size()];
		// Every sheet starts with 20 empty rows.
		while (rows.size() < 20)
		{
			AddRow(0);
		}
	}

	public void AddRow(int row)
	{
		Vector<Object> cells = new Vector<Object>();
		while (cells.size() < cp.names.size())
		{
			// Empty cells hold "", so toString works on every cell.
			cells.add("");
		}
		// Inserted before the current row at that index; a row equal to the size appends.
		rows.insertElementAt(cells, row);
	}

	public void AddColumn(String name)
	{
		cp.names.add(name);
		for (Vector<Object> cells : rows)
		{
			cells.add("");
		}
		// Existing totals are kept; the new column's total starts at 0.
		btd.columnTotals = Arrays.copyOf(btd.columnTotals, cp.names.size());
	}

	public int FindColumn(String name)
	{
		return cp.FindColumn(name);
	}

	public int FindViewColumn(String name)
	{
		return parentTable.table.convertColumnIndexToView(FindColumn(name));
	}

	/**
	 * The stored object: text, or in a bill's QTY cell the work-up sheet's TableData.
	 */
	public Object Cell(int row, int col)
	{
		// Throws when row or column is out of range.
		return rows.get(row).get(col);
	}

	public void SetCell(Object value, int row, int col)
	{
		rows.get(row).set(col, value);
	}

	/**
	 * The first cell equal to (whole) or containing the text: x is its column, y its row.
	 */
	public Point FindText(String text, boolean whole)
	{
		for (int row = 0; row < rows.size(); row++)
		{
			for (int col = 0; col < cp.names.size(); col++)
			{
				String cell = Cell(row, col).toString();
				if (whole ? cell.equals(text) : cell.contains(text))
				{
					return new Point(col, row);
				}
			}
		}
		return null;
	}

	public LTable ParentTable()
	{
		return parentTable;
	}

	public void SetAsAltered()
	{
		// Built from title each time, so repeated calls do not stack the suffix.
		parentTable.lwindow.setTitle(title + " (altered)");
	}
}
