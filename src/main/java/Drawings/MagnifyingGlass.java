/*
 * Shows an enlarged copy of a source component's painting in a borderless window centred on the
 * mouse pointer. One application-wide AWT listener handles two jobs. When the glass is on and not
 * always visible, holding Meta shows the window and releasing Meta hides it. Each mouse move
 * records the pointer and source screen positions, then moves the window onto the pointer if the
 * pointer is over the source, or sends it back if not. paint redraws the source scaled about that
 * point, and clicks on the glass are mapped back and handed to the source's first mouse listener.
 * SetStatus must set the flags before Meta or Show have any effect, and dispose removes the
 * listener.
 */
package Drawings;

import Common.Constants;
import Common.LMessage;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JWindow;

public class MagnifyingGlass extends JWindow {

    /**
     * Kept so that dispose can remove this same listener instance from the toolkit.
     */
    AWTEventListener evt;
    /**
     * The source's first mouse listener, or null when the source has none; clicks on the glass are
     * passed only to it.
     */
    MouseListener ml = null;
    Component src;
    /**
     * Last pointer position in screen coordinates; it starts off-screen until the first mouse move
     * is seen.
     */
    Point curLoc = new Point(-100, -100);
    /**
     * Screen location of the source, refreshed on each move and used by paint to line up the copy.
     */
    Point frLoc = new Point(0, 0);
    Rectangle frrect;
    
    Rectangle jwRect;
    double scale = 1.5;
    /**
     * Set only through SetStatus: isOn gates the Meta handling and Show, and isAlwaysVisible
     * chooses between hold-to-show and Show/Hide control.
     */
    boolean isOn;
    boolean isAlwaysVisible;
    boolean currentlyVisible = true;
    JPanel jwRoundPanel;
    /**
     * Window size used for centring on the pointer, for the paint shift and for mapping clicks
     * back; SetSize keeps it current.
     */
    int width;
    int height;
    
    @Override
    protected void finalize() throws Throwable {
        try {
            System.out.println("Finalizing SelectionTable");
        } catch (Exception E) {

            // empty
        } finally {

            super.finalize();
        }
    } // finalize

    @Override
    public void dispose() {
        try {

            src = null;
            // Without this, the toolkit keeps sending events to this window and keeps holding it.
            Toolkit.getDefaultToolkit().removeAWTEventListener(evt);
            // During shutdown only the listener is removed, and the window's own dispose is
            // skipped.
            if (!Constants.shuttingDown) {
                super.dispose();
            }

        } catch (Exception E) {
            LMessage.ExceptionError(E);
        }
    } // dispose

    public MagnifyingGlass(final Component c, int w, int h, final double s) {
        width = w;
        height = h;
        scale = s;
        src = c;
        try {
            // With no listeners, ml stays null and clicks on the glass are dropped.
            if (src.getMouseListeners().length > 0) {
                ml = src.getMouseListeners()[0];
            }
            src.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

            setBounds(0, 0, width, height);
            jwRect = new Rectangle(0, 0, getWidth(), getHeight());

            evt = new AWTEventListener() {

                public void eventDispatched(AWTEvent evt) {
                    switch (evt.getID()) {
                        case KeyEvent.KEY_PRESSED:

                            if (isOn && !isAlwaysVisible) {
                                KeyEvent ke = (KeyEvent) evt;
                                switch (ke.getKeyCode()) {
                                    case KeyEvent.VK_META:
                                        MagnifyingGlass.this.setVisible(true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case KeyEvent.KEY_RELEASED:
                            if (isOn && !isAlwaysVisible) {
                                KeyEvent ke = (KeyEvent) evt;
                                switch (ke.getKeyCode()) {
                                    case KeyEvent.VK_META:
                                        MagnifyingGlass.this.setVisible(false);
                                        break;

                                    default:
                                        break;
                                }

                            }
                            break;
                        case MouseEvent.MOUSE_MOVED:
                            // Moves are ignored while the glass or the source is hidden, so the
                            // position and the paint state only refresh while the glass is
                            // showing.
                            if (isVisible() && src.isVisible()) {
                                // The pointer is read from MouseInfo in screen coordinates because
                                // the event may come from any component.
                                curLoc = MouseInfo.getPointerInfo().getLocation();
                                frLoc = src.getLocationOnScreen();
                                frrect = src.getBounds();
                                // getBounds is relative to the parent; replacing its origin with
                                // the screen location lets contains compare screen points.
                                frrect.setLocation(frLoc);
                                
                                // centre the magnifying glass rectangle under the cursor
                                jwRect.setLocation(curLoc.x - getWidth() / 2, curLoc.y - getHeight() / 2);

                                // the glass only appears while the cursor is over the source surface
                                if (!frrect.contains(curLoc)) {
                                    MagnifyingGlass.this.toBack();
                                } else {
                                    // With a 200x200 glass and the pointer at (500,300), the
                                    // window's corner goes to (400,200).
                                    MagnifyingGlass.this.setLocation(curLoc.x - width / 2, curLoc.y - height / 2);
                                    MagnifyingGlass.this.repaint();
                                    MagnifyingGlass.this.toFront();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            // Registered with the toolkit, so it receives events for every component in the
            // application, not only for the source.
            Toolkit.getDefaultToolkit().addAWTEventListener(evt,
                    AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);

            addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent evt) {
                    if (ml != null) {
                        // Screen offset from the source origin to the glass origin, added to the
                        // rebuilt point below.
                        int offsetx = MagnifyingGlass.this.getLocationOnScreen().x - src.getLocationOnScreen().x;
                        int offsety = MagnifyingGlass.this.getLocationOnScreen().y - src.getLocationOnScreen().y;

                        // Rebuilds the click at the point the glass shows under it, unmagnified about
                        // the glass centre, then moves it by the glass-to-source screen offset so
                        // the listener gets a point in source space.
                        MouseEvent me = new MouseEvent(src, evt.getID(), evt.getWhen(), evt.getModifiersEx(), (int) ((evt.getX() - width / 2) / scale + width / 2), (int) ((evt.getY() - height / 2) / scale + height / 2), evt.getClickCount(), evt.isPopupTrigger());

                        // The glass stays hidden while the listener runs. Show brings it back only
                        // when it is on and always visible, so in hold-to-show mode it reappears
                        // at the next Meta press.
                        Hide();
                        me.setSource(src);
                        // Example: a 200-wide glass at scale 2, clicked at x 150, gives
                        // (150-100)/2+100 = 125, and then the x offset is added.
                        me.translatePoint(offsetx, offsety);
                        ml.mouseClicked(me);
                        Show();

                    }
                }
            });

            setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

            // Starts hidden; the flags from SetStatus decide when it appears.
            setVisible(false);
            toFront();
        } catch (Exception e) {
        }

    }

    public void paint(Graphics g) {
        // Shifts the source so the point under the pointer lands at the centre. Example: source at
        // screen x 100, pointer x 160, scale 2, width 200 gives a shift of -20, so source x 60
        // lands at -20+60*2 = 100.
        g.translate((int) ((frLoc.x - curLoc.x) * scale + width / 2), (int) ((frLoc.y - curLoc.y) * scale) + height / 2);
        ((Graphics2D) g).scale(scale, scale);
        src.paint(g);
    }

    public void Hide() {
        setVisible(false);
        // Yields until isVisible reports false before returning.
        while (isVisible()) {
            Thread.yield();
        }
        MagnifyingGlass.this.setVisible(false);
    }

    public void SetScale(double scale) {
        // Takes effect at the next paint, and click mapping uses it too.
        this.scale = scale;
        repaint();
    } // SetScale

    public void SetSize(int w, int h) {
        width = w;
        height = h;
        MagnifyingGlass.this.setSize(width, height);
        repaint();
    } // SetSize

    public void SetStatus(boolean on, boolean alwaysVisible) {
        // Changes no visibility by itself; the next Meta key or Show call acts on these flags.
        isOn = on;
        isAlwaysVisible = alwaysVisible;
    } // SetStatus

    public void Show() {
        if (isOn && isAlwaysVisible) {
            MagnifyingGlass.this.setVisible(true);
        }
    }
}
