/*
 * Stands in for the machine's printers while the tests run, so that printing code can be checked
 * without real hardware. Loading the class registers a lookup whose only print service, and
 * default one, is the single shared instance. Each job it creates draws page 0 of the document
 * into a white RGB image kept in the static field page, which tests read after printing. The
 * service reports no attributes, no user interface and no listeners.
 */
package Drawings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * The machine's default printer while the tests run: it prints the first page into an image.
 */
public class PageRecorder implements PrintService
{
	/**
	 * Holds the last page printed; each print job replaces it with a new image.
	 */
	static BufferedImage page;
	/**
	 * Declared before the static block so that it is already set when the lookup below is
	 * registered and hands it out.
	 */
	static PageRecorder printer = new PageRecorder();

	/**
	 * Runs once, when the class is first initialised, so the class must be loaded before code
	 * looks up printers for the recorder to be offered.
	 */
	static
	{
		PrintServiceLookup.registerServiceProvider(new PrintServiceLookup()
		{
			public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
			{
				// Ignores the flavor and attributes, so every query gets the recorder.
				return getPrintServices();
			}

			public PrintService[] getPrintServices()
			{
				return new PrintService[] {printer};
			}

			public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
			{
				// Offers no multi-document services.
				return new MultiDocPrintService[0];
			}

			public PrintService getDefaultPrintService()
			{
				return printer;
			}
		});
	}

	public String getName()
	{
		return "Page Recorder";
	}

	public DocPrintJob createPrintJob()
	{
		return new DocPrintJob()
		{
			public void print(Doc doc, PrintRequestAttributeSet attributes)
			{
				try
				{
					// Takes the document as a Pageable and renders only page 0, at the size its
					// page format gives.
					Pageable pageable = (Pageable) doc.getPrintData();
					PageFormat pf = pageable.getPageFormat(0);
					// Width and height are in points and are cut to whole pixels, so a 612.0 by
					// 792.0 format gives a 612 by 792 image.
					page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = page.createGraphics();
					// Fills the image with white first; otherwise areas the page leaves undrawn
					// stay black.
					g.setColor(Color.white);
					g.fillRect(0, 0, page.getWidth(), page.getHeight());
					pageable.getPrintable(0).print(g, pf, 0);
				}
				catch (Exception e)
				{
					// Wraps any failure, including a PrinterException from the page, because print
					// here declares no checked exceptions.
					throw new RuntimeException(e);
				}
			}

			public PrintService getPrintService()
			{
				return printer;
			}

			public PrintJobAttributeSet getAttributes()
			{
				// Returns a new empty set on each call; the job keeps no attributes.
				return new HashPrintJobAttributeSet();
			}

			// Listeners are dropped, so callers get no job events.
			public void addPrintJobListener(PrintJobListener listener)
			{
			}

			public void removePrintJobListener(PrintJobListener listener)
			{
			}

			public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes)
			{
			}

			public void removePrintJobAttributeListener(PrintJobAttributeListener listener)
			{
			}
		};
	}

	public PrintServiceAttributeSet getAttributes()
	{
		return new HashPrintServiceAttributeSet();
	}

	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category)
	{
		// Reports no value for any attribute category.
		return null;
	}

	public DocFlavor[] getSupportedDocFlavors()
	{
		return new DocFlavor[] {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
	}

	public boolean isDocFlavorSupported(DocFlavor flavor)
	{
		return flavor.equals(DocFlavor.SERVICE_FORMATTED.PAGEABLE) || flavor.equals(DocFlavor.SERVICE_FORMATTED.PRINTABLE);
	}

	public Class<?>[] getSupportedAttributeCategories()
	{
		return new Class<?>[0];
	}

	public boolean isAttributeCategorySupported(Class<? extends Attribute> category)
	{
		return false;
	}

	public Object getDefaultAttributeValue(Class<? extends Attribute> category)
	{
		return null;
	}

	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes)
	{
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes)
	{
		return false;
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes)
	{
		return null;
	}

	public ServiceUIFactory getServiceUIFactory()
	{
		return null;
	}

	/**
	 * No service events are ever sent, so listeners are not kept.
	 */
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener)
	{
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener)
	{
	}
}
