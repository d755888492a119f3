/*
 * Converts an image file to a one-page PDF with Apache PDFBox. The page takes the image's pixel
 * width and height as its size in points, and the image is drawn losslessly to fill it. The
 * constructor does all the work, and callers read the static status afterwards.
 */
package FileUtilities;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import Common.LMessage;

/**
 * Writes a one-page PDF holding an image at its own size.
 */
public class CreatePDFFile
{
	/**
	 * Reset to false at the start of each conversion and set to true only once save succeeds;
	 * every instance shares it.
	 */
	public static boolean status = false;

	public CreatePDFFile(String image, String pdf)
	{
		status = false;
		try (PDDocument document = new PDDocument())
		{
			BufferedImage bi = ImageIO.read(new File(image));
			// A 640x480 image gives a 640 by 480 point page; ImageIO.read returns null for an
			// unreadable format, and the resulting exception lands in the catch.
			PDPage page = new PDPage(new PDRectangle(bi.getWidth(), bi.getHeight()));
			document.addPage(page);
			PDImageXObject xobject = LosslessFactory.createFromImage(document, bi);
			try (PDPageContentStream content = new PDPageContentStream(document, page))
			{
				content.drawImage(xobject, 0, 0, bi.getWidth(), bi.getHeight());
			}
			document.save(pdf);
			status = true;
		}
		catch (Exception e)
		{
			// The failure is printed but not shown to the user, and status stays false.
			LMessage.ExceptionError("Unable to convert " + image + " to PDF", e, false);
		}
	}
}
