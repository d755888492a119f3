package lwst;

import javax.swing.JDialog;

/**
 * A dialog for choosing from a table; MeasureFromFile only holds and disposes one.
 */
public class SelectionTable extends JDialog
{
}
