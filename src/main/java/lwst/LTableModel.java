/*
 * Exposes TableData rows and column names to JTable and keeps computed cells current on every
 * edit. setValueAt stores the text; RecalculateRow then rebuilds VALUE from the dimension cells,
 * refreshes all column totals and climbs to the parent bill, whose QTY cell shows the work-up
 * sheet's total. Cell text is evaluated by a small recursive-descent parser in which Sum handles +
 * and -, Product handles * and /, and Factor handles signs, brackets and numbers, all sharing a
 * one-element position array.
 */
package lwst;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import Common.Convert;

/**
 * The table model over a TableData. A work-up sheet's VALUE is DIM1 x DIM2 x DIM3 x FACTOR,
 * empty ones skipped; the text of a cell before ";" is arithmetic, such as "1.5 + 2.25".
 */
public class LTableModel extends AbstractTableModel
{
	TableData td;

	public LTableModel(TableData td)
	{
		this.td = td;
	}

	public int getRowCount()
	{
		return td.rows.size();
	}

	public int getColumnCount()
	{
		return td.cp.names.size();
	}

	public String getColumnName(int col)
	{
		return td.cp.names.get(col);
	}

	public Object getValueAt(int row, int col)
	{
		Object cell = td.Cell(row, col);
		// A QTY cell holding a work-up sheet shows that sheet's VALUE total (or its QTY total when
		// it has no VALUE column), rounded to two places, so 12.50 shows as "12.5".
		if (cell instanceof TableData)
		{
			TableData wus = (TableData) cell;
			return Convert.DoubleToString(wus.btd.columnTotals[wus.cp.ValueColumn()]);
		}
		return cell;
	}

	public boolean isCellEditable(int row, int col)
	{
		// QTY and VALUE are computed, so neither can be typed into; where a sheet has no VALUE
		// column, FindColumn returns -1, which matches no column.
		return (col != td.cp.QtyColumn) && (col != td.FindColumn("VALUE"));
	}

	public void setValueAt(Object value, int row, int col)
	{
		td.SetCell(value, row, col);
		RecalculateRow(row, col, true);
	}

	/**
	 * Appends a model column, shown in the view before the model column beforeCol.
	 */
	public void AddColumn(String name, int beforeCol)
	{
		td.AddColumn(name);
		JTable table = td.ParentTable().table;
		// The new view column points at the last model index and appears at the end of the view.
		table.addColumn(new TableColumn(getColumnCount() - 1));
		if (beforeCol > -1)
		{
			// It is then moved from the last view position to where beforeCol is shown; -1 leaves
			// it last.
			table.moveColumn(table.getColumnCount() - 1, table.convertColumnIndexToView(beforeCol));
		}
	}

	public void RecalculateRow(int row, int col, boolean parentRow)
	{
		int valueColumn = td.FindColumn("VALUE");
		// Bills have no VALUE column, so for them only the totals and the parent are updated.
		if (valueColumn > -1)
		{
			String value = "";
			try
			{
				double product = 1;
				for (String name : new String[] {"DIM1", "DIM2", "DIM3", "FACTOR"})
				{
					String text = CellText(row, td.FindColumn(name));
					// Blank cells are skipped rather than multiplied as zero: DIM1 "2", DIM2 "3",
					// DIM3 blank and FACTOR "0.5" give 2 x 3 x 0.5 = "3".
					if (text.length() > 0)
					{
						product *= Evaluate(text);
						// VALUE is set only after a non-blank factor, so a row with all four cells
						// blank keeps "" instead of 1.
						value = Convert.DoubleToString(product);
					}
				}
			}
			catch (Exception e)
			{
				// Any text the parser rejects empties VALUE rather than leaving a partial product.
				value = "";
			}
			td.SetCell(value, row, valueColumn);
		}
		// The whole sheet's totals are rebuilt on each edit, before the row is repainted.
		RecalculateTotals();
		fireTableRowsUpdated(row, row);
		if (parentRow)
		{
			// In a work-up sheet this refreshes the bill row whose QTY holds this sheet, and the
			// call carries on up through any further parents.
			RecalculateParentRow();
		}
	}

	/**
	 * Shows a work-up sheet's total in its bill's QTY cell and updates the bill's totals.
	 */
	public void RecalculateParentRow()
	{
		if (td.parent == null)
		{
			return;
		}
		for (int row = 0; row < td.parent.rows.size(); row++)
		{
			// The identity comparison finds the exact row holding this TableData.
			if (td.parent.Cell(row, td.parent.cp.QtyColumn) == td)
			{
				// The QTY cell holds the TableData itself, so the bill's recalculation reads the
				// new total through getValueAt.
				td.parent.ParentTable().tableModel.RecalculateRow(row, td.parent.cp.QtyColumn, true);
			}
		}
	}

	void RecalculateTotals()
	{
		for (int col = 0; col < getColumnCount(); col++)
		{
			td.btd.columnTotals[col] = 0;
			for (int row = 0; row < getRowCount(); row++)
			{
				// Every cell is tried, including a QTY showing a work-up total; text that does not
				// parse, such as a description, adds nothing.
				String text = CellText(row, col);
				try
				{
					td.btd.columnTotals[col] += (text.length() > 0) ? Evaluate(text) : 0;
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	String CellText(int row, int col)
	{
		// Only the part before the first ";" counts, so "2.4; north wall" gives "2.4"; the limit
		// -1 keeps the text ";" from splitting into an empty array.
		return getValueAt(row, col).toString().split(";", -1)[0].trim();
	}

	/**
	 * The value of arithmetic with + - * / and brackets; throws when the text is not that.
	 */
	static double Evaluate(String text)
	{
		int at[] = {0};
		// Whitespace is removed first, so "1.5 + 2.25" is parsed as "1.5+2.25".
		String s = text.replaceAll("\\s", "");
		double value = Sum(s, at);
		// Leftover characters mean the text was not wholly arithmetic; "2x3" stops at "x" with the
		// position at 1 of 3.
		if (at[0] != s.length())
		{
			throw new NumberFormatException(text);
		}
		return value;
	}

	static double Sum(String s, int at[])
	{
		double value = Product(s, at);
		// Works left to right, so "10-2-3" is (10-2)-3 = 5.
		while ((at[0] < s.length()) && ((s.charAt(at[0]) == '+') || (s.charAt(at[0]) == '-')))
		{
			char op = s.charAt(at[0]++);
			double next = Product(s, at);
			value = (op == '+') ? value + next : value - next;
		}
		return value;
	}

	static double Product(String s, int at[])
	{
		double value = Factor(s, at);
		// This binds tighter than Sum, so "1+2*3" gives 7; dividing by zero gives infinity rather
		// than an exception.
		while ((at[0] < s.length()) && ((s.charAt(at[0]) == '*') || (s.charAt(at[0]) == '/')))
		{
			char op = s.charAt(at[0]++);
			double next = Factor(s, at);
			value = (op == '*') ? value * next : value / next;
		}
		return value;
	}

	static double Factor(String s, int at[])
	{
		// An empty string, or one ending after an operator such as "2+", throws
		// StringIndexOutOfBoundsException here, and callers treat that like any parse error.
		char c = s.charAt(at[0]);
		if ((c == '-') || (c == '+'))
		{
			at[0]++;
			// A sign applies to the factor that follows it, so "-2*3" is -6 and "--2" is 2.
			return (c == '-') ? -Factor(s, at) : Factor(s, at);
		}
		if (c == '(')
		{
			at[0]++;
			double value = Sum(s, at);
			// The closing bracket is consumed and checked, and a missing one throws.
			if (s.charAt(at[0]++) != ')')
			{
				throw new NumberFormatException(s);
			}
			return value;
		}
		int start = at[0];
		while ((at[0] < s.length()) && (Character.isDigit(s.charAt(at[0])) || (s.charAt(at[0]) == '.')))
		{
			at[0]++;
		}
		// Only digits and points are taken; an empty run, as in "*3", or a malformed one such as
		// "1..2" makes parseDouble throw NumberFormatException.
		return Double.parseDouble(s.substring(start, at[0]));
	}
}
