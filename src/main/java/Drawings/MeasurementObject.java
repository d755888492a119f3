/*
 * Holds one measurement mark on a drawing and paints it: a point, a line, a filled area or
 * rectangle, a comment, or a perimeter outline. The int type chooses the kind, and the mark's
 * geometry is stored in points a and b, or in a Polygon in obj for area kinds. The PaintObject
 * overloads draw in three coordinate set-ups. The first turns points by a given angle, then scales
 * and offsets them through the three-argument TranslatePoint. The second scales points by
 * drawingScale, places them around the drawing's stored centre with the two-argument
 * TranslatePoint, and adds the tag label through DrawComment. The third draws the raw points under
 * a transform that it undoes at the end.
 */
package Drawings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class MeasurementObject implements Serializable {
    
    public static final long serialVersionUID = 3001;
    
    /**
     * Each PaintObject switch selects on these values; a type with no case there, such as
     * scaleType, draws nothing.
     */
    public static final int numberType = 0;
    public static final int lengthType = 1;
    public static final int areaType = 2;
    public static final int rectangleType = 3;
    public static final int lineType = 4;
    public static final int commentType = 5;
    public static final int scaleType = 9;
    public static final int areaPerimeter = 10;
    public static final int rectanglePerimeter = 11;
    
    public int type; // one of the type constants above
    /**
     * Start point in unscaled drawing coordinates, since every painting path scales it; it is the
     * only point for number and comment marks.
     */
    public Point a;
    /**
     * End point for lines and rectangles.
     */
    public Point b;
    /**
     * Holds a Polygon for the area kinds; the painting code casts it without checking.
     */
    public Object obj;
    public String id;
    public String dim;
    public String comment;
    /**
     * Label drawn by DrawComment; it is empty by default, so nothing is drawn until it is set.
     */
    public String tag;
    public String dimWidth;
    public String dimDepth;
    /**
     * The colour overload of PaintObject replaces this, so a colour passed there stays for later
     * paints.
     */
    public Color drawColour;
    public boolean extrasFlag;

    public MeasurementObject(int type, Object o, Point s, Point e, Color c) {
        this.type = type;
        obj = o;
        a = s;
        b = e;
        drawColour = c;
        tag = "";

    }

    /**
     * Draws the tag only when the drawing's showTags preference is on and the tag is non-empty,
     * centred on the segment's midpoint.
     */
    public void DrawComment(Drawing dwg,Graphics2D g2, int xs, int ys, int xe, int ye) {
        if (dwg.measureFromFile.drawingPreferences.showTags) {
            if (tag != null) {
                if (tag.length() > 0) {

                    // The arctan angle lies between -90 and 90; a vertical segment gives 90 and a
                    // single point gives 0. From (0,0) to (10,10) it is 45.
                    double adjacent = xe - xs;
                    double opposite = ye - ys;
                    double degrees;
                    if (adjacent==0) {
                        if (opposite==0) {
                            degrees = 0;
                        } else
                            degrees = 90;

                    } else
                        degrees = Math.toDegrees(Math.atan(opposite/adjacent));
                    // The midpoint uses int division: xs 10 and xe 15 give 12. DrawText then draws
                    // the lines upright.
                    DrawText(dwg,g2, tag, degrees, xs + (xe - xs) / 2, ys + (ye - ys) / 2);
                }
 
            }
        }
    } // DrawComment
 
    /**
     * Same as DrawComment, but it renders the tag as HTML through DrawTextBox.
     */
    public void DrawCommentBox(Drawing dwg,Graphics2D g2, int xs, int ys, int xe, int ye) {
        if (dwg.measureFromFile.drawingPreferences.showTags) {
            if (tag != null) {
                if (tag.length() > 0) {

                    double adjacent = xe - xs;
                    double opposite = ye - ys;
                    double degrees;
                    if (adjacent==0) {
                        if (opposite==0) {
                            degrees = 0;
                        } else
                            degrees = 90;

                    } else
                        degrees = Math.toDegrees(Math.atan(opposite/adjacent));
                    DrawTextBox(dwg,g2, tag, degrees, xs + (xe - xs) / 2, ys + (ye - ys) / 2);
                }

            }
        }
    } // DrawCommentBox
    
    /**
     * Draws each newline-separated line centred horizontally on the pivot, stacks the lines around
     * it, and then restores the caller's transform.
     */
    public void DrawText(Drawing dwg,Graphics2D g2, String comment, double deg, double pivotx, double pivoty) {
        FontMetrics fm = g2.getFontMetrics();
        AffineTransform current = g2.getTransform();
        AffineTransform at = new AffineTransform(current);
        String[] comments = comment.split("\n");
        int width;
        int height = fm.getHeight();
        int ascent = fm.getMaxAscent();
        int leading = fm.getLeading();
        g2.setColor(Color.darkGray);
        // Full opacity replaces any partial composite that a caller left on g2.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

        for (int ct = 0; ct < comments.length; ct++) {
            width = fm.stringWidth(comments[ct]);
            at.translate(pivotx - width / 2, pivoty + (ct - comments.length / 2) * height);
            g2.setTransform(at);
            // The baseline is at ascent plus leading plus one, so the top of the text sits at the
            // translated point.
            g2.drawString(comments[ct], 0, ascent + leading + 1);

            // Undoes this line's shift so the next line starts from the original transform.
            at.translate( -(pivotx - width / 2), -(pivoty + (ct - comments.length / 2) * height));
        }
        g2.setTransform(current);
    } // DrawText
    
    /**
     * Lays out the comment as HTML in a JTextPane with no parent, then paints it straight into g2.
     * It is centred using the font-metric width of the raw string and the height of one line.
     */
    public void DrawTextBox(Drawing dwg,Graphics2D g2, String comment, double deg, double pivotx, double pivoty) {
        FontMetrics fm = g2.getFontMetrics();
        AffineTransform current = g2.getTransform();
        AffineTransform at = new AffineTransform(current);
        int width = fm.stringWidth(comment);
        int height = fm.getHeight();
        
        JTextPane jtp = new JTextPane() {
            public void paint(Graphics g) {
                super.paint(g);
            }
        };

        jtp.setContentType("text/html");
        jtp.setText("<html>"+comment+"</html>");
        // The pane is in no container, so it is given its preferred size by hand before painting.
        jtp.setSize(jtp.getPreferredSize());
        
        at.translate(pivotx - width/2 , pivoty - height/2); 
        g2.setColor(Color.darkGray);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        g2.setTransform(at);
        jtp.paint(g2);

        // Restores the transform so later drawing on g2 is not shifted.
        g2.setTransform(current);
    } // DrawTextBox

   
    public Point GetLocation(Drawing dwg) {
        // Uses the stored rotation of the drawing and then converts from drawing coordinates to
        // screen coordinates. An area has no point a: the corner of its bounds stands for it.
        Point pt = TranslatePoint((a != null) ? a : ((Polygon) obj).getBounds().getLocation(),dwg,dwg.measureFromFile.angleOfRotation);
        // Converts pt in place from the drawing component's coordinates to screen coordinates.
        SwingUtilities.convertPointToScreen(pt,dwg);
        return (pt);
    } // GetLocation
    
    /**
     * Paints with points turned by degrees and placed by the three-argument TranslatePoint, at a
     * fixed 0.3 opacity; tags are not drawn here.
     */
    public void PaintObject(Graphics g, double sc,int degrees, Drawing dwg) {
        try {
            Graphics2D g2 = (Graphics2D)g;
            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3F);

            // A null a or b leaves its point at (0,0), untranslated.
            Point ta = new Point();
            Point tb = new Point();
            if (a!=null) {
                ta = TranslatePoint(a,dwg,degrees);
            }
            if (b!=null) {
                tb = TranslatePoint(b,dwg,degrees);
            }

            g2.setColor(drawColour);

        // The stroke width follows drawingScale: at 1.5 it is 3; some branches below replace the
        // stroke.
        Stroke stroke = new BasicStroke(2*dwg.drawingScale);
            switch (type) {
                case numberType:         // scaled point
                    g2.setComposite(ac);
                    g2.setStroke(stroke);
                    // A circle of diameter 24*drawingScale centred on the point, so 36 at scale
                    // 1.5.
                    g2.fillOval((int)(ta.x-12*dwg.drawingScale), (int)(ta.y-12*dwg.drawingScale), (int)(24*dwg.drawingScale), (int)(24*dwg.drawingScale));
                    break;
                case lengthType: {       // game point line (length)
                    // Dashed, 4*drawingScale wide, with the dash pattern 8,3,2,3.
                    stroke = new BasicStroke(4*dwg.drawingScale,0,BasicStroke.JOIN_BEVEL,1,new float[] {8,3,2,3},0);
                    g2.setStroke(stroke);
                    // Lines are drawn one pixel above their points, as in the other line branches.
                    g2.drawLine(ta.x, ta.y - 1, tb.x, tb.y - 1);
                } break;
                case areaType: {       // game point polygon (area)
                        Polygon op = (Polygon)obj;
                        Polygon np = new Polygon();
                        Point polypt = new Point();
                        // Each vertex gets the same turn, scale and offset as a and b.
                        for (int ct=0;ct<op.npoints;ct++) {
                            polypt.x = op.xpoints[ct];
                            polypt.y = op.ypoints[ct];

                            polypt = TranslatePoint(polypt,dwg,degrees);
                            np.addPoint(polypt.x,polypt.y);
                        } // for
                    g2.setComposite(ac);
                    g2.fillPolygon(np);
                    // The outline is drawn in a darker colour over the translucent fill.
                    g2.setColor(drawColour.darker());
                    g2.drawPolygon(np);
                } break;
                case rectangleType: {       // scaled rectangle
                    g2.setComposite(ac);
                    // min and abs place the fill whichever corner a and b hold once turned.
                    g2.fillRect(Math.min(ta.x, tb.x) + 2, Math.min(ta.y, tb.y) + 2, Math.abs(tb.x - ta.x), Math.abs(tb.y - ta.y));
                } break;
                case lineType: {       // game point line (no units)
                    g2.setStroke(new BasicStroke(2*dwg.drawingScale));
                    g2.drawLine(ta.x, ta.y - 1, tb.x, tb.y - 1);
                } break;
                case areaPerimeter: {      // scaled polygon
                    Polygon op = (Polygon)obj;
                    Polygon np = new Polygon();
                    Point polypt = new Point();
                    for (int ct=0;ct<op.npoints;ct++) {
                        polypt.x = op.xpoints[ct];
                        polypt.y = op.ypoints[ct];
                        polypt = TranslatePoint(polypt,dwg,degrees);
                        np.addPoint(polypt.x,polypt.y);
                    } // for

                    g2.setComposite(ac);
                    stroke = new BasicStroke(4*dwg.drawingScale,0,1,1,new float[] {12,4,6,4},0);
                    g2.setStroke(stroke);
                    g2.setColor(drawColour.darker());
                    g2.drawPolygon(np);
                } break;
                case rectanglePerimeter: {      // scaled rectangle (with perimeter)
                    g2.setComposite(ac);
                    stroke = new BasicStroke(4*dwg.drawingScale,0,1,1,new float[] {12,4,6,4},0);
                    g2.setStroke(stroke);
                    g2.setColor(drawColour.darker());
                    g2.drawRect(Math.min(ta.x,tb.x), Math.min(ta.y,tb.y), Math.abs(tb.x-ta.x), Math.abs(tb.y-ta.y));
                } break;

            } // switch
        } catch (Exception e) {
        }
    } // PaintObject

    /**
     * Draws at once with the component's own Graphics, which is disposed here because it was
     * obtained here.
     */
    public void PaintObject(Drawing dwg) {
        Graphics g = dwg.getGraphics();
        PaintObject(g, dwg);
        g.dispose();
    } // PaintObject
    
    public void PaintObject(Graphics g, Drawing dwg) {
        try {
            
            Graphics2D g2 = (Graphics2D)g;
            
            // Opacity comes from the drawing preferences instead of the fixed 0.3 used by the
            // other forms.
            float f = (float)dwg.measureFromFile.drawingPreferences.lineOpacity;
            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, f);

            Point ta = new Point();
            Point tb = new Point();
            if (a!=null) {
                // Points are scaled first because the two-argument TranslatePoint only places them
                // and does not scale.
                ta.x = (int)(a.x*dwg.drawingScale);
                ta.y = (int)(a.y*dwg.drawingScale);
            }
            if (b!=null) {
                tb.x = (int)(b.x*dwg.drawingScale);
                tb.y = (int)(b.y*dwg.drawingScale);
            }
            // Applied even when a or b is null, so a missing point lands on a corner of the placed
            // image.
            ta = TranslatePoint(ta, dwg);
            tb = TranslatePoint(tb,dwg);

            g2.setColor(drawColour);
            g2.setStroke(new BasicStroke(2*dwg.drawingScale));
            
            switch (type) {
                case numberType:         // scaled point
                    g2.setComposite(ac);
                    g2.fillOval((int)(ta.x-12*dwg.drawingScale), (int)(ta.y-12*dwg.drawingScale), 
                            (int)(24*dwg.drawingScale), (int)(24*dwg.drawingScale));
                    // Equal start and end points give angle 0, so the tag is centred on the point.
                    DrawComment(dwg,g2, ta.x, ta.y, ta.x, ta.y);
                    break;
                case lengthType: {       // game point line (length)
                    // The line style always comes from the drawing preferences.
                    g2.setStroke(dwg.measureFromFile.drawingPreferences.bs);
                    g2.setComposite(ac);
                    g2.drawLine(ta.x, ta.y - 1, tb.x, tb.y - 1);
                    DrawComment(dwg,g2, ta.x, ta.y - 1, tb.x, tb.y - 1);
                } break;
                case areaType: {       // game point polygon (area)
                        Polygon op = (Polygon)obj;
                        Polygon np = new Polygon();
                        Point polypt = new Point();
                        for (int ct=0;ct<op.npoints;ct++) {
                            polypt.x = (int)(op.xpoints[ct]*dwg.drawingScale);
                            polypt.y = (int)(op.ypoints[ct]*dwg.drawingScale);
                            polypt = TranslatePoint(polypt,dwg);
                            np.addPoint(polypt.x,polypt.y);
                        } // for
                    g2.setComposite(ac);
                    g2.fillPolygon(np);
                } break;
                case rectangleType: {       // scaled rectangle
                    g2.setComposite(ac);
                    g2.fillRect(Math.min(ta.x,tb.x)+2, Math.min(ta.y,tb.y)+2, Math.abs(tb.x - ta.x), Math.abs(tb.y - ta.y));
                } break;
                case lineType: {       // game point line (no units)
                    g2.setStroke(dwg.measureFromFile.drawingPreferences.bs);
                    g2.setComposite(ac);
                    g2.drawLine(ta.x, ta.y - 1, tb.x, tb.y - 1);
                    DrawComment(dwg,g2, ta.x, ta.y - 1, tb.x, tb.y - 1);
                } break;
                // A comment draws only its tag, so it shows nothing when showTags is off or the
                // tag is empty.
                case commentType: {       // comment
                    g2.setComposite(ac);
                    DrawComment(dwg,g2, ta.x, ta.y, ta.x, ta.y);
                } break;
                case areaPerimeter: {      // scaled polygon
                    Polygon op = (Polygon)obj;
                    Polygon np = new Polygon();
                    Point polypt = new Point();
                    for (int ct=0;ct<op.npoints;ct++) {
                        polypt.x = (int)(op.xpoints[ct]*dwg.drawingScale);
                        polypt.y = (int)(op.ypoints[ct]*dwg.drawingScale);
                        polypt = TranslatePoint(polypt, dwg);
                        np.addPoint(polypt.x,polypt.y);
                    } // for


                    g2.setStroke(dwg.measureFromFile.drawingPreferences.bs);
                    g2.setComposite(ac);
                    // Perimeters are outlined two shades darker than the mark's colour.
                    g2.setColor(drawColour.darker().darker());
                    g2.drawPolygon(np);

                } break;
                case rectanglePerimeter: {      // scaled rectangle (with perimeter)
                    g2.setComposite(ac);
                    g2.setStroke(dwg.measureFromFile.drawingPreferences.bs);
                    g2.setColor(drawColour.darker().darker());
                    g2.drawRect(Math.min(ta.x,tb.x), Math.min(ta.y,tb.y), Math.abs(tb.x-ta.x), Math.abs(tb.y-ta.y));
                } break;
                    
            } // switch
        } catch (Exception e) {
        }
    } // PaintObject

    /**
     * Paints the unscaled a, b and obj under a rotate, translate and 1/sc scale, and undoes these
     * at the end so the caller's transform is kept.
     */
    public void PaintObject(Graphics g, int offsetx, int offsety, double sc, double radians) {
        try {
            Graphics2D g2 = (Graphics2D)g;
            AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3F);
            g2.setColor(drawColour);

            g2.rotate(radians);
            
            g2.translate(offsetx-1,offsety-1); 
            g2.scale(1/sc,1/sc);  //reverse the zoom so that we paint with the correct sized lines
            

            switch (type) {
                case numberType:         // scaled point
                    g2.setStroke(new BasicStroke(4));
                    g2.drawOval(a.x-6,a.y-6,10,10);
                    break;
                case lengthType: {                 // game point line (length)
                    Stroke stroke = new BasicStroke(4,0,BasicStroke.JOIN_BEVEL,1,new float[] {8,3,2,3},0);
                    g2.setStroke(stroke);

                    g2.drawLine(a.x, a.y - 1, b.x, b.y - 1);


                } break;
                case areaType: {       // game point polygon (area)
                    g2.setComposite(ac);
                    g2.fillPolygon((Polygon)obj);
                } break;
                case rectangleType: {       // scaled rectangle
                    g2.setComposite(ac);
                    // This rectangle starts at a, not at the min corner, with its width and height
                    // taken as absolute values.
                    g2.fillRect(a.x + 2, a.y + 2, Math.abs(b.x - a.x), Math.abs(b.y - a.y));
                } break;
                case lineType: {       // game point line (no units)
                    g2.setStroke(new BasicStroke(2));
                    g2.drawLine(a.x, a.y - 1, b.x, b.y - 1);
                } break;
                case areaPerimeter: {      // scaled polygon
                    g2.setComposite(ac);
                    // The stroke width grows with sc to offset the 1/sc scale: at sc 1.5 it is 6,
                    // which draws about 4 wide.
                    Stroke stroke = new BasicStroke((int)(4*sc),0,1,1,new float[] {12,4,6,4},0);
                    g2.setStroke(stroke);
                    g2.setColor(drawColour.darker());
                    g2.drawPolygon((Polygon)obj);
                } break;
                case rectanglePerimeter: {      // scaled rectangle (with perimeter)
                    g2.setComposite(ac);
                    Stroke stroke = new BasicStroke((int)(4*sc),0,1,1,new float[] {12,4,6,4},0);
                    g2.setStroke(stroke);
                    g2.setColor(drawColour.darker());
                    g2.drawRect(Math.min(a.x,b.x), Math.min(a.y,b.y), Math.abs(b.x-a.x), Math.abs(b.y-a.y));
                } break;
                
            } // switch
            // Reverses the scale, translate and rotate above in the opposite order; the stroke,
            // colour and composite changes stay on g.
            g2.scale(sc, sc);
            g2.translate(-offsetx+1, -offsety+1);
            g2.rotate(-radians);
        } catch (Exception e) {
        }
    } // PaintObject

    public void PaintObject(Graphics g, 
            Color colour, int offsetx, int offsety, double reduction, double radians) {

        // The passed colour is kept on the object, so later paints use it too.
        drawColour = colour;
        PaintObject(g,offsetx,offsety,reduction,radians);
        
    } // PaintObject
    
    /**
     * Only -90, 90 and 180 turn the point. Any other angle leaves it as is before scaling and
     * offsetting. For 90 on a 400-high image, (10,20) becomes (380,10).
     */
    public Point TranslatePoint(Point pt, Drawing drawing, int angleOfRotation) {
        // get displayed image size
 
        int w = drawing.image.getWidth();
        // The unscaled image size is used because the turn happens before scaling.
        int h = drawing.image.getHeight();
        int x = pt.x;
        int y = pt.y;
        
        // Works on a copy, so the caller's point is left unchanged.
        Point translatedPt = new Point(pt.x, pt.y);

        switch (angleOfRotation) {
            case -90: {
                translatedPt.x = y;
                translatedPt.y = w - x;
            } break;
            case 90: {
                translatedPt.x = h - y;
                translatedPt.y = x;
            } break;
            case 180: {
                translatedPt.x = w - x;
                translatedPt.y = h - y;
            } break;
        } // switch
        
        // Example: with drawingScale 2 and offset (5,5), the turned point (380,10) becomes
        // (765,25).
        translatedPt.x = (int)(translatedPt.x*drawing.drawingScale) + drawing.offsetx;
        translatedPt.y = (int)(translatedPt.y*drawing.drawingScale) + drawing.offsety;

        return(translatedPt);
    } // TranslatePoint

    /**
     * Places a point already scaled by drawingScale around the stored centre dCentre, turned by
     * the stored angle; unlike the other form, it adds no scaling or drawing offset.
     */
    public Point TranslatePoint(Point pt, Drawing dwg) {
        // get displayed image size
        
        int X = dwg.image.getWidth();
        // X and Y are the unscaled image size; half of each reaches from the centre to the image's
        // corner.
        int Y = dwg.image.getHeight();
        int x = pt.x;
        int y = pt.y;
        
        Point translatedPt = new Point(pt.x, pt.y);

        // Angles other than -90, 0, 90 and 180 return the point unchanged.
        switch (dwg.measureFromFile.angleOfRotation) {
            case -90: {
                translatedPt.x = 
                        dwg.measureFromFile.dCentre.x - X/2 + y;
                translatedPt.y = 
                        dwg.measureFromFile.dCentre.y + Y/2 - x;
            } break;
            case 0: {
                // Example: centre (400,300), a 200x100 image and point (10,20) give (310,270).
                translatedPt.x = 
                        dwg.measureFromFile.dCentre.x - X/2 + x;
                translatedPt.y = 
                        dwg.measureFromFile.dCentre.y - Y/2 + y;

            } break;
            case 90: {
                // The same example at 90 gives (480,260): the point's y runs leftward from the
                // right edge and its x runs downward.
                translatedPt.x = 
                        dwg.measureFromFile.dCentre.x + X/2 - y;
                translatedPt.y = 
                        dwg.measureFromFile.dCentre.y - Y/2 + x;
            } break;
            case 180: {
                translatedPt.x = 
                        dwg.measureFromFile.dCentre.x + X/2 - x;
                translatedPt.y = 
                        dwg.measureFromFile.dCentre.y + Y/2 - y;
            } break;
        } // switch

        return(translatedPt);
    } // TranslatePoint
}
