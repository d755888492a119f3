/*
 * Lets the user measure lengths, rectangles and polygon areas by clicking on a full-screen glass
 * pane laid over the drawing, and writes each result into the selected cell of an LTable. Measure
 * records the target row and column, sizes the overlay to the screen bounds, builds a small
 * always-on-top control frame and starts in length mode. Mouse clicks collect points into the
 * shared points array and call ProcessMeasure once the mode has enough of them. ProcessMeasure
 * converts pixels to units through the shared scale field, passes the text to HandleDimension and
 * resets the point count, while keys typed on the pane build a comment appended after a semicolon.
 */
package Drawings;

import Common.Convert;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import lwst.LTable;

public class MeasuringScreen
{
LTable ltable;        
JFrame dtp, control;
Component glassPane;
JLabel areaLabel, perimeterLabel, scaler;
JComboBox measureType;
JCheckBox sequential;
JTextArea comments;
Polygon p = new Polygon();
/**
 * Clicked points in order, with pointCount as the number filled, so at most 1000 clicks fit before
 * SetMode or ProcessMeasure resets the count.
 */
Point[] points = new Point[1000];
Point previousPoint, currentPoint;

/**
 * Mode codes compared against measuringMode; their values differ from the combo box order, which
 * the listener maps by an explicit switch.
 */
int  lengthMode = 0, areaMode = 1, scaleMode = 2, rectangleMode = 3, pointCount = 0,
            width = 1200, depth = 800, perimeter, measuringMode,
            controlWidth = 300, controlDepth = 140, row, wsCol;

Rectangle screenBounds;

/**
 * Pixels per drawing unit: every pixel distance is divided by it and every pixel area by its
 * square.
 */
double scale = 50, length, area; 

String dim, comment;

Color panelColour = new Color ( 0, 0, 200);

public MeasuringScreen()
{
    
}
public void Measure(LTable lt)
{
ltable = lt;
// The target cell is fixed here; HandleDimension writes there and then advances row, so later
// results fill the rows below.
row = ltable.table.getSelectedRow();
wsCol = ltable.table.convertColumnIndexToModel(ltable.table.getSelectedColumn());

// Must run before CreateControlPanel and the setBounds calls, which all read screenBounds.
GetScreenDevices();

CreateControlPanel();

dtp = new JFrame();
glassPane = dtp.getGlassPane();
dtp.setUndecorated(true);
dtp.setBounds( screenBounds);
glassPane.setBounds( screenBounds);
dtp.setVisible(true);
glassPane.setVisible(true);

glassPane.addMouseListener(new MouseAdapter()
{

public void mouseClicked(MouseEvent me)
{
    MouseClicked(me);
}
});

glassPane.addKeyListener(new KeyAdapter()
{
    @Override
    public void keyPressed( KeyEvent e)
    {
    int keyCode = e.getKeyCode();
    char c = e.getKeyChar();
    // Escape finishes whatever has been clicked in the current mode and then disposes both frames.
    if(keyCode == KeyEvent.VK_ESCAPE)
    {
        ProcessMeasure();
        Close();
    }
    
    // A typed letter or digit, and a whitespace key code, append the char.
    if(Character.isLetterOrDigit(c))
    {
        comment = comment + c;
        comments.setText(comment);
    }
    if(Character.isWhitespace(keyCode))
    {
        comment = comment + c;
        comments.setText(comment);
    }
    
    // The length check keeps substring from going negative.
    if(keyCode == KeyEvent.VK_BACK_SPACE && comment.length() > 0)
    {
        comment = comment.substring(0, comment.length() - 1);
        comments.setText(comment);
    }
    }
});
MeasureLength();
}



/**
 * Records one click, draws it and a segment from the previous click, then decides whether the mode
 * is complete: rectangle and scale finish on the second point, and length finishes there only when
 * Sequential is ticked; otherwise points keep accumulating until Escape.
 */
public void MouseClicked(MouseEvent me)
{
    Point pt = me.getPoint();
    Graphics g = glassPane.getGraphics();
    points[pointCount] = pt;
    p.addPoint(pt.x, pt.y);
    g.setColor(Color.red);
    g.drawOval(pt.x - 1, pt.y - 1, 2, 2);
    if(pointCount > 0)
        g.drawLine(points[pointCount - 1].x, points[pointCount - 1].y, points[pointCount].x, points[pointCount].y);
    pointCount++;
    if(pointCount > 1)
    {
        if(measuringMode == rectangleMode)
        {
            ProcessMeasure();
            // With Sequential ticked the next rectangle starts at once; otherwise one rectangle
            // ends the session.
            if(sequential.isSelected())
                MeasureRectangle();
            else
                Close();
            return;
        }
        if(measuringMode == scaleMode)
        {
            ProcessMeasure();
            return;
        }
        if(measuringMode == lengthMode)
            if(sequential.isSelected())
            {
                ProcessMeasure();
                MeasureLength();
                return;
            }
    }
    // The fill is redrawn on each new point, so the area polygon grows visibly as it is clicked.
    if(pointCount > 1 && measuringMode == areaMode)
        g.fillPolygon(p);
    previousPoint = currentPoint;
    currentPoint = pt;
}

public void ProcessMeasure()
{
    if(measuringMode == lengthMode)
    {
    CalculateLength();
    // An empty dim means no segment was measured, so nothing is written.
    if(dim.length() > 0)
        HandleDimension(dim);
    }
    if(measuringMode == areaMode)
    {
    CalculateArea();
    if(comment.length() > 0)
        dim = dim + ";" + comment;
    HandleDimension(dim);
    }
    if(measuringMode == scaleMode && pointCount > 1)
    {
    // Only the first two points define the reference length.
    int x = Math.abs(points[1].x - points[0].x),
            y = Math.abs(points[1].y - points[0].y);    
    double l  = Math.sqrt(x*x + y*y);
    if(pointCount > 2)
        JOptionPane.showMessageDialog(glassPane, "Must Mark out a single length");
    else
    {
        String len = JOptionPane.showInputDialog(glassPane, "Enter the Marked length");
        // Scale becomes pixels per unit: a 100-pixel mark entered as 2 gives 50, shown as 1:50.
        scale = l / Double.parseDouble(len);
        scaler.setText("1:" + (int) scale);
    }
    }
    if(measuringMode == rectangleMode && pointCount > 1)
    {
    int x = Math.abs(points[1].x - points[0].x),
            y = Math.abs(points[1].y - points[0].y);    
    // At scale 50, corners 150 by 100 pixels apart give dim "3.0 * 2.0" and an area of 6.0.
    area = x * y / (scale * scale);
    dim = "" + Convert.Round(x / scale, 2, false) + " * " + Convert.Round(y  / scale, 2, false);
    if(comment.length() > 0)
        dim = dim + ";" + comment;
    HandleDimension(dim);
    }
    // Resetting here lets the next clicks start a new measurement; SetMode makes the pane visible
    // again.
    pointCount = 0;
    p.reset();
    glassPane.setVisible(false);
}

/**
 * Counts every glass pane pixel inside the clicked polygon, so the cost grows with the pane's
 * width times height; the local Polygon is built from points and is separate from the field p used
 * for drawing.
 */
public int CalculateArea()
{
    Polygon p = new Polygon();
    area = 0;
    for(int ct = 0; ct < pointCount; ct++)
        p.addPoint(points[ct].x, points[ct].y);
    for(int xc = 0; xc < glassPane.getWidth(); xc++)
        for(int yc = 0; yc < glassPane.getHeight(); yc++)
                if(p.contains(xc, yc))
                    area++;
    // Pixel count over scale squared: 10000 pixels at scale 50 gives 4.0 square units.
    area = area / (scale * scale);
    dim = "" + Convert.Round(area, 2, false);
    return (int) area;
}

public int CalculateLength()
{
    length = 0;
    // Each segment is rounded to two decimals before being added to the total, and dim lists the
    // segments joined by " + ".
    for(int ct = 0; ct < pointCount - 1; ct++)
    {
    int x = points[ct + 1].x - points[ct].x, 
            y = points[ct + 1].y - points[ct].y;
    // For example (0,0) to (30,40) is 50 pixels, which is 1.0 at scale 50.
    double l  = Convert.Round(Math.sqrt(x*x + y*y) / scale, 2, false);
    if(ct > 0)
        dim = dim + " + " + l;
    else
        dim = "" + l;
            
    length  = length + l;
    }
    
    if(comment.length() > 0)
        dim = dim + ";" + comment;
    return (int) length;
}

public void Close()
{
// Measure builds new frames and controls, so the object can be used again after closing.
control.dispose();
dtp.dispose();
measureType = null;
sequential = null;
scaler = null;
comments = null;
}
public void CreateControlPanel()
{
control = new JFrame("Measuring Controls");

control.setLayout(null);
// Places the panel at the top-right corner of the chosen screen, 25 pixels down.
control.setBounds(screenBounds.x + screenBounds.width - controlWidth, 25, controlWidth, controlDepth);
control.setBackground(panelColour);
control.setForeground(Color.white);

JLabel jl = new JLabel("<html>Measure<br>Type</html>");
jl.setBounds(5, 0, 60, 50);
jl.setForeground(Color.white);
jl.setHorizontalAlignment(SwingConstants.RIGHT);
control.add(jl);

measureType = new JComboBox(new String[]{"Length", "Rectangle", "Area", "Set Scale"});
measureType.addActionListener(new ActionListener()
{
    public void actionPerformed(ActionEvent ae)
    {
        @SuppressWarnings("unchecked")
		JComboBox<String> cb = (JComboBox<String>) ae.getSource();
        // Indices follow the list order Length, Rectangle, Area, Set Scale, not the mode
        // constants.
        switch(cb.getSelectedIndex())
        {
        case 0: MeasureLength();
            break;
        case 1: MeasureRectangle();
            break;
        case 2: MeasureArea();
            break;
        case 3: MeasureScale();
        break;
        }
    }

});
measureType.setBounds(70, 5, 150, 30);
control.add(measureType);

sequential = new JCheckBox("Sequential", false);
sequential.setBounds(70, 40, 120, 30);
sequential.setForeground(Color.white);
control.add(sequential);

jl = new JLabel("Scale", SwingConstants.RIGHT);
jl.setBounds(230, 5, 80, 30);
jl.setHorizontalAlignment(SwingConstants.CENTER);
jl.setForeground(Color.white);
control.add(jl);

scaler = new JLabel("1:" + (int) scale);
scaler.setBounds(230, 35, 80, 10);
scaler.setHorizontalAlignment(SwingConstants.CENTER);
scaler.setForeground(Color.white);
control.add(scaler);

jl = new JLabel("Comment");
jl.setBounds(5, 75, 80, 30);
jl.setForeground(Color.white);
control.add(jl);

// Keys are read by the glass pane listener, which overwrites this area's text with the built
// comment.
comments = new JTextArea("");
comments.setBounds(85, 75, controlWidth - 90, 30);
comments.setLineWrap(true);
comments.setWrapStyleWord(true);

control.add(comments);

control.setAlwaysOnTop(true);
control.setVisible(true);
}

/**
 * Repaints from scratch: red segments between consecutive points and a light gray closing segment
 * from the last point back to the first, which needs points[0] to be set.
 */
public void DrawPolygon()
{
    Graphics g = glassPane.getGraphics();
    Rectangle r = glassPane.getBounds();
    g.setColor(Color.red);
    g.clearRect(r.x, r.y, r.width, r.height);
    int ct;
//draw connecting lines    
    for(ct = 0; ct < pointCount - 1; ct++)
        g.drawLine(points[ct].x, points[ct].y, points[ct + 1].x, points[ct + 1].y);

// closing line from the last point back to the first
    g.setColor(Color.lightGray);
    g.drawLine(points[ct].x, points[ct].y, points[0].x, points[0].y);

}

public void GetScreenDevices()
{

 
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        // Later devices and configurations overwrite earlier ones, so screenBounds ends as the
        // last configuration of the last raster screen, and stays null if there is none.
        for (int j = 0; j < gs.length; j++) 
        {
            GraphicsDevice gd = gs[j];
            if(gd.getType() == GraphicsDevice.TYPE_RASTER_SCREEN)
            {
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for (int i=0; i < gc.length; i++) 
                screenBounds =  gc[i].getBounds();

            }
        }
}

public void HandleDimension(String dim)
{

    ltable.SetCell(dim, row, wsCol);
    // With Sequential ticked, the table's NextLine and InsertLine are called before the row
    // counter advances.
    if(sequential.isSelected())
    {
        ltable.NextLine();
        ltable.InsertLine();
    }
    // The row advances even without Sequential, so the next write targets the following row.
    row++;
}

public void MeasureArea()
{
    SetMode(areaMode);
}
public void MeasureLength()
{
    SetMode(lengthMode);
}

public void MeasureScale()
{
    SetMode(scaleMode);
    JOptionPane.showMessageDialog(glassPane, "Mark a known length on the drawing");
}

public void MeasureRectangle()
{
    SetMode(rectangleMode);
}
/**
 * Clears the dimension text, points and comment for a new measurement, and refocuses the glass
 * pane so its key listener receives typing.
 */
public void SetMode(int mode)
{
    measuringMode = mode;
    dim = "";
    pointCount = 0;
    comment = "";
    comments.setText(comment);
    glassPane.setVisible(true);
    glassPane.requestFocusInWindow();
}



}
