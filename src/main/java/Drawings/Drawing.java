/*
 * Shows a drawing, either page 0 of a PDF rendered through ICEpdf or a raster image read by
 * ImageIO, and paints over it the measurement objects held in a vector it shares with its caller.
 * Keyboard, mouse and wheel input become calls on the owning MeasureFromFile. The constructor
 * works out the file path, loads the file, sizes the label, sets the first reduction and offsets,
 * and only then adds the listeners. paint places the image centre on measureFromFile.dCentre,
 * stores the top-left corner in offsetx and offsety, and paints each object from index 1 onward.
 * Undo and redo move objects between the measurements, undoMeasurements and redoMeasurements
 * vectors through DeleteObject and HandleDimension. An Alt-click traces the edge of the clicked
 * colour region pixel by pixel and measures the result as a rectangle or as an area.
 */
package Drawings;

import Common.Constants;
import Common.Convert;
import Common.LMessage;
import Common.Utilities;

import FileUtilities.FileUtilities_2;

import Menus.PopupMenu;

import Miscellaneous.PrintUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.PDimension;

public class Drawing extends JLabel
{

    /**
     * Holds the loaded raster image or the rendered PDF page. For a PDF, paint renders it again
     * whenever it is null, and this is how Repaint(true) makes a new scale or rotation take
     * effect.
     */
    public BufferedImage image = null;
    /**
     * Offscreen RGB copy of the label, used only while MeasureBoundedArea traces an edge.
     */
    BufferedImage bimage = null;
    /**
     * Set to true only at the end of a constructor run that loaded the file and added the
     * listeners. Any early return on a load failure leaves it false.
     */
    public boolean result = false;
    /**
     * Chooses the paint path. A PDF bitmap is rendered already scaled and rotated; a raster image
     * is transformed while it is drawn.
     */
    public boolean isPDF = false;
    /**
     * Set back to true by every mouse click.
     */
    public boolean active = true;
    /**
     * Measurement objects to paint over the drawing. Painting, Find and FindObject all start at
     * index 1, so index 0 is never drawn or hit.
     */
    Vector objects;
    public MeasureFromFile measureFromFile;
    /**
     * Screen position of the image's top-left corner. paint works it out again from dCentre on
     * every pass, and it is passed to MouseClicked and PaintObject.
     */
    public int offsetx = 0,  offsety = 0;
    /**
     * Offsets worked out once in the constructor. Nothing else in this class changes them.
     */
    public int originalOffsetx,  originalOffsety;
    public int imageWidth,  imageHeight;
    /**
     * Tolerance for edge tracing. A pixel counts as inside when its packed RGB int differs from
     * the clicked pixel's by at most this amount.
     */
    public int colourDelta = 0x141414;
    public int imageSize = 24;
    Cursor cursor;
    /**
     * Points to this label, so anonymous listeners can pass the outer component as a dialog parent
     * or print target.
     */
    public Component thisDrawing;
    /**
     * ICEpdf document that stays open while the drawing is shown, so the page can be rendered
     * again after a zoom or rotation.
     */
    Document document = null;
    /**
     * Full path of the drawing file, set in the constructor.
     */
    String imageFile;
    /**
     * Reciprocal of measureFromFile.reduction, worked out again at the start of each paint.
     */
    public float drawingScale = 1;

    /**
     * Logs when the garbage collector finalizes a Drawing, then always hands on to the superclass
     * finalizer.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            System.out.println("Finalizing Drawing");
        }

        catch (Exception e)
        {
        }

        finally
        {
            super.finalize();
        }

    }

    /**
     * Releases the PDF document, the objects vector and both images, then calls
     * Utilities.DisposeClass. It returns at once while Constants.shuttingDown is set. The vector
     * is cleared before the reference is dropped, so any other holder of that same vector sees it
     * empty afterwards. Failures are reported, not thrown.
     */
    public void dispose()
    {
        if (Constants.shuttingDown)
            return;

        try
        {
            if (document != null)
            {
                // Disposing the document before dropping it frees the resources ICEpdf holds for
                // the open file.
                document.dispose();
                document = null;
            }
            thisDrawing = null;
            measureFromFile = null;
            objects.clear();
            objects = null;


            if (bimage != null)
            {
                bimage.flush();
                bimage = null;
            }

            if (image != null)
            {
                image.flush();
                image = null;
            }

            Utilities.DisposeClass(this.getClass());
        }

        catch (Exception e)
        {
            LMessage.ExceptionError(e);
        }

    }


    /**
     * Builds the label for the drawing that m describes, with o as the shared vector of
     * measurement objects. Every load failure informs the user and returns early, leaving result
     * false and no listeners attached, so result tells the caller whether the drawing can be used.
     */
    public Drawing(MeasureFromFile m, Vector o) throws Exception
    {
        try
        {
            measureFromFile = m;

            // The path is the save folder cut just before its first "Measurements", then
            // "Drawings/", then what FileUtilities_2.GetPathFilename returns for the source file.
            // For example, a save folder of /jobs/A/Measurements/ starts the path with
            // /jobs/A/Drawings/. A save folder without "Measurements" makes indexOf return -1, and
            // substring then throws, which the outer catch reports.
            imageFile = measureFromFile.saveFolder;
            imageFile = imageFile.substring(0, imageFile.indexOf("Measurements"));
            imageFile += "Drawings/" + FileUtilities_2.GetPathFilename(measureFromFile.drawingInfo.sourcefile);

            thisDrawing = this;
            // Null layout and a provisional 600x400 size, used until the image size is known.
            setLayout(null);
            setSize(600, 400);
            setVisible(true);

            // The length cursor is built from LCursor.png scaled to 32x32, with its hot spot at
            // (17, 5) of the scaled image.
            Image cimage = Toolkit.getDefaultToolkit().createImage(Constants.images + "LCursor.png");
            cimage = cimage.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            cursor = Toolkit.getDefaultToolkit().createCustomCursor(cimage, new Point(17, 5), "Length Cursor");
            SetCursor();

            // The source image is flushed once the cursor has been made from it.
            cimage.flush();
            cimage = null;

            objects = o;

            try
            {
                // The extension test ignores case, so .pdf and .PDF both take the ICEpdf path.
                if (imageFile.toUpperCase().endsWith(".PDF"))
                {
                    isPDF = true;
                    //Use the ICEPDF API
                    try
                    {
                        if (document != null)
                            document.dispose();

                        document = new Document();
                        document.setFile(imageFile);

                        // The size of page 0 at rotation 0 stands in as the image size for the
                        // layout maths. The page bitmap itself is rendered later, in paint.
                        PDimension d = document.getPageDimension(0, 0.0f);

                        imageWidth = (int) d.getWidth();
                        imageHeight = (int) d.getHeight();
                    }

                    catch (PDFSecurityException se)
                    {
                        // Each ICEpdf failure returns with its own message before any sizing is
                        // done, so result stays false.
                        LMessage.Inform("File is Protected");
                        return;
                    }

                    catch (PDFException pdfe)
                    {
                        LMessage.Inform("File is not Readable");
                        return;
                    }

                    catch (IOException ioe)
                    {
                        LMessage.Inform("Unable to READ Drawing");
                        return;
                    }
                }

                else
                {
                    File f = new File(imageFile);
                    isPDF = false;
                    // ImageIO.read returns null when no reader handles the file, and getWidth then
                    // throws. The catch below reports that as a load failure.
                    image = ImageIO.read(f);
                    imageWidth = image.getWidth(this);
                    imageHeight = image.getHeight(this);
                }

            }

            catch (Exception e)
            {
                LMessage.ExceptionError("Unable to Load Drawing", e, true);
                return;
            }

            // The label takes the smaller of the image size less 20 pixels and the drawing area.
            // For example, a 3000x2000 image in an 800x600 area gives 800x600.
            setSize(Math.min(imageWidth - 20, measureFromFile.drawingWidth), Math.min(imageHeight - 20, measureFromFile.drawingHeight));

            // When the image is larger than the label, the reduction becomes the larger of the two
            // size ratios so the whole image fits. In the 3000x2000 into 800x600 case that is
            // max(3.75, 3.33) = 3.75. Otherwise the reduction keeps its value in measureFromFile.
            if ((imageWidth > getWidth()) || (imageHeight > getHeight()))
            {
                double scale = (double) imageWidth / getWidth();
                scale = Math.max(scale, (double) imageHeight / getHeight());
                measureFromFile.originalReduction = measureFromFile.reduction = scale;
            }

            // These offsets centre the reduced image in the drawing area. With the numbers above,
            // x is (800 - 800)/2 = 0 and y is (int)(600 - 533.3)/2 = 66/2 = 33.
            originalOffsetx = offsetx = (int) (measureFromFile.drawingWidth - imageWidth / measureFromFile.reduction) / 2;
            originalOffsety = offsety = (int) (measureFromFile.drawingHeight - imageHeight / measureFromFile.reduction) / 2;

            // Listeners are added only after a successful load.
            AddListeners();
            setVisible(true);

            result = true;
        }

        catch (Exception e)
        {
            LMessage.Inform("Unable to load Drawing", e);
        }

    }


    /**
     * Draws the image first and then each measurement object over it. Both branches put the image
     * centre on measureFromFile.dCentre and leave the top-left corner in offsetx and offsety,
     * which clicks and object painting depend on. Errors are reported instead of thrown, and the
     * cursor is set again in finally whether or not painting worked.
     */
    @Override
    public void paint(Graphics g)
    {
        try
        {
            // A reduction of 4 gives a drawingScale of 0.25.
            drawingScale = ((float) (1 / measureFromFile.reduction));

            if (isPDF)
            {
                // A PDF page is rendered only while image is null. It is rendered at the current
                // scale with the rotation negated, so a zoom or rotation shows only after
                // Repaint(true) drops the cached bitmap.
                if (image == null)
                {
                    // A status message is shown while the page renders, and hidden once the bitmap
                    // exists.
                    Constants.status.ShowMinimum(measureFromFile.dtp, "Loading Image");
                    image = (BufferedImage) document.getPageImage(0, 2, 2, -(float) measureFromFile.angleOfRotation, drawingScale);
                    Constants.status.Hide();
                }

                int iw = image.getWidth();
                int ih = image.getHeight();

                // The rendered bitmap already holds the scale and rotation, so it is drawn
                // unscaled with its centre on dCentre.
                offsetx = measureFromFile.dCentre.x - (iw / 2);
                offsety = measureFromFile.dCentre.y - (ih / 2);

                g.drawImage(image, offsetx, offsety, this);

                //Paint all measurements onto it - Paint all Graphic Objects
                for (int ct = 1; ct < objects.size(); ct++)
                {
                    ((MeasurementObject) objects.get(ct)).PaintObject(g, this);
                }

                // The label's own painting runs last, over the image and the objects.
                super.paint(g);

            }

            else
            {
                //First, rotate then reduce/enlarge the image
                AffineTransform affine = AffineTransform.getTranslateInstance(measureFromFile.dCentre.x, measureFromFile.dCentre.y);
                // The image is rotated and scaled about its centre, which is placed on dCentre, so
                // with 90 or -90 degrees the width and height used for the offsets are swapped below.
                affine.rotate(Math.toRadians(measureFromFile.angleOfRotation));

                //NB: reduction of 1 is no reduction
                //    reduction of 2 is half
                //    reduction of 4 is quarter
                //    reduction of 0.5 is twice enlargement
                affine.scale(drawingScale, drawingScale);

                // Image and label sizes, read before any swap.
                int iw = image.getWidth();
                int ih = image.getHeight();
                int dw = getWidth();
                int dh = getHeight();

                // For example, a 1000x400 image at 90 degrees gives iw 400 and ih 1000.
                switch (measureFromFile.angleOfRotation)
                {
                    case 90:
                    case -90:
                    case 270:
                        iw = ih;
                        ih = image.getWidth();
                        break;
                }

                // With dCentre.x of 400, iw of 400 and a drawingScale of 0.5, offsetx is 400 - 100
                // = 300.
                offsetx = (int) ((measureFromFile.dCentre.x) - (iw * drawingScale / 2));
                offsety = (int) ((measureFromFile.dCentre.y) - (ih * drawingScale / 2));

                // The whole label is cleared first, so pixels left from an earlier rotation or
                // position do not show around the new image.
                g.clearRect(0, 0, dw, dh);
                // This translation is added last but acts first on image coordinates. It moves the
                // image centre to the origin, so the scale and rotation above pivot about that
                // centre before the first translation lands it on dCentre.
                affine.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
                ((Graphics2D) g).drawImage(image, affine, this);

                //Paint all measurements onto it - Paint all Graphic Objects
                for (int ct = 1; ct < objects.size(); ct++)
                {
                    ((MeasurementObject) objects.get(ct)).PaintObject(g, measureFromFile.reduction, measureFromFile.angleOfRotation, this);
                }

                // The label's own painting runs after the image and the objects.
                super.paint(g);

            }
        }

        catch (Exception e)
        {
            // Reporting the error here keeps an exception from leaving the Swing paint call.
            LMessage.ExceptionError("Unable to paint Drawing", e, true);
        }

        finally
        {
            SetCursor();
        }

    }

    /**
     * Sends this label to PrintUtilities for printing, with the two flags passed as given.
     */
    public void Print()
    {
        PrintUtilities pu = new PrintUtilities(true, false);
        pu.print(thisDrawing);
    }

    /**
     * Overridden so every no-argument repaint, including those from Repaint and the listeners,
     * also sets the measuring cursor again.
     */
    @Override
    public void repaint()
    {
        super.repaint();
        SetCursor();
    }

    /**
     * Writes id into the given worksheet row under the DwgID column, creating that column first if
     * the table has none.
     */
    public void AddDwgID(String id, int row)
    {
        int dwgIDColumn = AddDwgIDColumn();

        measureFromFile.ltable.td.SetCell(id, row, dwgIDColumn);
    }


    /**
     * Returns the DwgID column index. When FindColumn reports -1, the column is added with the
     * Comments column index passed to AddColumn, looked up again and given width 3. Later calls
     * find the existing column, so no duplicate is added.
     */
    public int AddDwgIDColumn()
    {
        int col = measureFromFile.ltable.td.FindColumn("DwgID");
        if (col == -1)
        {
            measureFromFile.ltable.tableModel.AddColumn("DwgID", measureFromFile.ltable.td.FindColumn("Comments"));
            col = measureFromFile.ltable.td.FindColumn("DwgID");
            measureFromFile.ltable.SetColumnWidth(col, 3);
            measureFromFile.ltable.table.repaint();
            return col;
        }

        else
        {
            return col;
        }
    }


    /**
     * Adds the key, mouse, motion and wheel handlers. The constructor calls it after a successful
     * load; each further call would add another full set, so every event would be handled twice.
     */
    public void AddListeners()
    {
        addKeyListener(new KeyAdapter()
                {
            @Override
            public void keyPressed(KeyEvent e)
            {
                int keyCode = e.getKeyCode();
                char c = e.getKeyChar();

                // Ctrl or Meta with Z undoes, and with Shift added it redoes. The return at the
                // end of this branch keeps the Z from also reaching the comment typing further
                // down.
                if ((keyCode == KeyEvent.VK_Z) && ((e.isControlDown()) || (e.isMetaDown())))
                {
                    if (((e.isControlDown()) || (e.isMetaDown())) && (!e.isShiftDown()))
                    {
                        // Undo moves the newest undo entry onto the redo stack. If DeleteObject
                        // finds that object among the current measurements it removes it; if not,
                        // HandleDimension is called to put it back.
                        if (measureFromFile.undoMeasurements.size() > 0)
                        {
                            int last = measureFromFile.undoMeasurements.size() - 1;
                            MeasurementObject mobj = (MeasurementObject) measureFromFile.undoMeasurements.get(last);
                            measureFromFile.redoMeasurements.add(mobj);
                            if (!DeleteObject(mobj))
                                measureFromFile.HandleDimension(mobj.dim, mobj, false);

                            // The entry taken is removed after DeleteObject has run, together with
                            // the one that call appends for a removal, so an undone measure is not
                            // re-added by the next undo.
                            measureFromFile.undoMeasurements.setSize(last);
                            repaint();
                        }

                        else
                        {
                            LMessage.Inform("Nothing to Undo");
                        }

                    }

                    else
                    {
                        // Redo pops the newest redo entry. If it is not a current measurement, the
                        // comment, width, depth and extras flag it was made with go back into the
                        // form before HandleDimension rebuilds it, so the rebuilt measurement
                        // carries the same details.
                        if (measureFromFile.redoMeasurements.size() > 0)
                        {
                            MeasurementObject mo = (MeasurementObject) measureFromFile.redoMeasurements.get(measureFromFile.redoMeasurements.size() - 1);
                            measureFromFile.redoMeasurements.removeElementAt(measureFromFile.redoMeasurements.size() - 1);
                            if (!DeleteObject(mo))
                            {
                                measureFromFile.comment = mo.comment;
                                measureFromFile.jtDimWidth.setText(mo.dimWidth);
                                measureFromFile.jtDimDepth.setText(mo.dimDepth);
                                measureFromFile.extrasFlag = mo.extrasFlag;
                                measureFromFile.HandleDimension(mo.dim, mo, false);
                            }

                            repaint();
                        }

                        else
                        {
                            LMessage.Inform("Nothing to ReDo");
                        }

                    }
                    return;
                }

                /*************************************************************
                 * CLEAR ROTATION, REDUCTION & SCROLLING
                 */
                else
                if (keyCode == KeyEvent.VK_EQUALS)
                {
                    // Ctrl and = clear the offsets, the rotation and the reduction in one go and
                    // render again. Without Ctrl the key falls through to the comment handling.
                    if (e.isControlDown())
                    {
                        offsety = offsetx = 0;
                        measureFromFile.angleOfRotation = 0;
                        measureFromFile.reduction = 1;
                        Repaint(true);
                        return;
                    }
                }

                else
                if ((keyCode == KeyEvent.VK_ENTER) && (e.isControlDown()))
                {
                    // Ctrl and Enter exit through the MeasureFromFile held in Constants, while
                    // Escape exits through this drawing's own measureFromFile.
                    Constants.measureFromFile.Exit();
                    return;
                }

                else
                if (keyCode == KeyEvent.VK_ESCAPE)
                {
                    measureFromFile.Exit();
                    return;
                }

                else
                if (keyCode == KeyEvent.VK_LEFT)
                {
                    // Ctrl and Left turn a quarter anticlockwise through the cycle 0, -90, 180,
                    // 90, 0. A plain Left, or an angle outside that cycle, only renders again.
                    if (e.isControlDown())
                    {
                        switch (measureFromFile.angleOfRotation)
                        {
                            case 0:
                                measureFromFile.angleOfRotation = -90;
                                break;
                            case 90:
                                measureFromFile.angleOfRotation = 0;
                                break;
                            case 180:
                                measureFromFile.angleOfRotation = 90;
                                break;
                            case -90:
                                measureFromFile.angleOfRotation = 180;
                                break;
                        }
                    }

                    Repaint(true);
                }

                // Ctrl and Right run the same cycle the other way: 0, 90, 180, -90, 0.
                if (keyCode == KeyEvent.VK_RIGHT)
                {
                    if (e.isControlDown())
                    {
                        switch (measureFromFile.angleOfRotation)
                        {
                            case 0:
                                measureFromFile.angleOfRotation = 90;
                                break;
                            case 90:
                                measureFromFile.angleOfRotation = 180;
                                break;
                            case 180:
                                measureFromFile.angleOfRotation = -90;
                                break;
                            case -90:
                                measureFromFile.angleOfRotation = 0;
                                break;
                        }
                    }

                    // The visible area is cleared at once through getGraphics, before the repaint
                    // is queued.
                    getGraphics().clearRect(0, 0, getWidth(), getHeight());
                    Repaint(true);
                }

                if (keyCode == KeyEvent.VK_UP)
                {
                    if (e.isControlDown())
                    {
                        // The reduction changes by 0.1 down to 0.1, so drawingScale stays finite
                        // and positive.
                        measureFromFile.reduction = Math.max(0.1, measureFromFile.reduction - 0.1);
                        Repaint(true);
                    }
                }

                if (keyCode == KeyEvent.VK_DOWN)
                {
                    if (e.isControlDown())
                    {
                        // Ctrl and Down raise the reduction by 0.1 with no upper bound, shrinking
                        // the drawing. For example, 1.0 becomes 1.1, so drawingScale is about
                        // 0.91.
                        measureFromFile.reduction += 0.1;
                        Repaint(true);
                    }
                }

                // A typed letter or digit, and a whitespace key code, append the typed character
                // to the comment.
                if (Character.isLetterOrDigit(c))
                {
                    // The comment builds up in measureFromFile.comment and is copied into the
                    // comments field, which then takes focus.
                    measureFromFile.comment += c;
                    measureFromFile.comments.setText(measureFromFile.comment);
                    measureFromFile.comments.requestFocusInWindow();
                }

                if (Character.isWhitespace(keyCode))
                {
                    measureFromFile.comment += c;
                    measureFromFile.comments.setText(measureFromFile.comment);
                    measureFromFile.comments.requestFocusInWindow();
                }

                // Backspace edits the comments field text, not measureFromFile.comment. A plain
                // Backspace removes the last character and Ctrl clears the field. Nothing happens
                // when the field is already empty.
                if ((keyCode == KeyEvent.VK_BACK_SPACE) && (measureFromFile.comments.getText().length() > 0))
                {
                    if (e.isControlDown())
                        measureFromFile.comments.setText("");
                    else
                        measureFromFile.comments.setText(measureFromFile.comments.getText().substring(0, measureFromFile.comments.getText().length() - 1));

                    measureFromFile.comments.requestFocusInWindow();
                }
            }
        }
        );

        addMouseListener(new MouseAdapter()
                {
            @Override
            public void mouseEntered(MouseEvent me)
            {
                SetCursor();
            }

            @Override
            public void mouseClicked(MouseEvent me)
            {
                // Any click marks the drawing active again.
                if (!active)
                    active = true;

                // When the drawing has to be scaled, every mode other than the scale and number modes
                // is blocked until the scale has been set.
                if ((measureFromFile.drawingInfo.setScale) && (measureFromFile.measuringMode != measureFromFile.scaleMode) && (measureFromFile.measuringMode != measureFromFile.numberMode))
                {
                    LMessage.Inform(measureFromFile.dtp, "You MUST set the drawing scale first");
                    return;
                }

                // The click type is tested in this order: Alt traces a bounded area, a double
                // click completes the current measure, a click without button 3 adds a point at
                // the current offsets, and a button-3 click opens the edit menu. Swing delivers a
                // click count of 1 before the count of 2, so the first half of a double click has
                // already gone to MouseClicked.
                if (me.isAltDown())
                {
                    MeasureBoundedArea(me);
                }

                else
                if (me.getClickCount() == 2)
                {
                    measureFromFile.ProcessMeasure();
                }

                else
                if ((me.getModifiers() & InputEvent.BUTTON3_MASK) == 0)
                {
                    measureFromFile.MouseClicked(me, offsetx, offsety);
                }

                else
                {
                    EditObject(me);
                }


            }
        }
        );

        addMouseMotionListener(new MouseMotionAdapter()
                {
            @Override
            public void mouseMoved(MouseEvent me)
            {
                try
                {
                    // On each move the distance readout is updated once a point has been placed, a
                    // 50x50 screen area centred on the pointer is captured for the magnifying
                    // glass, and the cursor is set again.
                    Point pt = me.getLocationOnScreen();

                    ShowDistance(measureFromFile.pointCount > 0);

                    Rectangle r = new Rectangle(pt.x - 25, pt.y - 25, 50, 50);
                    measureFromFile.screenShot = measureFromFile.robot.createScreenCapture(r);
                    measureFromFile.magnifyingGlass.repaint();
                    SetCursor();
                }

                catch (Exception e)
                {
                    LMessage.ExceptionError(e);
                }

                SetCursor();
            }

        }
        );

        addMouseWheelListener(new MouseWheelListener()
                {
            public void mouseWheelMoved(MouseWheelEvent mwe)
            {
                try
                {
                    // Each wheel notch pans 5 pixels, vertically or, with Alt, horizontally. A
                    // positive rotation lowers dCentre and moves the drawing up or left. The
                    // cached PDF bitmap is kept because scale and rotation are unchanged.
                    int clicks = mwe.getWheelRotation();

                    if (mwe.isAltDown())
                        measureFromFile.dCentre.x -= (clicks * 5);

                    else
                        measureFromFile.dCentre.y -= clicks * 5;

                    Repaint();
                }

                catch (Exception e)
                {
                    LMessage.ExceptionError(e);
                }

            }
        }
        );

    }


    /**
     * Linear search from index 1 for the first object whose id equals the given id. Returns null
     * when none matches.
     */
    public MeasurementObject Find(String id)
    {
        for (int ct = 1; ct < objects.size(); ct++)
        {
            MeasurementObject mo = (MeasurementObject) objects.get(ct);
            if (mo.id.equals(id))
                return mo;
        }
        return null;
    }


    /**
     * Tests pt against each object from index 1 and returns the index of the first object that
     * contains it, or -1. pt must already be in the objects' coordinate space, as EditObject
     * provides through UnTranslatePoint.
     */
    public int FindObject(Point pt)
    {
        for (int ct = 1; ct < objects.size(); ct++)
        {
            MeasurementObject mo = (MeasurementObject) objects.get(ct);
            switch (mo.type)
            {
                case MeasurementObject.numberType:
                    // Point objects can be hit within a 10x10 box around point a.
                    Rectangle r = new Rectangle(mo.a.x - 5, mo.a.y - 5, 10, 10);
                    if (r.contains(pt))
                        return ct;
                    break;

                case MeasurementObject.lengthType:
                case MeasurementObject.lineType:
                    // Lines and lengths are hit anywhere in their bounding box widened by 5 pixels
                    // on each side, not only near the segment. For example, a line from (10,10) to
                    // (100,10) is hit for x from 5 to 105 and y from 5 to 15.
                    int error = 5;
                    Polygon p = new Polygon();
                    int xmin = Math.min(mo.a.x, mo.b.x) - error;
                    int xmax = Math.max(mo.a.x, mo.b.x) + error;
                    int ymin = Math.min(mo.a.y, mo.b.y) - error;
                    int ymax = Math.max(mo.a.y, mo.b.y) + error;
                    p.addPoint(xmin, ymin);
                    p.addPoint(xmin, ymax);
                    p.addPoint(xmax, ymax);
                    p.addPoint(xmax, ymin);
                    p.addPoint(xmin, ymin);
                    if (p.contains(pt))
                        return ct;

                    break;


                case MeasurementObject.areaType:
                case MeasurementObject.areaPerimeter:
                    // Area objects keep their outline as a Polygon in obj, and the hit test uses
                    // its inside rule.
                    if (((Polygon) mo.obj).contains(pt))
                        return ct;

                    break;

                case MeasurementObject.rectangleType:
                case MeasurementObject.rectanglePerimeter:
                    // min and abs put the corners in order, whichever corner a and b hold.
                    r = new Rectangle(Math.min(mo.a.x, mo.b.x), Math.min(mo.a.y, mo.b.y), Math.abs(mo.b.x - mo.a.x), Math.abs(mo.b.y - mo.a.y));
                    if (r.contains(pt))
                        return ct;
                    break;

                case MeasurementObject.commentType:
                    // A comment object is hit inside the bounds of its tag text in the label's
                    // font, centred on point a.
                    FontMetrics fm = getFontMetrics(getFont());
                    Rectangle fr = fm.getStringBounds(mo.tag, null).getBounds();
                    fr.x = mo.a.x - fr.width / 2;
                    fr.y = mo.a.y - fr.height / 2;
                    if (fr.contains(pt))
                        return ct;
                    break;
            }
        }
        return -1;
    }

    /**
     *   Auto-Measure code
     *   Takes a click in a bounded polygon and calculates its area.
     *
     */
    public void MeasureBoundedArea(MouseEvent me)
    {
        try
        {
            // points keeps only the corners of the traced edge, and pointCounter counts steps so
            // that an edge which never closes can be stopped.
            Vector points = new Vector();
            int pointCounter = 0;

            // The screen is rendered into an offscreen RGB copy for edge tracking, and let go of
            // after the trace, so each call traces the view as it is.
            if (bimage == null)
            {
                bimage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
                paint(bimage.createGraphics());
            }

            Point pt = me.getPoint();

            Point nextPoint = new Point(pt);
            int x = pt.x;

            measureFromFile.invalidRect = false;
            // The clicked pixel's packed RGB value is the reference that every edge test compares
            // against.
            int matchPixel = bimage.getRGB(pt.x, pt.y);

            // The polygon and point count are cleared, so the traced outline replaces any
            // measurement in progress.
            measureFromFile.polygon.reset();
            measureFromFile.pointCount = 0;

            //1. Find the bounding rectangle SURROUNDING the clicked point
            FindLeftPoint(bimage, matchPixel, nextPoint);

            // nextPoint now sits on the leftmost matching pixel of the clicked row. The trace
            // starts here and ends when it comes back.
            Point startPoint;
            startPoint = new Point(nextPoint);
            Point p1 = startPoint;
            points.add(new Point(nextPoint));

            // The first step is taken outside the loop, so p1 and p2 hold two points for the
            // straight-line test. Both are kept as corners even if they lie in line.
            FindNextPoint(bimage, matchPixel, nextPoint);

            Point p2 = new Point(nextPoint);
            points.add(new Point(nextPoint));

            //2. Track around the right side of the bounded area (close up to first point
            while (true)
            {
                try
                {
                    pointCounter++;
                    FindNextPoint(bimage, matchPixel, nextPoint);

                    // The loop ends once the trace is within one pixel of the start on both axes.
                    // The kept corners are then mapped back through UnTranslatePoint and shifted
                    // by one pixel into the polygon.
                    if ((Math.abs(startPoint.x - nextPoint.x) < 2) && (Math.abs(startPoint.y - nextPoint.y) < 2))
                    {
                        //Connect all of the points to define the area
                        for (x = 0; x < points.size(); x++)
                        {
                            pt = (Point) ((Point) points.get(x)).clone();
                            measureFromFile.UnTranslatePoint(pt);
                            measureFromFile.polygon.addPoint(pt.x + 1, pt.y + 1);
                        }

                        break;
                    }

                    //Check if the second to last point, and the last point, are on the same horizontal or vertical line
                    if ((p1.x == p2.x) && (p2.x == nextPoint.x))
                    {
                        p1 = new Point(p2);
                        p2 = new Point(nextPoint);
                    }

                    else
                    if ((p1.y == p2.y) && (p2.y == nextPoint.y))
                    {
                        p1 = new Point(p2);
                        p2 = new Point(nextPoint);
                    }

                    //Vertices in a straight line don't count as vertices, so don't include the 2 previous vertices
                    else
                    {
                        p1 = new Point(p2);
                        p2 = new Point(nextPoint);
                        points.add(new Point(nextPoint));
                    }

                }

                catch (Exception e)
                {
                    LMessage.Inform(this, "This area cannot be auto-calculated");
                    return;
                }

                // After 100000 steps without closing, the region counts as unbounded and nothing
                // is measured.
                if (pointCounter == 100000)
                {
                    LMessage.Inform(this, "This area is unbounded");
                    return;
                }
            }

            //Before we check if the measured area is a mountain shape, check if it is actually
            //an exact rectangle.  If so, measure it in rectangleMode
            int currentmode = measureFromFile.measuringMode;

            // FindNextPoint sets invalidRect on every diagonal step, and when each neighbour from
            // W round to S matches. A region traced only with straight steps is therefore measured
            // as the rectangle spanning its extreme corners.
            if (!measureFromFile.invalidRect)
            {
                int xl, xr, yt, yb;

                xl = xr = measureFromFile.polygon.xpoints[0];
                yt = yb = measureFromFile.polygon.ypoints[0];

                for (int ct = 1; ct < measureFromFile.polygon.npoints; ct++)
                {
                    xl = Math.min(xl, measureFromFile.polygon.xpoints[ct]);
                    xr = Math.max(xr, measureFromFile.polygon.xpoints[ct]);
                    yt = Math.min(yt, measureFromFile.polygon.ypoints[ct]);
                    yb = Math.max(yb, measureFromFile.polygon.ypoints[ct]);
                }

                // These become the top-left and bottom-right corners of the polygon's bounds. For
                // example, corners (10,10), (50,10), (50,30) and (10,30) give (10,10) and (50,30).
                measureFromFile.points[0] = new Point(xl, yt);
                measureFromFile.points[1] = new Point(xr, yb);
                measureFromFile.pointCount = 2;

                //2. Now turn this into a rectangular area and measure that
                measureFromFile.measuringMode = measureFromFile.rectangleMode;

                // The measuring mode changes only for this one ProcessMeasure call and is then
                // restored.
                measureFromFile.ProcessMeasure();
                measureFromFile.measuringMode = currentmode;

            }

            //3. Don't try to turn it into a rectangular area, rather keep this as a mountain shape.
            else
            {
                // A region that is not a plain rectangle is measured in area mode, with the traced
                // outline left in measureFromFile.polygon.
                measureFromFile.pointCount = 2;
                measureFromFile.measuringMode = measureFromFile.areaMode;
                measureFromFile.ProcessMeasure();
                measureFromFile.measuringMode = currentmode;
            }

        }

        catch (Exception e)
        {
            LMessage.ExceptionError("Measure Bounded Area failed", e, true);
        }

        finally
        {
            // This also runs after the early returns above, so a typed comment is not left over
            // for the next measure.
            measureFromFile.comment = "";
            measureFromFile.comments.setText(measureFromFile.comment);	//Remove comment
            if (bimage != null)
            {
                bimage.flush();
                bimage = null;
            }
        }

    }


    /**
     *   Locate Left Point
     *   @param pt The point we'll update
     */
    public void FindLeftPoint(BufferedImage bi, int mPixel, Point pt)
    {
        // Walks left along pt's row until a pixel differs from mPixel by more than colourDelta,
        // then steps back one, so pt ends on the last matching pixel. If every pixel to the left
        // matches, pt stops at x = 0. For example, clicking at x=50 with the edge pixel at x=20
        // leaves pt.x at 21.
        while (pt.x > 0)
        {
            int colour = bi.getRGB(pt.x, pt.y);
            if (Math.abs(colour - mPixel) > colourDelta)
            {
                pt.x++;
                return;
            }

            pt.x--;
        }

    }


    /**
     *   Retrieve Next Point
     *   @param pt The point we'll update
     */
    public void FindNextPoint(BufferedImage bi, int mPixel, Point pt)
    {
        //Step to the next boundary pixel by testing the neighbours in turn
        if (!IsNeighbourValid(bi, mPixel, pt, 1))
        {
            // When the west neighbour is outside the region, SW, S and SE are tried in that order
            // and the first match is taken. If none matches, the step goes east without a test.
            if (!IsNeighbourValid(bi, mPixel, pt, 8))
            {
                if (!IsNeighbourValid(bi, mPixel, pt, 7))
                {
                    if (!IsNeighbourValid(bi, mPixel, pt, 6))
                    {
                        SetNeighbourPoint(pt, 5);
                    }

                    else
                    {
                        measureFromFile.invalidRect = true;
                        SetNeighbourPoint(pt, 6);
                    }

                }

                else
                {
                    SetNeighbourPoint(pt, 7);
                }

            }

            else
            {
                measureFromFile.invalidRect = true;
                SetNeighbourPoint(pt, 8);
            }

        }

        else
        {
            // When west matches, the neighbours are scanned clockwise from W through NW, N, NE, E,
            // SE to S. The step goes to the last match before the first one that fails, or to S
            // when every neighbour up to S matches.
            if (!IsNeighbourValid(bi, mPixel, pt, 2))
            {
                SetNeighbourPoint(pt, 1);
            }

            else
            {
                if (!IsNeighbourValid(bi, mPixel, pt, 3))
                {
                    measureFromFile.invalidRect = true;
                    SetNeighbourPoint(pt, 2);
                }

                else
                {
                    if (!IsNeighbourValid(bi, mPixel, pt, 4))
                    {
                        SetNeighbourPoint(pt, 3);
                    }

                    else
                    {
                        if (!IsNeighbourValid(bi, mPixel, pt, 5))
                        {
                            measureFromFile.invalidRect = true;
                            SetNeighbourPoint(pt, 4);
                        }

                        else
                        {
                            if (!IsNeighbourValid(bi, mPixel, pt, 6))
                            {
                                SetNeighbourPoint(pt, 5);
                            }

                            else
                            {
                                if (!IsNeighbourValid(bi, mPixel, pt, 7))
                                {
                                    measureFromFile.invalidRect = true;
                                    SetNeighbourPoint(pt, 6);
                                }

                                else
                                {
                                    measureFromFile.invalidRect = true;
                                    SetNeighbourPoint(pt, 7);
                                }

                            }

                        }

                    }

                }

            }

        }

    }


    /**
     *   Check if neighbour point's colour is within colourDelta of the matched pixel
     *   @param cp The current point
     *   @param wn The direction - 1=W, 2=NW, 3=N, 4=NE, 5=E, 6=SE, 7=S, 8=SW
     */
    public boolean IsNeighbourValid(BufferedImage bi, int mPixel, Point cp, int wn)
    {
        // Works on copies, so cp itself is never moved by this test.
        int x = cp.x;
        int y = cp.y;

        try
        {
            // A direction code outside 1 to 8 leaves x and y unchanged, so the current pixel
            // itself is tested.
            switch (wn)
            {
                case 1:
                    x--;
                    break;
                case 2:
                    x--;
                    y--;
                    break;
                case 3:
                    y--;
                    break;
                case 4:
                    x++;
                    y--;
                    break;
                case 5:
                    x++;
                    break;
                case 6:
                    x++;
                    y++;
                    break;
                case 7:
                    y++;
                    break;
                case 8:
                    x--;
                    y++;
                    break;
            }

            // A neighbour off the image throws and is treated as outside.
            int colour = bi.getRGB(x, y);
            // The difference is taken on the whole packed int, so a change in the red byte counts
            // 65536 times as much as the same change in the blue byte.
            if (Math.abs(colour - mPixel) <= colourDelta)
            {
                return true;
            }

            else
            {
                return false;
            }

        }

        catch (Exception e)
        {
            return false;
        }

    }


    /**
     *   Set neighbour point
     */
    public void SetNeighbourPoint(Point pt, int wn)
    {
        // Moves pt one pixel in direction wn, using the same 1 to 8 codes as IsNeighbourValid. y
        // grows downwards, so north lowers y. Any other code leaves pt unchanged.
        switch (wn)
        {
            case 1:
                pt.x--;
                break;
            case 2:
                pt.x--;
                pt.y--;
                break;
            case 3:
                pt.y--;
                break;
            case 4:
                pt.x++;
                pt.y--;
                break;
            case 5:
                pt.x++;
                break;
            case 6:
                pt.x++;
                pt.y++;
                break;
            case 7:
                pt.y++;
                break;
            case 8:
                pt.x--;
                pt.y++;
                break;
        }

    }


    /**
     *   Show Distance between points
     */
    public void ShowDistance(boolean show)
    {
        if (show)
        {
            if (measureFromFile.pointCount > 0)
            {
                // The pointer position is mapped back through UnTranslatePoint into the same space
                // as the stored points. The x and y gaps are divided by the horizontal and
                // vertical scales before they are combined. For example, gaps of 30 and 40 with
                // both scales at 10 give 3, 4 and a length of 5.
                Point mousePosition = getMousePosition();
                measureFromFile.UnTranslatePoint(mousePosition);

                double xdist = Math.abs(mousePosition.x - measureFromFile.points[measureFromFile.pointCount - 1].x);
                xdist /= measureFromFile.drawingInfo.hscale;
                measureFromFile.hDistance.setText("x:" + Convert.RoundedString(xdist, 2, true));

                double ydist = Math.abs(mousePosition.y - measureFromFile.points[measureFromFile.pointCount - 1].y);
                ydist /= measureFromFile.drawingInfo.vscale;
                measureFromFile.vDistance.setText("y:" + Convert.RoundedString(ydist, 2, true));

                double dist = Math.sqrt(xdist * xdist + ydist * ydist);
                measureFromFile.lDistance.setText("L:" + Convert.RoundedString(dist, 2, true));
            }

        }

        else
        {
            measureFromFile.hDistance.setText("");
            measureFromFile.vDistance.setText("");
            measureFromFile.lDistance.setText("");
        }

    }


    /**
     *   Delete a measurement object
     *   @param mo The measurement to remove
     */
    public boolean DeleteObject(MeasurementObject mo)
    {
        //Find the index of this measurement
        int whichOne = measureFromFile.measurements.size() - 1;
        // The search runs from the end down to index 1 and compares references. Index 0 is
        // therefore never removed, and an object missing from measurements makes the method return
        // false with nothing changed.
        while ((whichOne > 0) && (mo != measureFromFile.measurements.get(whichOne)))
        {
            whichOne--;
        }

        if (whichOne == 0)
            return false;

        // An object with an id is looked up in the worksheet, and the user is asked to confirm.
        // The question is placed near the object on screen.
        if (mo.id != null)
        {
            // Any exception in the lookup or the questions is swallowed, and the measurement is
            // still removed below.
            try
            {
                //Determine if the removable measurment exists in the current worksheet
                //Returns table position
                Point location;
                Point found = measureFromFile.ltable.td.FindText(mo.id, true);

                //Try to find user centre of the area
                if ((mo.type == MeasurementObject.areaType) || (mo.type == MeasurementObject.areaPerimeter))
                {
                    // An area places the question at the centre of its polygon's bounding box.
                    // Other objects start at GetLocation and move right by half the a-to-b width
                    // and down 5.
                    Rectangle r = ((Polygon) mo.obj).getBounds();
                    location = new Point(r.x + r.width / 2, r.y + r.height / 2);
                    SwingUtilities.convertPointToScreen(location, this);
                }

                else
                {
                    location = mo.GetLocation(this);
                    location.x += (mo.b.x - mo.a.x) / 2;
                    location.y += 5;
                }

                if (found != null)
                {
                    // When the worksheet row exists, declining still removes the measurement; only
                    // the row deletion is skipped.
                    if (LMessage.Confirm(thisDrawing, "This measurement DOES exist in this Worksheet.<br>Do you want to DELETE IT as well!" + "<br><br><div style=\"text-align: center;\">DELETE WORKSHEET ENTRY?</div>", location))
                    {
                        measureFromFile.ltable.DeleteRow(found.y);
                    }

                }

                else
                {
                    // When there is no row, declining returns true without removing anything. The
                    // undo and redo handlers then take it as handled and do not call
                    // HandleDimension.
                    if (!LMessage.Confirm(thisDrawing, "This measurement does NOT exist in this Worksheet." + "<br>It may have been created in another Worksheet, so if you continue" + "<br>and remove this Measurement, the Worksheet entry may still exist!" + "<br><br><div style=\"text-align: center;\">REMOVE MEASUREMENT?</div>", location))
                    {
                        return true;
                    }

                }
            }

            catch (Exception e)
            {
            }
        }

        //Remove the measurement reference and drawing
        measureFromFile.undoMeasurements.add(measureFromFile.measurements.get(whichOne));
        // Removal happens after the object was appended to undoMeasurements, so a later Ctrl and Z
        // can restore it. Then the view repaints and measureFromFile.Activate is called.
        measureFromFile.measurements.removeElementAt(whichOne);

        repaint();
        measureFromFile.Activate();
        return true;
    }


    /**
     *   Edit
     *   @param me The mouse click to investigate
     */
    public void EditObject(MouseEvent me)
    {
        // The order matters. pt is a new point in this label's coordinates, mapped through
        // UnTranslatePoint for the hit test. After that, mousePt itself is changed in place to
        // screen coordinates for placing the tag question.
        Point mousePt = me.getPoint();
        Point pt = SwingUtilities.convertPoint((Component) me.getSource(), mousePt, thisDrawing);
        SwingUtilities.convertPointToScreen(mousePt, this);

        measureFromFile.UnTranslatePoint(pt);
        int whichObject = FindObject(pt);
        if (whichObject > -1)
        {
            final MeasurementObject o = (MeasurementObject) objects.get(whichObject);
            // The colour is captured before the object is highlighted in magenta, so each menu
            // action can paint it again in its own colour.
            final Color originalColour = o.drawColour;
            // The actions match the menu labels by index: change the tag, remove the object, or
            // keep it, which only paints it back in its own colour.
            ActionListener actions[] =
            {
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        // A null reply leaves the tag unchanged.
                        String tag = LMessage.Request(thisDrawing, "Enter TAG", o.tag, mousePt);
                        if (tag != null)
                        {
                            o.tag = tag;
                            o.PaintObject(getGraphics(), originalColour, offsetx, offsety, measureFromFile.reduction, Math.toRadians(measureFromFile.angleOfRotation));
                        }
                        repaint();
                    }
                }, new ActionListener()
                {

                    public void actionPerformed(ActionEvent ae)
                    {
                        // DeleteObject adds the object to undo if it is removed.
                        DeleteObject(o);
                        repaint();
                    }

                }, new ActionListener()
                {

                    public void actionPerformed(ActionEvent ae)
                    {
                        o.PaintObject(getGraphics(), originalColour, offsetx, offsety, measureFromFile.reduction, Math.toRadians(measureFromFile.angleOfRotation));
                        repaint();
                    }

                }
            };

            // The object is highlighted straight through getGraphics while the menu is open. The
            // menu is shown on measureFromFile.dtp at the event's x and y.
            o.PaintObject(getGraphics(), Color.magenta, offsetx, offsety, measureFromFile.reduction, Math.toRadians(measureFromFile.angleOfRotation));
            PopupMenu pum = new PopupMenu(new String[]
                    {
                        "Add/Change Tag", "Remove this", "Do NOT Remove"
                    }, actions);

            pum.show(measureFromFile.dtp, me.getX(), me.getY());
        }

        // Queued whether or not an object was hit.
        repaint();
    }


    /**
     * Renders again without dropping the cached PDF bitmap, for changes such as panning that leave
     * scale and rotation alone.
     */
    public void Repaint()
    {
        Repaint(false);
    }


    /**
     * With reloadImage set, a PDF's cached bitmap is thrown away so paint renders the page again
     * at the current reduction and rotation. Raster images are transformed on every paint, so for
     * them the flag changes nothing.
     */
    public void Repaint(boolean reloadImage)
    {
        if (reloadImage && isPDF && (image != null))
        {
            image.flush();
            image = null;
        }

        repaint();
    }


    /**
     *   Set the measuring Cursor
     */
    public void SetCursor()
    {
        // Sets the length cursor again. It is called after paints, repaints and mouse events.
        setCursor(cursor);
    }


}
