package Miscellaneous;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import Common.LMessage;

/**
 * Prints a component on one page, after the print dialog.
 */
public class PrintUtilities implements Printable
{
	Component component;
	boolean fitToPage;
	boolean landscape;

	/**
	 * @param fitToPage - scale the component down to fit the page
	 * @param landscape - print across the page rather than down it
	 */
	public PrintUtilities(boolean fitToPage, boolean landscape)
	{
		this.fitToPage = fitToPage;
		this.landscape = landscape;
	}

	public void print(Component c)
	{
		component = c;
		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat pf = job.defaultPage();
		pf.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		job.setPrintable(this, pf);
		try
		{
			// printDialog returns false on cancel, so nothing prints.
			if (job.printDialog())
			{
				job.print();
			}
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("Printing failed", e, true);
		}
	}

	public int print(Graphics g, PageFormat pf, int page)
	{
		// Only page 0 exists, so the whole component goes on one page.
		if (page > 0)
		{
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		// Moves the origin inside the printer's margins.
		g2.translate(pf.getImageableX(), pf.getImageableY());
		// Printable size over component size: a 1000-wide component on 500 points gives 0.5.
		double scale = Math.min(pf.getImageableWidth() / component.getWidth(), pf.getImageableHeight() / component.getHeight());
		// Only ever scales down; a component smaller than the page prints at full size.
		if (fitToPage && scale < 1)
		{
			g2.scale(scale, scale);
		}
		component.printAll(g2);
		return PAGE_EXISTS;
	}
}
