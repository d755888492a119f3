/*
 * Opens a plan or image in an undecorated frame beside a worksheet table and turns mouse clicks on
 * it into scaled measurements that are written into the table's selected row. The constructor
 * picks a monitor and builds the control strip. LoadFileToMeasure then either reopens a saved .VJM
 * measurement file or imports a new drawing, converting non-PDF images to PDF and copying them
 * into the project's Drawings folder. MouseClicked converts each click to image coordinates
 * through UnTranslatePoint and hands completed shapes to ProcessMeasure, which computes lengths,
 * areas or scales and passes a MeasurementObject to HandleDimension. The measurements Vector,
 * whose element 0 is the DrawingInfo holding the scales and source path, is shared with the
 * Drawing component and serialised back by SaveMeasurements when Done or Exit runs.
 */
package Drawings;

import Common.Constants;
import Common.Convert;
import Common.LMessage;
import Common.Utilities;

import FileUtilities.CreatePDFFile;
import FileUtilities.FileUtilities_2;

import GUI.GUI_2;
import GUI.LComboBox;
import GUI.LIcon;
import GUI.LImage;
import GUI.LLabel;
import GUI.RoundedJPanel;

import Menus.menuItem;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lwst.LTable;
import lwst.SelectionTable;
import lwst.TableData;

import org.icepdf.core.pobjects.Document;

public class MeasureFromFile
{
	/**
	 * The monitor choice is held in static fields, so GetScreenDevice runs once, while
	 * Constants.setMeasuringDevice is set, and later instances reuse the same device, bounds and
	 * ID.
	 */
	public static Rectangle screenBounds;
	public static GraphicsConfiguration graphicsConfiguration = null;
	public static GraphicsDevice graphicsDevice = null;
	public static String screenID = "";
	public DrawingPreferences drawingPreferences = null;
	/**
	 * The magnifyingGlass panel paints a scaled copy of this screenshot and skips painting while
	 * it is null.
	 */
	public BufferedImage screenShot;
	public Robot robot;
	public MagnifyingGlass mg;
	public DrawingInfo drawingInfo;
	public LTable ltable;
	public LTable parentTable;
	public JLabel areaLabel;
	public JLabel perimeterLabel;
	public JLabel scaler;
	public JLabel extras;
	public JLabel closeButton;
	public ConstantsDrawingPanel extrasPanel;
	public JFrame dtp;
	public RoundedJPanel magnifyingGlass;
	public JTextArea comments;
	public JTextField jtDimWidth;
	public JTextField jtDimDepth;
	public JTextField jtDimFactor;
	public JComboBox measureType;
	/**
	 * Holds the clicked points of the shape in progress, in image coordinates. ProcessMeasure
	 * appends the first point again to close an area, copies the polygon into the measurement and
	 * then resets it.
	 */
	public Polygon polygon = new Polygon();
	/**
	 * Fixed capacity of 10000 clicked points; pointCount is the number in use and also the index
	 * of the next free slot.
	 */
	public Point[] points = new Point[10000];
	public Point previousPoint;
	public Point currentPoint;
	public Color drawingColour = Color.red;
	/**
	 * Element 0 is the DrawingInfo (scales, source path, screen ID) and the rest are measurement
	 * objects. The same Vector is handed to the Drawing and is written whole by SaveMeasurements.
	 */
	public Vector measurements = new Vector();
	public Vector undoMeasurements = new Vector();
	public Vector redoMeasurements = new Vector();
	public ActionListener controlButtonListener;
	/**
	 * The panel position where the centre of the image is drawn. The arrow buttons move it by 100
	 * pixels, and UnTranslatePoint subtracts it to get image coordinates.
	 */
	public Point dCentre;
	/**
	 * Mode values 0 to 5 follow the order of jrbText, because the measureType combo box assigns
	 * its selected index straight to measuringMode. scaleMode (99) is reached only through the
	 * scale buttons.
	 */
	public int numberMode = 0;
	public int lengthMode = 1;
	public int rectangleMode = 2;
	public int areaMode = 3;
	public int lineMode = 4;
	public int commentMode = 5;
	public int areaPerimeter = 10;
	public int rectanglePerimeter = 11;
	public int scaleMode = 99;
	public int numberOfMeasureTypes = 6;
	/**
	 * Set to 0 by the horizontal scale button, where marking sets both scales, and to 1 by the
	 * vertical button, where it sets vscale only.
	 */
	public int whichScale = 0;
	public int imageSize = 24;
	public int pointCount = 0;
	public int width = 1200;
	public int depth = 800;
	public int perimeter;
	public int measuringMode = 0;
	/**
	 * Zoom factor for the control-strip magnifier, kept by the slider in the range 1 to 5.
	 */
	public int magnification = 2;
	public int controlWidth = 300;
	public int controlDepth = 150;
	/**
	 * Set by the rotate button to 0, 90, 180 or -90; UnTranslatePoint and OriginalPoint read it.
	 */
	public int angleOfRotation = 0;
	public int i, j;
	public int controlPanelHeight = 50;
	/**
	 * Index of the chosen monitor in the local screen device list. It stays -1 when one monitor is
	 * used. Values below 1 enable the macOS top inset in the constructor and let Hide hide the
	 * frame.
	 */
	public int thisMonitor = -1;
	public int menuHeight = 0;
	public int drawingWidth;
	public int drawingHeight;
	/**
	 * Horizontal shift that right-aligns a narrower frame on the monitor: a screen width of 1920
	 * and a drawingWidth of 1200 give 720.
	 */
	public int drawingOffset = 0;
	public double length;
	public double area;
	/**
	 * Zoom factor changed by the zoom buttons, where a lower value zooms in. A plain zoom-in click
	 * keeps it at 0.1 or above, and a meta-click on zoom out restores originalReduction.
	 */
	public double reduction = 1.0;
	public double originalReduction = 1.0;
	public String dim;
	public String comment = "";
	public String sourceFile = "";
	public String saveFolder = "";
	public String projectFolder;
	public String vjmFilename;
	public String userName;
	public Color panelColour = new Color(0, 0, 120);
	public boolean newfile = false;
	public boolean newQWUS = false;
	public boolean invalidRect;
	public boolean result = false;
	public boolean extrasFlag = false;
	public boolean importFile = false;
	public boolean convertPDFFile = false;
	/**
	 * When set, a source that is not a PDF is converted to a PDF before import.
	 */
	public boolean convertToPDFFile = true;
	public boolean perimeterFlag = false;

	SelectionTable st = null;
	/**
	 * Static, so one Drawing reference is shared by all instances; dispose clears it.
	 */
	public static Drawing drawing;
	JPanel colourPanel;
	JPanel controlPanel;
	JButton hscaler;
	JButton vscaler;
	JCheckBox cbMP;
	JButton smallerButton;
	JButton largerButton;
	Image image;
	Image crossHair;

	String jrbText[] =
			{
					"No",
					"Dimension",
					"Rectangle",
					"Area",
					"Line",
					"Text"
			};

	public JPanel distancePanel = new JPanel();
	public JLabel hDistance = new JLabel();
	public JLabel vDistance = new JLabel();
	public JLabel lDistance = new JLabel();

	/**
	 * Only logs that an instance is being collected, then hands on to Object.finalize.
	 */
	protected void finalize() throws Throwable
	{
		try
		{
			System.out.println("Finalizing MeasureFromFile");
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
	 * Releases the images, the Drawing, the selection table and the measurement lists, returns
	 * focus to the worksheet window and detaches from it. It clears Constants.drawingFlag so the
	 * rest of the program sees no drawing open. Exceptions are reported rather than thrown.
	 */
	public void dispose()
	{
		try
		{
			if (crossHair != null)
			{
				crossHair.flush();
				crossHair = null;
			}
			if (image != null)
			{
				image.flush();
				image = null;
			}
			if (screenShot != null)
			{
				screenShot.flush();
				screenShot = null;
			}
			if (drawing != null)
			{
				drawing.dispose();
				drawing = null;
			}
			if (st != null)
			{
				st.dispose();
				st = null;
			}
			if (ltable != null)
			{
				// The worksheet is brought forward and focused before detaching, so the user lands
				// back on it when the drawing frame goes away.
				ltable.lwindow.toFront();
				ltable.table.requestFocusInWindow();
				ltable.DetachDrawing();
				ltable.DeActivate();
				ltable = null;
			}
			measurements.clear();
			undoMeasurements.clear();
			redoMeasurements.clear();
			points = null;
			polygon = null;
			Constants.drawingFlag = false;
			sourceFile = "";
			measurements.clear();
			drawingInfo = null;
			mg.dispose();
			mg = null;
			robot = null;
			// While the program is shutting down the frame is only dropped, not disposed.
			if (!Constants.shuttingDown)
			{
				dtp.dispose();
			}
			dtp = null;
			if (drawing != null)
			{
				drawing.dispose();
				drawing = null;
			}
			Utilities.DisposeClass(getClass());
			Utilities.CollectGarbage();
		}
		catch (Exception e)
		{
			LMessage.ExceptionError(e);
		}
	}

	/**
	 * Construct a Drawing and open it in a window.
	 * <p>
	 *
	 * @param: int dw, dh are the Width and Height of the Drawing window
	 * <p>
	 *         Zero values will result in all dimensions taken from the Screen
	 * @return: nothing
	 */
	public MeasureFromFile(LTable lt, String saveFolder, int dw, int dh, boolean newWUS)
	{
		try
		{
			ltable = lt;
			parentTable = lt;
			this.saveFolder = saveFolder;
			drawingWidth = dw;
			drawingHeight = dh;
			newQWUS = newWUS;
			// The user name is the last path element of saveFolder, so that folder is expected to
			// be named after the user.
			userName = new File(saveFolder).getName();
			projectFolder = ltable.ProjectFolder();
			// The monitor is chosen only while the flag is set; GetScreenDevice clears it.
			if (Constants.setMeasuringDevice)
			{
				GetScreenDevice();
			}
			drawingPreferences = new DrawingPreferences("Drawing Preferences", this);
			// On macOS, on the first or only monitor (thisMonitor below 1), the frame is placed
			// below the top screen inset.
			if (Constants.osType == Constants.macOSType && thisMonitor < 1)
			{
				menuHeight = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration).top;
			}

			// The control panel must exist before Measure runs, because LoadFileToMeasure adds it
			// to the frame and writes the scale button texts.
			CreateControlPanel();
			// result stays false when loading was cancelled or failed, and Attach is then skipped.
			result = Measure();
			if (result)
			{
				Attach(lt);
			}
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("MeasureFromFile failed", e, true);
			result = false;
		}
	}

	/**
	 * Loads a drawing only when none is loaded yet (sourceFile empty), then calls SetMode so
	 * pointCount starts at zero. Returns false when the user cancels or loading fails; otherwise
	 * it marks a drawing as open in Constants.drawingFlag.
	 */
	public boolean Measure()
	{
		try
		{
			if (sourceFile.length() == 0)
			{
				if (!LoadFileToMeasure())
				{
					return false;
				}
				SetMode(measuringMode);
			}
			Constants.drawingFlag = true;
			return true;
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("Measure() failed", e, true);
			return false;
		}
	}

	/**
	 * Points this open drawing at another worksheet table and shows the frame. It then runs
	 * Measure, which loads nothing if a drawing is already open.
	 */
	public boolean Measure(LTable thisTable)
	{
		try
		{
			ltable = thisTable;
			Activate();
			return Measure();
		}
		catch (Exception e)
		{
			LMessage.Inform("Measure Failed", e);
			return false;
		}
	}

	/**
	 * Takes the file from the table's stored mffName, or from a file chooser if there is none. A
	 * .VJM name reloads saved measurements. Any other file becomes a new drawing: it may be
	 * converted to PDF, the user names the measurement file, the source is copied into
	 * projectFolder/Drawings, and a fresh measurements list starts with a DrawingInfo. The Drawing
	 * and its frame are then built, and true is returned only when a Drawing exists.
	 */
	public boolean LoadFileToMeasure()
	{
		try
		{
			// Each load starts unrotated and at zoom 1.0.
			importFile = false;
			angleOfRotation = 0;
			reduction = 1.0;
			if ((ltable.td.btd.mffName != null) && (ltable.td.btd.mffName.length() != 0))
			{
				sourceFile = ltable.td.btd.mffName;
				System.out.println("At LoadFileToMeasure : " + ltable.td.btd.mffName);
			}
			else
			{
				DrawingFileChooser drc = new DrawingFileChooser(ltable.lwindow, "", projectFolder, userName);
				drc.Show(true);
				sourceFile = drc.selectedFile;
			}
			if ((sourceFile == null) || (sourceFile.length() == 0))
			{
				return false;
			}
			try
			{
				try
				{
					// .VJM is matched case-sensitively here, while .PDF below is matched after
					// converting the name to upper case.
					if (sourceFile.endsWith(".VJM"))
					{
						vjmFilename = sourceFile;
						if (!LoadVJM())
						{
							return false;
						}
						ltable.td.btd.mffName = vjmFilename;
						System.out.println("At CheckPoint 2 : " + ltable.td.btd.mffName);
					}
					else
					{
						String drawingFolder = projectFolder + "Drawings";
						FileUtilities_2.CreateFolder(drawingFolder);
						if (!sourceFile.toUpperCase().endsWith(".PDF") && convertToPDFFile)
						{
							if ((sourceFile = ConvertImageToPDFFile(sourceFile)) == null)
							{
								return false;
							}
						}
						// The suggested name is the source file's name, which the user may edit.
						vjmFilename = FileUtilities_2.GetPathFilename(sourceFile);
						vjmFilename = JOptionPane.showInputDialog(ltable.lwindow, "Enter the Name for this Drawing", vjmFilename);
						// A name already used in saveFolder is asked for again until it is unique.
						// A cancelled dialog returns null, which ends the loop and is then treated
						// as an abort.
						while ((vjmFilename != null) && FileUtilities_2.FileExists(saveFolder + "/" + vjmFilename + ".VJM"))
						{
							vjmFilename = JOptionPane.showInputDialog(ltable.lwindow,
																	  "<html><center>The drawing reference '" + vjmFilename + "' already exists" +
																			  "<br>Enter a different 'Drawing Measure' reference<br>or blank to abort</center></html>",
																	  vjmFilename);
						}
						if ((vjmFilename == null) || (vjmFilename.length() == 0))
						{
							return false;
						}
						// The new measurement file goes into saveFolder with the .VJM suffix,
						// whatever folder the drawing came from.
						vjmFilename = saveFolder + "/" + vjmFilename + ".VJM";
						// Copies the drawing into the project's Drawings folder unless a file of
						// that name is already there; a failed copy ends the load.
						if ((sourceFile != drawingFolder + "/" + FileUtilities_2.GetPathFilename(sourceFile)) && (!FileUtilities_2.FileExists(drawingFolder + "/" + FileUtilities_2.GetPathFilename(sourceFile))))
						{
							if (!FileUtilities_2.CopyFile(sourceFile, drawingFolder + "/" + FileUtilities_2.GetPathFilename(sourceFile)))
							{
								Constants.status.Hide();
								LMessage.Inform(null, "Unable to Copy DRAWING");
								return false;
							}
						}
						ltable.td.btd.mffName = vjmFilename;
						drawingInfo = new DrawingInfo();
						drawingInfo.sourcefile = drawingFolder + "/" + FileUtilities_2.GetPathFilename(sourceFile);
						// New drawings start with both scales at 50 pixels per unit until the user
						// marks a known length.
						drawingInfo.vscale = drawingInfo.hscale = 50.0;
						drawingInfo.screenID = screenID;
						// Added first so that the DrawingInfo sits at index 0, where LoadVJM
						// expects it.
						measurements.add(drawingInfo);
						newfile = true;
					}
					Constants.status.Show("Loading Image", true);
					Constants.status.Message(3, "Please Wait....");
					// A zero size passed to the constructor means the full monitor width or
					// height.
					if (drawingWidth == 0)
					{
						drawingWidth = screenBounds.width;
					}
					if (drawingHeight == 0)
					{
						drawingHeight = screenBounds.height;
					}
					drawingOffset = screenBounds.width - drawingWidth;
					try
					{
						// The Drawing shares the measurements Vector, and its result flag reports
						// whether the image loaded.
						drawing = new Drawing(this, measurements);
						if (!drawing.result)
						{
							return false;
						}
						// The frame is created on the chosen monitor's configuration, with no
						// title bar and no resizing, so the close button leads out through Exit.
						dtp = new JFrame(graphicsConfiguration);
						dtp.setUndecorated(true);
						dtp.setResizable(false);
						mg = new MagnifyingGlass(drawing, 50, 50, 2.0);
						// Applies drawingPreferences to mg right after it is created.
						UpdateMagnifyingGlass();
						dtp.add(controlPanel, BorderLayout.NORTH);
						dtp.add(drawing, BorderLayout.CENTER);
						dtp.setBounds(screenBounds.x + drawingOffset, menuHeight, drawingWidth, drawingHeight);
						// dCentre starts at the middle of the monitor, less the control strip,
						// which is where the image centre is first drawn.
						dCentre = new Point(screenBounds.width / 2, (screenBounds.height - controlPanelHeight) / 2);
						dtp.addWindowListener(new WindowAdapter()
						{
							// When the frame loses focus, any shape in progress is dropped
							// (pointCount and polygon reset), so clicks after returning start a
							// new one. A null opposite window also marks the Drawing inactive.
							// When mg.isOn, mg is hidden and mg.evt is removed from the toolkit.
							public void windowDeactivated(WindowEvent we)
							{
								Object fr = we.getOppositeWindow();
								if (mg != null)
								{
									if (mg.isOn)
									{
										mg.setVisible(false);
										Toolkit.getDefaultToolkit().removeAWTEventListener(mg.evt);
									}
								}
								if (fr == null)
								{
									if (drawing != null)
									{
										drawing.active = false;
									}
								}
								if (pointCount > 0)
								{
									pointCount = 0;
									polygon.reset();
									drawing.Repaint();
								}
							}

							// On reactivation, when mg.isOn, mg.evt is added back to the toolkit;
							// mg is shown again only if mg.isAlwaysVisible is also set.
							public void windowActivated(WindowEvent we)
							{
								if (mg != null)
								{
									if (mg.isOn)
									{
										if (mg.isAlwaysVisible)
										{
											mg.setVisible(true);
										}
										Toolkit.getDefaultToolkit().addAWTEventListener(mg.evt, 168L);
									}
								}
							}
						});
					}
					catch (Exception e)
					{
						LMessage.ExceptionError(e);
					}
				}
				catch (Exception e)
				{
					LMessage.ExceptionError("LoadNewFile()", e);
					InvalidFileFormat(sourceFile);
					return false;
				}
			}
			finally
			{
				// This finally runs on every exit from the try. Its return false replaces any
				// earlier result when no Drawing was built.
				Constants.status.Hide();
				if (drawing == null)
				{
					LMessage.Inform(null, "Drawing FAILED to Load - possibly BAD format or is ENCRYPTED/PROTECTED");
					return false;
				}
			}

			// The scale buttons show the stored scales truncated to whole numbers; 50.0 shows as
			// 1:50.
			hscaler.setText("1:" + (int) drawingInfo.hscale);
			vscaler.setText("1:" + (int) drawingInfo.vscale);
			// A new drawing shows its frame here. A reloaded one becomes visible when Measure
			// calls SetMode.
			if (newfile)
			{
				dtp.setVisible(true);
				drawingInfo.screenID = screenID;
				newfile = false;
			}
			return true;
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("LoadNewFile() failed", e, true);
			return false;
		}
	}

	/**
	 * Writes a PDF copy of an image into projectFolder plus Drawings/, with the suffix replaced,
	 * and returns that path. For example, /scans/plan.png becomes Drawings/plan.PDF. Returns null
	 * when CreatePDFFile reports failure through its static status flag.
	 */
	public String ConvertImageToPDFFile(String sourceFile)
	{
		String suffix = sourceFile.substring(sourceFile.lastIndexOf("."));
		String dest = ltable.ProjectFolder() + "Drawings/" + FileUtilities_2.GetPathFilename(sourceFile);
		dest = dest.substring(0, dest.length() - suffix.length()) + ".PDF";
		new CreatePDFFile(sourceFile, dest);
		if (CreatePDFFile.status)
		{
			return dest;
		}
		return null;
	}

	/**
	 * Renders the first page of a PDF with the ICEpdf Document and saves it as a .jpg in
	 * projectFolder/Drawings, replacing the last four characters of the name, so plan.PDF becomes
	 * plan.jpg. The outcome is stored in the result field and returned. A file that cannot be
	 * opened returns false without saving.
	 */
	public boolean ConvertPDFFileToPNG(String filePath) throws InterruptedException
	{
		Document document = null;
		Constants.status.Show("Converting PDF to JPEG", true);
		Constants.status.Message(1, "Loading PDF file...");
		result = false;
		try
		{
			// create a document object
			document = new Document();
			// open the PDF document
			document.setFile(filePath);
		}
		catch (FileNotFoundException ex)
		{
			LMessage.ExceptionError("Error file not found " + ex);
			return result;
		}
		catch (Exception ex)
		{
			LMessage.ExceptionError("Error Exception " + ex);
			return result;
		}
		float scale = 1.0f;
		float rotation = 0f;
		// render a page
		Image im = document.getPageImage(0, 2, 2, rotation, scale);
		try
		{
			String saveFile = ltable.ProjectFolder() + "Drawings/";
			saveFile = saveFile + FileUtilities_2.GetPathFilename(filePath);
			saveFile = saveFile.substring(0, saveFile.length() - 4) + ".jpg";
			Constants.status.Message(1, "Saving JPEG file...");
			result = SaveImage(im, saveFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The rendered image and the document are released whether or not the save worked.
			im.flush();
			document.dispose();
		}
		return result;
	}

	/**
	 * Copies the image onto an RGB BufferedImage, dropping any alpha, and writes it with ImageIO
	 * in the format named by the filename's extension. ImageIO.write returns false when no writer
	 * handles that format, and any exception also gives false.
	 */
	public boolean SaveImage(Image image, String filename)
	{
		BufferedImage rendImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = rendImage.createGraphics();
		boolean result = g2d.drawImage(image, 0, 0, null);
		String fileType = filename.substring(filename.lastIndexOf(".") + 1);
		try
		{
			File file = new File(filename);
			// encode image to file
			result = ImageIO.write(rendImage, fileType, file);
		}
		catch (Exception e)
		{
			LMessage.ExceptionError(e);
			result = false;
		}
		rendImage.flush();
		return result;
	}

	/**
	 * Reads the serialised measurements Vector from sourceFile and takes its element 0 as the
	 * DrawingInfo. If the drawing file those measurements refer to is missing, the user may pick a
	 * replacement, which is copied into projectFolder/Drawings and recorded as the new source.
	 * Declining or cancelling makes the load fail.
	 */
	public boolean LoadVJM()
	{
		boolean result = false;
		try
		{
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try
			{
				fis = new FileInputStream(sourceFile);
				ois = new ObjectInputStream(fis);
				measurements = (Vector) ois.readObject();
				drawingInfo = (DrawingInfo) measurements.get(0);
				// Saved scales are in screen pixels, so measurements opened on a different monitor
				// set setScale. ProcessMeasure then refuses a vertical scale until the horizontal
				// one is marked again.
				if ((drawingInfo.screenID == null) || (!drawingInfo.screenID.equals(screenID)))
				{
					drawingInfo.screenID = screenID;
					drawingInfo.setScale = true;
				}
				result = true;
			}
			catch (Exception e)
			{
				LMessage.ExceptionError("Cannot Load Measurements", e, true);
			}
			finally
			{
				try
				{
					if (ois != null)
					{
						ois.close();
					}
					fis.close();
					if (!FileUtilities_2.FileExists(SourceFilename()))
					{
						String fname = new File(drawingInfo.sourcefile).getName();
						if (LMessage.Confirm(dtp, "The drawing for these measurements<br>" + fname + "<br> is missing<br>Do you want to Re-Import it ?"))
						{
							String newname = FileUtilities_2.ChooseOpenFile(null, "", fname);
							if (newname.length() > 0)
							{
								if (!FileUtilities_2.CopyFile(newname, projectFolder + "Drawings/" + FileUtilities_2.GetPathFilename(newname)))
								{
									Constants.status.Hide();
									LMessage.Inform(null, "Unable to Copy DRAWING");
									return false;
								}
								drawingInfo.sourcefile = projectFolder + "Drawings/" + FileUtilities_2.GetPathFilename(newname);
							}
							else
							{
								return false;
							}
						}
						else
						{
							result = false;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("LoadVJM() failed", e, true);
		}
		return result;
	}

	/**
	 * Clearing sourceFile lets the next Measure call ask for a file again.
	 */
	public void InvalidFileFormat(String fn)
	{
		LMessage.Inform(ltable.lwindow, "Invalid file format<br>" + fn);
		sourceFile = "";
	}

	/**
	 * Calculate (and return) the point relative to the original offsets for panning/zooming
	 * <p>
	 *
	 * @param: Point pt
	 * @return: Point at pt relative to the original offset
	 */
	public Point UnTranslatePoint(Point pt)
	{
		// the size shown: an image that is not a PDF is turned and scaled only as it is painted
		int w = (int) (((!drawing.isPDF && Math.abs(angleOfRotation) == 90) ? drawing.image.getHeight(drawing) : drawing.image.getWidth(drawing)) * GetScalingAdjustment());
		int h = (int) (((!drawing.isPDF && Math.abs(angleOfRotation) == 90) ? drawing.image.getWidth(drawing) : drawing.image.getHeight(drawing)) * GetScalingAdjustment());
		int px = pt.x;
		int py = pt.y;
		// Reverses the rotation about dCentre. For 0°, with dCentre at (600, 375) and a shown size
		// of 800 by 600, a click at (200, 75) gives (200 - 200, 75 - 75) = (0, 0), the image's
		// top-left corner. For 90° the axes swap: x comes from the click's y, and y counts back
		// from the right edge as dCentre.x + w/2 - px. pt is changed in place, and MouseClicked
		// relies on that.
		switch (angleOfRotation)
		{
			case -90:
				pt.x = drawing.measureFromFile.dCentre.y;
				pt.x += h / 2;
				pt.x -= py;
				pt.y = px - (drawing.measureFromFile.dCentre.x - w / 2);
				break;
			case 0:
				pt.x = px - (drawing.measureFromFile.dCentre.x - w / 2);
				pt.y = py - (drawing.measureFromFile.dCentre.y - h / 2);
				break;
			case 90:
				pt.x = py - (drawing.measureFromFile.dCentre.y - h / 2);
				pt.y = drawing.measureFromFile.dCentre.x;
				pt.y += w / 2;
				pt.y -= px;
				break;
			case 180:
				pt.x = drawing.measureFromFile.dCentre.x;
				pt.x += w / 2;
				pt.x -= px;
				pt.y = drawing.measureFromFile.dCentre.y;
				pt.y += h / 2;
				pt.y -= py;
				break;
		}
		// Divides by drawingScale to get image pixels; with a drawingScale of 0.5, a shown offset
		// of (100, 40) becomes (200, 80). An angle outside the four cases leaves the coordinates
		// as clicked before this step.
		pt.x = (int) (pt.x / drawing.drawingScale);
		pt.y = (int) (pt.y / drawing.drawingScale);
		return pt;
	}

	/**
	 * Keeps the table in a local first, because Done ends in dispose, which nulls ltable. The
	 * combo box is reset to No, and the drawing is saved and closed before the kept table's
	 * CloseMeasurement and ControlEnterPressed(uname) run.
	 */
	public void NextDrawing(String uname)
	{
		LTable lt = ltable;
		measureType.setSelectedIndex(0);
		Done();
		lt.CloseMeasurement();
		lt.ControlEnterPressed(uname);
	}

	/**
	 * Scales by reduction first and then rotates by -angleOfRotation, because AffineTransform
	 * applies the last added operation first. With an angle of 90 and a reduction of 2, (10, 0)
	 * scales to (20, 0) and rotates to about (0, -20). If the transform throws, the input point is
	 * returned.
	 */
	public Point OriginalPoint(Point pt)
	{
		Point original = new Point(0, 0);
		try
		{
			AffineTransform affine = new AffineTransform();
			affine.rotate(Math.toRadians(-angleOfRotation));
			affine.scale(reduction, reduction);
			affine.transform(pt, original);
			return original;
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("TranslatePoint", e, true);
		}
		return pt;
	}

	/**
	 * Records one click. The point is moved into the Drawing's coordinates, marked with a red ring
	 * drawn straight on the component (lost at the next repaint), converted to image coordinates
	 * and appended. Number and comment modes finish on the first click; rectangle, scale, length
	 * and line modes finish on the second; area mode keeps collecting points.
	 */
	public void MouseClicked(MouseEvent me, int offsetx, int offsety)
	{
		Point pt = SwingUtilities.convertPoint((Component) me.getSource(), me.getPoint(), drawing);
		Graphics2D g2d = (Graphics2D) drawing.getGraphics();
		// Without a target worksheet nothing is recorded.
		if (ltable == null)
		{
			LMessage.Inform(drawing, "NO worksheet has been selected to receive measure");
			return;
		}
		try
		{
			g2d.setColor(Color.red);
			g2d.setStroke(new BasicStroke(2F));
			g2d.drawOval(pt.x - 6, pt.y - 6, 10, 10);
			UnTranslatePoint(pt);
			points[pointCount] = pt;
			polygon.addPoint(pt.x, pt.y);
			pointCount++;
			if (measuringMode == numberMode)
			{
				ProcessMeasure();
				return;
			}
			if (measuringMode == commentMode)
			{
				AddComment(me);
				return;
			}
			if (pointCount > 1)
			{
				if (measuringMode == rectangleMode)
				{
					ProcessMeasure();
					// MeasureRectangle re-enters rectangle mode, which clears pointCount for the
					// next rectangle.
					MeasureRectangle();
					return;
				}
				if (measuringMode == scaleMode)
				{
					ProcessMeasure();
					return;
				}
				if ((measuringMode == lengthMode) || (measuringMode == lineMode))
				{
					// With Shift held, the end point becomes the start of the next segment, so
					// dimensions chain. It is applied both before and after SetMode because
					// SetMode sets pointCount back to zero.
					ProcessMeasure();
					if (me.isShiftDown())
					{
						points[0] = points[1];
						pointCount = 1;
					}
					SetMode(measuringMode);
					if (me.isShiftDown())
					{
						points[0] = points[1];
						pointCount = 1;
					}
					return;
				}
			}
			// Reached while a shape is still open, for example after the first click of a length
			// or after each click of an area.
			previousPoint = currentPoint;
			currentPoint = pt;
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("Unknown Error", e, true);
		}
	}

	/**
	 * Asks for the text near the click on screen and puts it in the comments field, because
	 * HandleDimension reads the comment from there. It is stored as a comment-type measurement at
	 * the first clicked point; an empty or cancelled entry stores nothing. The pending click is
	 * cleared either way.
	 */
	public void AddComment(MouseEvent me)
	{
		Point pt = new Point(me.getPoint());
		SwingUtilities.convertPointToScreen(pt, drawing);
		String tag = LMessage.Request(drawing, "Enter Text", "", pt);
		if ((tag != null) && (tag.length() > 0))
		{
			comments.setText(tag);
			HandleDimension("", "", "", "", new MeasurementObject(MeasurementObject.commentType, null, points[0], points[0], drawingColour), true);
		}
		pointCount = 0;
		polygon.reset();
		drawing.repaint();
		dtp.toFront();
		drawing.requestFocusInWindow();
		drawing.SetCursor();
	}

	/**
	 * Turns the collected points into a result for the current mode and passes a MeasurementObject
	 * to HandleDimension. It then clears the points, repaints and returns focus to the drawing.
	 * perimeterFlag switches area and rectangle modes to perimeter results.
	 */
	public void ProcessMeasure()
	{
		if (pointCount < 1)
		{
			return;
		}
		if (measuringMode == numberMode)
		{
			dim = "1";
			HandleDimension(dim, "", "", "", new MeasurementObject(MeasurementObject.numberType, null, points[0], points[0], drawingColour), true);
		}
		if (measuringMode == lengthMode)
		{
			// Ends less than 6 pixels apart on an axis are snapped level, so a click pair at y 100
			// and y 104 becomes exactly horizontal.
			if (Math.abs(points[1].y - points[0].y) < 6)
			{
				points[1].y = points[0].y;
			}
			if (Math.abs(points[1].x - points[0].x) < 6)
			{
				points[1].x = points[0].x;
			}
			HandleDimension(Convert.DoubleToString(CalculateLength()), "", "", "",
							new MeasurementObject(MeasurementObject.lengthType, null, points[0], points[1],
												  drawingColour), true);
		}
		if (measuringMode == lineMode)
		{
			if (Math.abs(points[1].y - points[0].y) < 6)
			{
				points[1].y = points[0].y;
			}
			if (Math.abs(points[1].x - points[0].x) < 6)
			{
				points[1].x = points[0].x;
			}
			HandleDimension("", "", "", "", new MeasurementObject(MeasurementObject.lineType, null, points[0], points[1], drawingColour), true);
		}
		if ((measuringMode == areaMode) && (!perimeterFlag))
		{
			// The first point is appended to close the polygon. CalculateArea reads the polygon,
			// and a copy is kept with the measurement because polygon is reset below.
			int lpx = polygon.xpoints[0];
			int lpy = polygon.ypoints[0];
			polygon.addPoint(lpx, lpy);
			points[pointCount++] = points[0];
			HandleDimension(Convert.DoubleToString(CalculateArea()), "", "", "", new MeasurementObject(MeasurementObject.areaType, new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints), null, null, drawingColour), true);
		}
		if ((measuringMode == areaMode) && (perimeterFlag))
		{
			int lpx = polygon.xpoints[0];
			int lpy = polygon.ypoints[0];
			polygon.addPoint(lpx, lpy);
			points[pointCount++] = points[0];
			// The closing edge back to the start counts toward the perimeter, since the first
			// point was appended just above.
			HandleDimension(Convert.DoubleToString(CalculateAreaPerimeter()), "", "", "", new MeasurementObject(MeasurementObject.areaPerimeter, new Polygon(polygon.xpoints, polygon.ypoints, polygon.npoints), null, null, drawingColour), true);
		}
		// A scale is pixels per unit: two points 300 image pixels apart, entered as 6, give 300 /
		// 6 = 50. The distance is multiplied by reduction here and divided by it again below, so
		// reduction cancels out.
		if (measuringMode == scaleMode)
		{
			int x = Math.abs(points[1].x - points[0].x);
			int y = Math.abs(points[1].y - points[0].y);
			double l = Math.sqrt(x * x + y * y) * reduction;
			if (pointCount > 2)
			{
				JOptionPane.showMessageDialog(drawing, "Must Mark out a single length");
			}
			else
			{
				String len = JOptionPane.showInputDialog(drawing, "Enter the Marked length");
				if (whichScale == 0)
				{
					// Marking the horizontal length sets both scales and clears setScale, which
					// unlocks vertical marking.
					drawingInfo.vscale = drawingInfo.hscale = (((l / Double.parseDouble(len)) / reduction));
					hscaler.setText("Hor. 1:" + drawingInfo.hscale);
					vscaler.setText("Ver. 1:" + drawingInfo.vscale);
					drawingInfo.setScale = false;
				}
				else
				{
					if (drawingInfo.setScale) // if this is an existing drawing - then HORIZONTAL scale must be set first
					{
						LMessage.Inform(dtp, "MUST set the HORIZONTAL scale first");
					}
					else
					{
						drawingInfo.vscale = ((l / Double.parseDouble(len)) / reduction);
						vscaler.setText("Ver. 1:" + (int) drawingInfo.vscale);
					}
				}
			}
			// Afterwards the mode returns to number mode (0).
			SetMode(numberMode);
		}
		// The corners are sorted so points[0] is top-left and points[1] bottom-right, then both
		// are shifted by one pixel, which keeps the size. With x = 200 and y = 100 pixels, both
		// scales at 50 and a reduction of 1, the area is 20000 / 2500 = 8, and the row gets 4 and
		// 2 as its first two dimensions.
		if ((measuringMode == rectangleMode) && (!perimeterFlag))
		{
			int ax = Math.min(points[0].x, points[1].x);
			int bx = Math.max(points[0].x, points[1].x);
			int ay = Math.min(points[0].y, points[1].y);
			int by = Math.max(points[0].y, points[1].y);
			points[0] = new Point(ax, ay);
			points[1] = new Point(bx, by);

			points[0].x--;
			points[0].y--;
			points[1].x--;
			points[1].y--;
			int x = Math.abs(points[1].x - points[0].x);
			int y = Math.abs(points[1].y - points[0].y);
			area = (x * y) / (drawingInfo.hscale * drawingInfo.vscale * reduction * reduction);
			dim = "" + Convert.Round((x / drawingInfo.hscale), 2, false) + " * " + Convert.Round((y / drawingInfo.vscale), 2, false);
			HandleDimension(Convert.RoundedString((x / drawingInfo.hscale), 2, false), Convert.RoundedString((y / drawingInfo.vscale), 2, false), "", "", new MeasurementObject(MeasurementObject.rectangleType, null, points[0], points[1], drawingColour), true);
		}
		// The perimeter is 2 × (width + depth) in units: sides of 200 and 100 pixels at scale 50
		// give 4 and 2, so the perimeter is 12 (truncated to int). The row gets the two sides
		// joined by + as its first dimension and 2 as its factor.
		if ((measuringMode == rectangleMode) && (perimeterFlag))
		{
			double ax = Math.abs(points[0].x - points[1].x) / drawingInfo.hscale;
			double ay = Math.abs(points[0].y - points[1].y) / drawingInfo.vscale;
			perimeter = (int) (ax * 2 + ay * 2);
			dim = "" + Convert.Round(ax, 2, false) + " * 2 + " + Convert.Round(ay, 2, false) + " * 2";
			HandleDimension(Convert.RoundedString(ax, 2, false) + "+" + Convert.RoundedString(ay, 2, false), "", "", "2", new MeasurementObject(MeasurementObject.rectanglePerimeter, null, points[0], points[1], drawingColour), true);
		}
		pointCount = 0;
		polygon.reset();
		drawing.repaint();
		dtp.toFront();
		drawing.SetCursor();
		drawing.requestFocusInWindow();
	}

	/**
	 * Shows the frame, raises it and gives the Drawing focus. Most control-strip handlers call
	 * this so keyboard input returns to the drawing after a click on a control.
	 */
	public void Activate()
	{
		try
		{
			dtp.setVisible(true);
			dtp.toFront();
			drawing.requestFocusInWindow();
			drawing.SetCursor();
			drawing.active = true;
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("Activate", e, true);
		}
	}

	/**
	 * Wires a button to controlButtonListener, with the action command telling the listener which
	 * button fired, and sizes it imageSize by imageSize (24 by 24).
	 */
	public JButton Button(JButton b, String name)
	{
		b.addActionListener(controlButtonListener);
		b.setSize(imageSize, imageSize);
		b.setActionCommand(name);
		return b;
	}

	public void Attach(LTable lt)
	{
		ltable = lt;
	}

	/**
	 * Forgets the table only if it is the attached one, so detaching any other table has no
	 * effect.
	 */
	public void Detach(LTable lt)
	{
		if (ltable == lt)
		{
			ltable = null;
		}
	}

	/**
	 * Counts the image pixels whose integer coordinates lie inside the polygon and divides by
	 * hscale × vscale. A 100 by 100 pixel square at both scales of 50 gives 10000 / 2500 = 4. The
	 * work grows with the whole image size, not the polygon's size. It also sets dim to the
	 * rounded area.
	 */
	public double CalculateArea()
	{
		try
		{
			area = 0;
			for (int xc = 0; xc < drawing.imageWidth; xc++)
			{
				for (int yc = 0; yc < drawing.imageHeight; yc++)
				{
					if (polygon.contains(xc, yc))
					{
						area++;
					}
				}
			}
			area /= (drawingInfo.hscale * drawingInfo.vscale);
			dim = "" + Convert.Round(area, 2, false);
			return area;
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("CalculateArea()", e, true);
		}
		return 0;
	}

	/**
	 * Sums the lengths of consecutive polygon edges, with each axis divided by its own scale:
	 * edges (0,0)→(150,0)→(150,200) at scale 50 give 3 + 4 = 7. The local perimeter shadows the
	 * int field, which stays unchanged.
	 */
	public double CalculateAreaPerimeter()
	{
		try
		{
			double perimeter = 0;
			for (int ct = 1; ct < polygon.npoints; ct++)
			{
				double x = (polygon.xpoints[ct] - polygon.xpoints[ct - 1]) / (drawingInfo.hscale);
				double y = (polygon.ypoints[ct] - polygon.ypoints[ct - 1]) / (drawingInfo.vscale);
				perimeter += Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
			}
			dim = "" + Convert.Round(perimeter, 2, false);
			return perimeter;
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("CalculatePerimeter()", e, true);
		}
		return 0;
	}

	/**
	 * Adds up the segments between consecutive points in units. Each segment's axes are divided by
	 * their scale and by reduction, and the result is rounded to 2 places and multiplied back by
	 * reduction. A 300 pixel segment at scale 50 and reduction 1 gives 6.0. dim lists the segment
	 * values joined by +.
	 */
	public double CalculateLength()
	{
		try
		{
			length = 0;
			for (int ct = 0; ct < pointCount - 1; ct++)
			{
				double x = (points[ct + 1].x - points[ct].x) / (drawingInfo.hscale) / reduction;
				double y = (points[ct + 1].y - points[ct].y) / (drawingInfo.vscale) / reduction;
				double l = Convert.Round(Math.sqrt(x * x + y * y), 2, false) * reduction;
				if (ct > 0)
				{
					dim += " + " + l;
				}
				else
				{
					dim = "" + l;
				}
				length += l;
			}
			return length;
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("CalculateLength()", e, true);
		}
		return 0;
	}

	/**
	 * Moves the drawing to the centre of the viewing area.
	 * <p>
	 *
	 * @param: nothing
	 * @return: nothing
	 */
	public void CentreDrawing()
	{
		// Puts the image centre at the middle of the Drawing panel.
		dCentre.x = drawing.getWidth() / 2;
		dCentre.y = drawing.getHeight() / 2;
		drawing.Repaint();
	}

	/**
	 * Accepts a user name only if an entry of that name, ignoring case, exists under
	 * projectFolder/Measurements. It then saves and closes this drawing and moves on through
	 * NextDrawing for that user.
	 */
	public void ChangeUser()
	{
		String newUser = JOptionPane.showInputDialog(dtp, "Enter the USER Name");
		File f = new File(projectFolder + "/Measurements");
		File fileList[] = f.listFiles();
		for (int ct = 0; ct < fileList.length; ct++)
		{
			if (newUser.equalsIgnoreCase(fileList[ct].getName()))
			{
				LMessage.Inform(dtp, "Change to user '" + newUser + "' successful");
				NextDrawing(newUser);
				return;
			}
		}
		LMessage.Inform(dtp, "No such user");
	}

	/**
	 * Disposes the frame unless the program is shutting down, then releases everything else
	 * through dispose.
	 */
	public void Close()
	{
		try
		{
			if (!Constants.shuttingDown)
			{
				dtp.dispose();
			}
			dispose();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * A drawing on a second or later monitor (thisMonitor 1 or more) stays visible.
	 */
	public void Hide()
	{
		try
		{
			if (thisMonitor < 1)
			{
				dtp.setVisible(false);
			}
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("Hide Drawing", e, true);
		}
	}

	public void Show()
	{
		try
		{
			dtp.setVisible(true);
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("Show Drawing", e, true);
		}
	}

	/**
	 * Builds the expected path of the drawing file under projectFolder/Drawings from
	 * drawingInfo.SourceFilename().
	 */
	public String SourceFilename()
	{
		return projectFolder + "Drawings/" + drawingInfo.SourceFilename();
	}

	/**
	 * Stores the measurement file name back on the table and closes its measurement before Done
	 * saves and disposes. parentTable is used at the end because dispose has already cleared
	 * ltable.
	 */
	public void Exit()
	{
		if (ltable != null)
		{
			ltable.td.btd.mffName = vjmFilename;
			ltable.CloseMeasurement();
		}
		Done();
		parentTable.lwindow.toFront();
	}

	/**
	 * With no drawing loaded only the frame is disposed. Otherwise saveFolder is created if
	 * needed, the measurements are written, and everything is released through Close.
	 */
	public void Done()
	{
		try
		{
			if ((sourceFile == null) || (sourceFile.length() == 0))
			{
				dtp.dispose();
				return;
			}
			FileUtilities_2.CreateFolder(saveFolder);
			SaveMeasurements(saveFolder);
			Close();
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("Done()", e, true);
		}
	}

	/**
	 * Stacks hDistance, vDistance and lDistance in one column on the control strip, each 60 by 14
	 * pixels.
	 */
	public void AddDistancePanel()
	{
		distancePanel.setPreferredSize(new Dimension(60, 50));
		distancePanel.setLayout(new GridLayout(3, 1));
		distancePanel.setOpaque(false);
		hDistance.setPreferredSize(new Dimension(60, 14));
		vDistance.setPreferredSize(new Dimension(60, 14));
		lDistance.setPreferredSize(new Dimension(60, 14));
		hDistance.setFont(Constants.buttonFont);
		vDistance.setFont(Constants.buttonFont);
		lDistance.setFont(Constants.buttonFont);
		distancePanel.add(hDistance);
		distancePanel.add(vDistance);
		distancePanel.add(lDistance);
		controlPanel.add(distancePanel);
	}

	/**
	 * Creates main panel for controlling measurements
	 * <p>
	 *
	 * @param: nothing
	 * @return: nothing
	 */
	public void CreateControlPanel()
	{
		Dimension rightPanelDimension = new Dimension(40, 40);
		Font font = new Font("Arial", Font.PLAIN, 9);
		Color bgd = new Color(255, 255, 200);
		Color opaqueBackground = new Color(0, 0, 0, 0);
		JPanel panelA = new JPanel();
		JPanel panelC = new JPanel();
		try
		{
			// The cross-hair image is drawn over the magnifier view.
			crossHair = Toolkit.getDefaultToolkit().createImage(Constants.images + "CrossHair.png");
			controlPanel = new JPanel();
			controlPanel.setBackground(bgd);
			controlPanel.setPreferredSize(new Dimension(0, controlPanelHeight));
			controlPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			controlPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);

			AddDistancePanel();

			JPanel subPanel = new JPanel(null);
			subPanel.setPreferredSize(new Dimension(50, 50));
			subPanel.setBackground(opaqueBackground);
			// The close and change-user labels are placed by absolute coordinates in a null-layout
			// panel.
			closeButton = GUI_2.AddLabel(subPanel, 0, 15, 20, 20, Constants.images + "CloseButton1.gif");
			closeButton.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					Exit();
				}
			});
			JLabel changeUser = GUI_2.AddLabel(subPanel, 23, 13, 24, 24, Constants.images + "ChangeUser.gif");
			changeUser.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					ChangeUser();
				}
			});

			controlPanel.add(subPanel);
			JLabel prefsButton = GUI_2.AddLabel(controlPanel, 0, 9, 50, 50, Constants.images + "Preferences.png");
			prefsButton.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					// After the preferences are edited, Activate returns focus to the drawing.
					drawingPreferences.Edit(dtp.getRootPane());
					Activate();
				}
			});

			int size = 80;
			// The Robot is bound to the monitor device chosen by GetScreenDevice.
			robot = new Robot(graphicsDevice);
			magnifyingGlass = new RoundedJPanel(controlPanelHeight, controlPanelHeight, Color.black, Color.white, Color.black)
			{
				// Scales screenShot to magnification × 50 pixels and draws it shifted so its
				// middle fills the 50 pixel panel: at magnification 2 the copy is 100 pixels and
				// is drawn at (-25, -25). The cross-hair is drawn on top. Any failure, such as no
				// screenshot yet, leaves the panel unpainted.
				public void paint(Graphics g)
				{
					try
					{
						int size = magnification * controlPanelHeight;
						int offset = (size - controlPanelHeight) / 2;
						Image image = screenShot.getScaledInstance(size, size, Image.SCALE_SMOOTH);
						g.drawImage(image, -offset, -offset, null);
						g.drawImage(crossHair, 0, 0, controlPanelHeight, controlPanelHeight, null);
					}
					catch (Exception e)
					{
					}
				}
			};
			magnifyingGlass.setPreferredSize(new Dimension(controlPanelHeight, controlPanelHeight));
			// size adds up control widths for the preferred sizes set further down.
			size += controlPanelHeight;
			magnifyingGlass.setBorder(BorderFactory.createLineBorder(Color.black));
			controlPanel.add(magnifyingGlass);

			subPanel = new JPanel(null);
			JSlider jsl = new JSlider(JSlider.VERTICAL, 1, 5, magnification);
			subPanel.setBorder(BorderFactory.createRaisedBevelBorder());
			jsl.setPreferredSize(new Dimension(10, controlPanelHeight - 2));
			size += 12;
			jsl.setToolTipText("Modify Magnification Factor");
			jsl.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					magnification = ((JSlider) e.getSource()).getValue();
					magnifyingGlass.repaint();
					Activate();
				}
			});
			controlPanel.add(jsl);
			LImage li = new LImage(32, 32, Constants.images + "rotate.png");
			size += 34;
			li.setToolTipText("<html>Rotate 90\u00B0 Clockwise<br>Rotate 90\u00B0 Anticlockwise (with CTRL pressed)</html>");
			li.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					// A plain click turns clockwise, 0 → 90 → 180 → -90 → 0; with the meta
					// modifier the cycle runs the other way. The Drawing is then repainted at the
					// new angle.
					if ((me.getModifiers() & InputEvent.META_MASK) != 0)
					{
						switch (angleOfRotation)
						{
							case 0:
								angleOfRotation = -90;
								break;
							case -90:
								angleOfRotation = 180;
								break;
							case 180:
								angleOfRotation = 90;
								break;
							case 90:
								angleOfRotation = 0;
								break;
						}
					}
					else
					{
						switch (angleOfRotation)
						{
							case 0:
								angleOfRotation = 90;
								break;
							case 90:
								angleOfRotation = 180;
								break;
							case 180:
								angleOfRotation = -90;
								break;
							case -90:
								angleOfRotation = 0;
								break;
						}
					}
					drawing.Repaint(true);
					Activate();
				}
			});
			li.setVisible(true);
			controlPanel.add(li);
			li = new LImage(40, 40, Constants.images + "Zoom In.png");
			size += 42;
			li.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					// Zoom in lowers reduction by 0.1, not below 0.1, or halves it with the meta
					// modifier. The offsets move by half the change times the image size: going
					// from 1.0 to 0.9 on a 2000 pixel wide image changes offsetx by -0.1 × 1000 =
					// -100.
					double cr = reduction;
					if ((me.getModifiers() & InputEvent.META_MASK) != 0)
					{
						reduction /= 2;
					}
					else
					{
						reduction = Math.max(0.1, reduction - .1);
					}
					drawing.offsetx += (reduction - cr) * drawing.image.getWidth() / 2;
					drawing.offsety += (reduction - cr) * drawing.image.getHeight() / 2;
					drawing.Repaint(true);
					Activate();
				}
			});
			controlPanel.add(li);
			li = new LImage(28, 28, Constants.images + "Zoom Out.png");
			size += 30;
			li.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					double cr = reduction;
					// A meta-click restores the original zoom and offsets; a plain click raises
					// reduction by 0.1 and shifts the offsets as zoom in does.
					if ((me.getModifiers() & InputEvent.META_MASK) != 0)
					{
						reduction = originalReduction;
						drawing.offsetx = drawing.originalOffsetx;
						drawing.offsety = drawing.originalOffsety;
						drawing.Repaint(true);
					}
					else
					{
						reduction += .1;
						drawing.offsetx += (reduction - cr) * drawing.image.getWidth() / 2;
						drawing.offsety += (reduction - cr) * drawing.image.getHeight() / 2;
						drawing.Repaint(true);
					}
					Activate();
				}
			});
			controlPanel.add(li);

			// Saves this drawing and moves on through NextDrawing for the same user.
			LImage nextDrawing = new LImage(32, 32, Constants.images + "Plan.png");
			size += 34;
			nextDrawing.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent ae)
				{
					NextDrawing(userName);
				}
			});
			nextDrawing.setBorder(BorderFactory.createLineBorder(Color.black));
			controlPanel.add(nextDrawing);
			colourPanel = new JPanel();
			colourPanel.setPreferredSize(new Dimension(32, 32));
			size += 34;
			colourPanel.setBorder(BorderFactory.createLineBorder(Color.black));
			colourPanel.setBackground(drawingColour);
			colourPanel.setToolTipText(screenID);
			colourPanel.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					// The popup offers a free colour choice and a submenu of the named colours
					// from drawingPreferences.cl whose descriptions are not empty.
					JMenu colourList = new JMenu("From Colour Legend");
					JMenuItem chooseColour = new JMenuItem("From Pallette");
					JPopupMenu pum = new JPopupMenu("Colour Chooser");
					chooseColour.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ae)
						{
							Color chosen = JColorChooser.showDialog(controlPanel, "Choose Drawing Colour", drawingColour);
							// A cancelled chooser returns null, which keeps the previous colour.
							drawingColour = (chosen != null) ? chosen : drawingColour;
							colourPanel.setBackground(drawingColour);
						}
					});
					pum.add(chooseColour);
					ActionListener al = new ActionListener()
					{
						public void actionPerformed(ActionEvent ae)
						{
							JMenuItem mi = (JMenuItem) ae.getSource();
							String d = mi.getText();
							// The chosen item is matched against the descriptions by its text, so
							// two entries with the same text resolve to the later one.
							for (int ct = 0; ct < 16; ct++)
							{
								if (drawingPreferences.cl.description[ct].equals(d))
								{
									drawingColour = drawingPreferences.cl.colour[ct];
									colourPanel.setBackground(drawingColour);
								}
							}
						}
					};
					for (int ct = 0; ct < 15; ct++)
					{
						if (drawingPreferences.cl.description[ct].length() > 0)
						{
							JMenuItem mi = new menuItem(drawingPreferences.cl.description[ct], GUI_2.ColourIcon(32, 32, drawingPreferences.cl.colour[ct]), null);
							mi.addActionListener(al);
							colourList.add(mi);
						}
					}
					pum.add(colourList);
					Point menuLocation = me.getPoint();
					pum.show(colourPanel, menuLocation.x, menuLocation.y);
					Activate();
				}
			});
			controlPanel.add(colourPanel);
			LImage jp = new LImage(32, 32, Constants.images + "Printer.gif");
			size += 34;
			jp.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					drawing.Print();
					Activate();
				}
			});
			controlPanel.add(jp);

			subPanel.setPreferredSize(new Dimension(size + 4, controlPanelHeight - 2));
			panelA.add(subPanel);
			panelA.setPreferredSize(new Dimension(size + 52, controlPanelHeight - 2));
			size = 0;

			subPanel = new JPanel(null);
			// The four arrows and the centre button sit in a cross inside this null-layout panel.
			subPanel.setPreferredSize(new Dimension(52, 50));
			subPanel.setBackground(opaqueBackground);
			size += 56;
			subPanel.setToolTipText("Click an Arrow to incrementally move<br>CTRL+click the arrow to move to the corresponding boundary");
			li = new LImage(16, 16, Constants.images + "Uparrow.png");
			li.setBounds(18, 0, 16, 16);
			li.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent ae)
				{
					// A plain click moves the image centre 100 pixels down the panel. With the
					// meta modifier the centre goes to half the shown image height, which puts the
					// image's top edge at the panel's top.
					if ((ae.getModifiers() & InputEvent.META_MASK) != 0)
					{
						dCentre.y = (int) ((drawing.image.getHeight() / 2) * GetScalingAdjustment());
					}
					else
					{
						dCentre.y += 100;
					}
					drawing.Repaint();
					Activate();
				}
			});
			subPanel.add(li);
			li = new LImage(16, 16, Constants.images + "Downarrow.png");
			li.setBounds(18, 33, 16, 16);
			li.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent ae)
				{
					// With the meta modifier the image's bottom edge goes to the panel's bottom; a
					// plain click moves the image up 100 pixels.
					if ((ae.getModifiers() & InputEvent.META_MASK) != 0)
					{
						dCentre.y = (int) (drawing.getHeight() - ((drawing.image.getHeight() / 2) * GetScalingAdjustment()));
					}
					else
					{
						dCentre.y -= 100;
					}
					drawing.Repaint();
					Activate();
				}
			});
			subPanel.add(li);
			li = new LImage(16, 16, Constants.images + "Leftarrow.png");
			li.setBounds(0, 17, 16, 16);
			li.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent ae)
				{
					// With the meta modifier the image's left edge goes to the panel's left side;
					// a plain click moves the image 100 pixels right.
					if ((ae.getModifiers() & InputEvent.META_MASK) != 0)
					{
						dCentre.x = (int) ((drawing.image.getWidth() / 2) * GetScalingAdjustment());
					}
					else
					{
						dCentre.x += 100;
					}
					drawing.Repaint();
					Activate();
				}
			});
			subPanel.add(li);
			li = new LImage(16, 16, Constants.images + "Rightarrow.png");
			li.setBounds(36, 17, 16, 16);
			li.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent ae)
				{
					// With the meta modifier the image's right edge goes to the panel's right
					// side; a plain click moves the image 100 pixels left.
					if ((ae.getModifiers() & InputEvent.META_MASK) != 0)
					{
						dCentre.x = (int) (drawing.getWidth() - ((drawing.image.getWidth() / 2) * GetScalingAdjustment()));
					}
					else
					{
						dCentre.x -= 100;
					}
					drawing.Repaint();
					Activate();
				}
			});
			subPanel.add(li);
			li = new LImage(24, 24, Constants.images + "PlainRoundButton.png");
			li.setBounds(14, 13, 24, 24);
			li.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent ae)
				{
					CentreDrawing();
					Activate();
				}
			});
			subPanel.add(li);
			controlPanel.add(subPanel);

			// The selected index becomes measuringMode directly, which relies on the order of
			// jrbText.
			measureType = new LComboBox(80, 20, new Vector(Arrays.asList(jrbText)), 0, new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					measuringMode = measureType.getSelectedIndex();
					Activate();
				}
			});
			controlPanel.add(measureType);

			cbMP = new JCheckBox("Perimeter", perimeterFlag);
			cbMP.setSize(60, 20);
			cbMP.setBackground(bgd);
			cbMP.setFont(font);
			cbMP.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Toggles perimeterFlag, which ProcessMeasure reads for area and rectangle
					// results.
					perimeterFlag = !perimeterFlag;
					Activate();
				}
			});
			controlPanel.add(cbMP);
			size += 110;
			JLabel jl;
			JPanel scalePanel = new JPanel(new BorderLayout());
			scalePanel.setPreferredSize(new Dimension(64, 40));
			size = 66;
			jl = new LLabel("HScale", 64, 20, SwingConstants.CENTER, bgd);
			scalePanel.add(jl, BorderLayout.NORTH);
			hscaler = new JButton("Scale NOT SET");
			hscaler.setPreferredSize(new Dimension(64, 20));
			hscaler.setFont(new Font("Arial", Font.PLAIN, 9));
			hscaler.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// The combo box returns to No, then scale mode is entered for the horizontal
					// scale (whichScale 0).
					measureType.setSelectedIndex(0);
					whichScale = 0;
					Activate();
					MeasureScale();
				}
			});
			scalePanel.add(hscaler, BorderLayout.CENTER);
			controlPanel.add(scalePanel);
			scalePanel = new JPanel(new BorderLayout());
			scalePanel.setPreferredSize(new Dimension(64, 40));
			size += 66;
			jl = new LLabel("VScale", 64, 20, SwingConstants.CENTER, bgd);
			scalePanel.add(jl, BorderLayout.NORTH);
			vscaler = new JButton("Scale NOT SET");
			vscaler.setPreferredSize(new Dimension(64, 20));
			vscaler.setFont(new Font("Arial", Font.PLAIN, 9));
			vscaler.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					measureType.setSelectedIndex(0);
					whichScale = 1;
					Activate();
					MeasureScale();
				}
			});
			scalePanel.add(vscaler, BorderLayout.CENTER);
			controlPanel.add(scalePanel);
			JPanel tempPanel = new JPanel(new BorderLayout());
			tempPanel.add(new LLabel("Comment", 60, 25, SwingConstants.CENTER, bgd), BorderLayout.NORTH);
			// Text typed here is attached to the next measurement by HandleDimension, which then
			// clears it.
			comments = new JTextArea("");
			comments.setPreferredSize(new Dimension(100, 25));
			size += 102;
			comments.setBorder(BorderFactory.createLoweredBevelBorder());
			comments.setLineWrap(true);
			comments.setWrapStyleWord(true);
			tempPanel.add(comments, BorderLayout.CENTER);
			controlPanel.add(tempPanel);
			extras = new JLabel();
			extras.setPreferredSize(new Dimension(16, 16));
			size += 18;
			extras.setBackground(Color.red);
			extras.setIcon(new LIcon(Constants.images + "RightArrow.png", 16, 16));
			extras.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent me)
				{
					// Shows or hides the extra-dimensions panel. While it is shown, extrasFlag
					// makes HandleDimension add its width, depth and factor entries.
					extrasFlag = !extrasFlag;
					if (extrasFlag)
					{
						extrasPanel.setVisible(true);
						extras.setIcon(new LIcon(Constants.images + "LeftArrow.png", 16, 16));
					}
					else
					{
						extrasPanel.setVisible(false);
						extras.setIcon(new LIcon(Constants.images + "RightArrow.png", 16, 16));
					}
					Activate();
				}
			});
			controlPanel.add(extras);
			extrasPanel = new ConstantsDrawingPanel();
			extrasPanel.setPreferredSize(new Dimension(150, 48));
			size += 150;
			// The extra panel's text fields are kept in these fields for HandleDimension to read.
			jtDimWidth = extrasPanel.cWidth;
			jtDimDepth = extrasPanel.cDepth;
			jtDimFactor = extrasPanel.cFactor;
			extrasPanel.setVisible(false);
			controlPanel.add(extrasPanel);
			panelC.setPreferredSize(new Dimension(size + 50, 50));
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("CreateControlPanel", e, true);
		}
	}

	/**
	 * PDF drawings use a factor of 1.0 here; other images use the Drawing's drawingScale to
	 * convert between image pixels and shown pixels.
	 */
	public double GetScalingAdjustment()
	{
		if (drawing.isPDF)
		{
			return 1.0;
		}
		return drawing.drawingScale;
	}

	/**
	 * Render polygon onto the image
	 * <p>
	 *
	 * @param: nothing
	 * @return: nothing
	 */
	public void DrawPolygon()
	{
		// Clears the Drawing's area and draws the open shape in red straight on the component,
		// with a light grey line from the last point back to the first as a preview of the closed
		// outline. It bypasses paint, so the next repaint removes it.
		try
		{
			Graphics g = drawing.getGraphics();
			Rectangle r = drawing.getBounds();
			g.setColor(Color.red);
			g.clearRect(r.x, r.y, r.width, r.height);
			int ct;
			for (ct = 0; ct < pointCount - 1; ct++)
			{
				g.drawLine(points[ct].x, points[ct].y, points[ct + 1].x, points[ct + 1].y);
			}
			g.setColor(Color.lightGray);
			g.drawLine(points[ct].x, points[ct].y, points[0].x, points[0].y);
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("DrawPolygon()", e, true);
		}
	}

	/**
	 * Selects the monitor used to view the drawing. With more than one monitor the user
	 * drags a dialog onto the monitor to use, otherwise the default monitor is selected.
	 *
	 * @param: nothing
	 * @return: nothing
	 */
	public void GetScreenDevice()
	{
		try
		{
			int numberOfMonitors;
			if ((numberOfMonitors = Utilities.NumberOfMonitors()) > 1)
			{
				// The modal dialog opens on the last monitor. setVisible blocks until Enter
				// presses the default button, whose listener disposes the dialog; the dialog's
				// configuration then tells which monitor it was dragged to.
				JDialog jd = new JDialog((JFrame) null, "Initial Measuring Setup", true, Utilities.GetGraphicsConfiguration(numberOfMonitors - 1));
				jd.setSize(400, 400);
				JButton jb = new JButton("<html>Drag this Dialog onto the monitor to use to view the Drawing, then press ENTER.<br><br>DO NOT DISCONNECT THIS MONITOR BEFORE EXITING EstimatorVJ</html>");
				jb.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						jd.dispose();
					}
				});
				jd.add(jb);
				jd.getRootPane().setDefaultButton(jb);
				jd.setVisible(true);
				graphicsConfiguration = jd.getGraphicsConfiguration();
				graphicsDevice = graphicsConfiguration.getDevice();
				screenBounds = graphicsConfiguration.getBounds();
				screenID = graphicsConfiguration.getDevice().getIDstring();
				Constants.setMeasuringDevice = false;
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice[] gs = ge.getScreenDevices();
				// Finds the monitor's index by comparing configuration objects by identity.
				for (int ct = 0; ct < gs.length; ct++)
				{
					GraphicsConfiguration gc[] = gs[ct].getConfigurations();
					for (int gct = 0; gct < gc.length; gct++)
					{
						if (gc[gct] == graphicsConfiguration)
						{
							thisMonitor = ct;
						}
					}

				}
				jd.dispose();
			}
			else
			{
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				graphicsDevice = ge.getDefaultScreenDevice();
				graphicsConfiguration = graphicsDevice.getDefaultConfiguration();
				screenBounds = graphicsConfiguration.getBounds();
				// With one monitor the ID comes from toString, unlike the getIDstring used above.
				// IDs saved under one setup may therefore not match the other, and LoadVJM then
				// sets setScale.
				screenID = graphicsConfiguration.getDevice().toString();
				Constants.setMeasuringDevice = false;
			}
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("GetScreenDevice()", e, true);
		}
	}

	/**
	 * Handle any dimension that was measured on the drawing.
	 * <p>
	 *
	 * @param: String dim            - dimension measured
	 * @param: MeasurementObject mo  - the measurement marked on the drawing
	 * @param: boolean addToUndo     - whether the measurement can be undone
	 * @return: nothing
	 */
	public void HandleDimension(String dim, MeasurementObject mo, boolean addToUndo)
	{
		try
		{
			// The ID is '::' plus the current time in milliseconds, in hex; it is passed with the
			// row to drawing.AddDwgID.
			String id = "::" + Long.toHexString(System.currentTimeMillis());
			String theComment = comments.getText();
			int wsrow = ltable.table.getSelectedRow();
			int wscolumn = ltable.table.convertColumnIndexToModel(ltable.table.getSelectedColumn());
			if ((wsrow < 0) || (wscolumn < 0))
			{
				LMessage.Inform("An Unexpected condition has been met<br>Please reselect the cell in the worksheet<br>to receive the next measurement");
				return;
			}
			mo.comment = theComment;
			// Lines are recorded on the drawing only and are not written to the worksheet.
			if (mo.type == MeasurementObject.lineType)
			{
				measurements.add(mo);
				if (addToUndo)
				{
					undoMeasurements.add(mo);
				}
				return;
			}
			if (dim.length() == 0)
			{
				return;
			}
			// Outside the qwus_fl module type, the value goes into another table. The QTY cell is
			// double-clicked, ltable switches to the table returned by that cell's ParentTable,
			// and the value goes to column 0 of its selected row.
			if (ltable.td.btd.moduleType != Constants.qwus_fl)
			{
				int qtyColumn = ltable.td.FindViewColumn("QTY");
				ltable.table.setColumnSelectionInterval(qtyColumn, qtyColumn);
				ltable.DoubleClicked();
				ltable = ((TableData) ltable.td.Cell(ltable.table.getSelectedRow(), ltable.td.cp.QtyColumn)).ParentTable();
				ltable.Activate();
				wsrow = ltable.table.getSelectedRow();
				wscolumn = 0;
				dtp.toFront();
				drawing.requestFocusInWindow();
			}
			mo.id = id;
			mo.dim = dim;
			mo.comment = theComment;
			mo.extrasFlag = extrasFlag;
			ltable.InsertLine();
			// With extras shown, qwus_fl tables that have DIM2 and DIM3 columns get the width and
			// depth in those columns. Other tables get them multiplied into the text, so 4 with a
			// width of 2 becomes '4 * 2'.
			if (extrasFlag)
			{
				int widthColumn = ltable.td.cp.FindColumn("DIM2");
				int depthColumn = ltable.td.cp.FindColumn("DIM3");
				mo.dimWidth = jtDimWidth.getText();
				mo.dimDepth = jtDimDepth.getText();
				if ((ltable.td.btd.moduleType == Constants.qwus_fl) && ((widthColumn > -1) && (depthColumn > -1)))
				{
					ltable.tableModel.setValueAt(mo.dimWidth, wsrow, widthColumn);
					ltable.tableModel.setValueAt(mo.dimDepth, wsrow, depthColumn);
				}
				else
				{
					if (mo.dimWidth.length() > 0)
					{
						dim += " * " + mo.dimWidth;
					}
					if (mo.dimDepth.length() > 0)
					{
						dim += " * " + mo.dimDepth;
					}
				}
			}
			drawing.AddDwgID(id, wsrow);
			int commentCol;
			// A comment goes to the COMMENTS column in qwus_fl tables; otherwise it is appended to
			// the value after ';'.
			if (theComment.length() > 0)
			{
				commentCol = ltable.td.cp.FindColumn("COMMENTS");
				if (ltable.td.btd.moduleType == Constants.qwus_fl)
				{
					if (commentCol > -1)
					{
						ltable.tableModel.setValueAt(theComment, wsrow, commentCol);
					}
				}
				else
				{
					dim += ";" + theComment;
				}
			}
			ltable.tableModel.setValueAt(dim, wsrow, wscolumn);
			ltable.td.SetAsAltered();
			ltable.NextLine();
			// With requestTags set, the tag prompt opens 5 pixels below the measurement, shifted
			// right by half its horizontal span when the measurement has an end point.
			if (drawingPreferences.requestTags)
			{
				Point pt = mo.GetLocation(drawing);
				pt.x += (mo.b != null) ? (mo.b.x - mo.a.x) / 2 : 0;
				pt.y += 5;
				mo.tag = LMessage.Request(drawing, "Enter the TAG for this Measurement", "", pt);
			}
			// Measurements are added to the undo list only when addToUndo is set.
			measurements.add(mo);
			if (addToUndo)
			{
				undoMeasurements.add(mo);
			}
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("HandleDimension()", e, true);
		}
		finally
		{
			// The comment field is cleared after every attempt, including the early returns.
			comment = "";
			comments.setText(comment);
			drawing.requestFocusInWindow();
		}
	}

	/**
	 * Controller to handle each dimension marked on drawing
	 * <p>
	 *
	 * @param: String dimLength, dimWidth, dimDepth, dimFactor - dimensions measured
	 * @param: MeasurementObject mo - the measurement marked on the drawing
	 * @param: boolean addToUndo    - whether the measurement can be undone
	 * @return: nothing
	 */
	public void HandleDimension(String dimLength, String dimWidth, String dimDepth, String dimFactor, MeasurementObject mo, boolean addToUndo)
	{
		try
		{
			String id = "::" + Long.toHexString(System.currentTimeMillis());
			String theComment = comments.getText();
			int wsrow = ltable.table.getSelectedRow();
			int wscolumn = ltable.table.convertColumnIndexToModel(ltable.table.getSelectedColumn());
			if ((wsrow < 0) || (wscolumn < 0))
			{
				LMessage.Inform("An Unexpected condition has been met<br>Please reselect the cell in the worksheet<br>to receive the next measurement");
				return;
			}
			mo.comment = theComment;
			if (mo.type == MeasurementObject.lineType)
			{
				measurements.add(mo);
				if (addToUndo)
				{
					undoMeasurements.add(mo);
				}
				return;
			}
			// Comment measurements keep their text as the tag and carry no comment; they are not
			// written to the worksheet.
			if (mo.type == MeasurementObject.commentType)
			{
				mo.tag = mo.comment;
				mo.comment = "";
				measurements.add(mo);
				if (addToUndo)
				{
					undoMeasurements.add(mo);
				}
				return;
			}
			// A null length records nothing, while an empty one still writes a row.
			if (dimLength == null)
			{
				return;
			}
			if (ltable.td.btd.moduleType != Constants.qwus_fl)
			{
				int qtyColumn = ltable.td.FindViewColumn("QTY");
				ltable.table.setColumnSelectionInterval(qtyColumn, qtyColumn);
				ltable.DoubleClicked();
				ltable = ((TableData) ltable.td.Cell(ltable.table.getSelectedRow(), ltable.td.cp.QtyColumn)).ParentTable();
				ltable.Activate();
				wsrow = ltable.table.getSelectedRow();
				wscolumn = 0;
				dtp.toFront();
				drawing.requestFocusInWindow();
			}
			int lengthColumn = ltable.td.cp.FindColumn("DIM1");
			int widthColumn = ltable.td.cp.FindColumn("DIM2");
			int depthColumn = ltable.td.cp.FindColumn("DIM3");
			int factorColumn = ltable.td.cp.FindColumn("FACTOR");
			int commentColumn = ltable.td.cp.FindColumn("COMMENTS");
			mo.id = id;
			// mo.dim takes the dim field set by ProcessMeasure or a Calculate method, not
			// dimLength.
			mo.dim = dim;
			ltable.InsertLine();
			// With extras shown, each panel value fills an empty dimension or is multiplied onto a
			// given one: a dimWidth of '2' with a panel width of '3' becomes '2 * 3'.
			if (extrasFlag)
			{
				if (dimWidth.length() == 0)
				{
					dimWidth = jtDimWidth.getText();
				}
				else
				{
					if (jtDimWidth.getText().length() > 0)
					{
						dimWidth += " * " + jtDimWidth.getText();
					}
				}
				if (dimDepth.length() == 0)
				{
					dimDepth = jtDimDepth.getText();
				}
				else
				{
					if (jtDimDepth.getText().length() > 0)
					{
						dimDepth += " * " + jtDimDepth.getText();
					}
				}
				if (dimFactor.length() == 0)
				{
					dimFactor = jtDimFactor.getText();
				}
				else
				{
					if (jtDimFactor.getText().length() > 0)
					{
						dimFactor += " * " + jtDimFactor.getText();
					}
				}
			}
			mo.dimWidth = dimWidth;
			mo.dimDepth = dimDepth;
			drawing.AddDwgID(id, wsrow);
			double valueColumnAdjustment = -ltable.td.btd.columnTotals[ltable.td.cp.ValueColumn()];
			// Each part goes to its own DIM1, DIM2, DIM3 or FACTOR column. RecalculateRow and
			// RecalculateParentRow then update the computed values.
			ltable.tableModel.setValueAt(dimLength, wsrow, lengthColumn);
			ltable.tableModel.setValueAt(dimWidth, wsrow, widthColumn);
			ltable.tableModel.setValueAt(dimDepth, wsrow, depthColumn);
			ltable.tableModel.setValueAt(dimFactor, wsrow, factorColumn);
			if (theComment.length() > 0)
			{
				ltable.tableModel.setValueAt(theComment, wsrow, commentColumn);
			}
			ltable.tableModel.RecalculateRow(wsrow, -1, false);
			valueColumnAdjustment += ltable.td.btd.columnTotals[ltable.td.cp.ValueColumn()];
			ltable.tableModel.RecalculateParentRow();
			ltable.td.SetAsAltered();
			ltable.NextLine();
			if (drawingPreferences.requestTags)
			{
				Point pt = mo.GetLocation(drawing);
				pt.x += (mo.b != null) ? (mo.b.x - mo.a.x) / 2 : 0;
				pt.y += 5;
				mo.tag = LMessage.Request(drawing, "Enter the TAG for this Measurement", "", pt);
			}
			measurements.add(mo);
			if (addToUndo)
			{
				undoMeasurements.add(mo);
			}
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("HandleDimension()", e, true);
		}
		finally
		{
			comment = "";
			comments.setText(comment);
			drawing.requestFocusInWindow();
		}
	}

	/**
	 * Allows for an area to be estimated by marking out a polygon
	 * <p>
	 *
	 * @param: nothing
	 * @return: nothing
	 */
	public void MeasureArea()
	{
		SetMode(areaMode);
	}

	/**
	 * Asks the user to mark a known length, from which the Drawing's scale factor is set
	 * <p>
	 *
	 * @param: nothing
	 * @return: nothing
	 */
	public void MeasureScale()
	{
		// whichScale must be set by the caller before this, since ProcessMeasure reads it when the
		// marked length is entered.
		if (whichScale == 0)
		{
			LMessage.Inform(dtp, "<html>Mark a known HORIZONTAL length on the drawing<br>NOTE: This will also set the VERTICAL scale</html>");
		}
		else
		{
			LMessage.Inform(dtp, "<html>Mark a known VERTICAL length on the drawing<br>NOTE: This will not affect the HORIZONTAL scale</html>");
		}
		SetMode(scaleMode);
	}

	/**
	 * Switches to measuring a rectangle given two selected points
	 * <p>
	 *
	 * @param: nothing
	 * @return: nothing
	 */
	public void MeasureRectangle()
	{
		SetMode(rectangleMode);
	}

	public void SaveMeasurements()
	{
		SaveMeasurements(saveFolder);
	}

	/**
	 * Serialises the measurements Vector into folder under the file name of vjmFilename, so
	 * LoadVJM can read it back with element 0 as the DrawingInfo. Errors are reported, not thrown.
	 */
	public void SaveMeasurements(String folder)
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		String mfile = folder + "/" + FileUtilities_2.GetPathFilename(vjmFilename);
		try
		{
			fos = new FileOutputStream(mfile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(measurements);
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("Cannot save Measurements", e, true);
		}
		finally
		{
			try
			{
				if (oos != null)
				{
					oos.close();
				}
				fos.close();
			}
			catch (Exception e1)
			{
			}
		}
	}

	/**
	 * Sets up a measuring mode and brings the drawing to the front
	 * <p>
	 *
	 * @param: int mode - the measuring mode
	 * @return: nothing
	 */
	public void SetMode(int mode)
	{
		try
		{
			measuringMode = mode;
			// Clears dim and pointCount so the next click starts a new shape; polygon is not reset
			// here.
			dim = "";
			pointCount = 0;
			dtp.setVisible(true);
			dtp.toFront();
			drawing.requestFocusInWindow();
			drawing.SetCursor();
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("SetMode()", e, true);
		}
	}

	public void ToFront()
	{
		try
		{
			dtp.toFront();
		}
		catch (Exception e)
		{
			LMessage.ExceptionError("CToFront()", e, true);
		}
	}

	/**
	 * Updates the Magnifying window with the changes in <b>drawingPreferences</b>
	 * changed by the user.
	 * @param: nothing
	 * @return:nothing
	 */

	public void UpdateMagnifyingGlass()
	{
		// mg.setVisible receives true only when both mgAlwaysVisible and mgOn are set, because the
		// mgOn check below overrides the first choice.
		if (drawingPreferences.mgAlwaysVisible)
		{
			mg.setVisible(true);
		}
		else
		{
			mg.setVisible(false);
		}
		if (!drawingPreferences.mgOn)
		{
			mg.setVisible(false);
		}
		mg.SetSize(drawingPreferences.mgSize, drawingPreferences.mgSize);
		mg.SetScale(drawingPreferences.mgPower);
		mg.SetStatus(drawingPreferences.mgOn, drawingPreferences.mgAlwaysVisible);
	}
}
