/*
 * Draws a traffic map as a network of coloured nodes and curved, weighted edges in an SWT window,
 * driven by kernel messages. run() builds the window synchronously on the display thread, then
 * loops on its own thread handling messages and queuing uiLoop on the display; uiLoop applies
 * pending zoom, border and fill changes by recreating the off-screen images and requests a repaint
 * when drawNew is set. processMessage raises drawNew on every 50th ROUND_PREPARE round, and the
 * paint listener then locates an agent with an enabled traffic_map under rootElement, draws it
 * into buffer and copies buffer to the canvas. Window bounds, zoom and the enabled flag are read
 * from and written back to the object's DOM element, and rootElement must be set before run()
 * because buildScenario searches it.
 */
package kernel.output;

import nordetia.DOMElement;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kernel.KernelObject;
import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.geometry.CartesianPoint;
import kernel.geometry.CartesianPolarPoint;
import kernel.identification.IDGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Output adaptor whose fields are shared between the message thread running run() and the SWT
 * display thread that runs uiLoop, the menu listeners and the paint listener.
 */
public class DemoNetworkOutput
        extends KernelObject
        implements IOutputAdaptor {
    /**
     * Obtained in run(); while it is null, passMessage and passReturnMessage skip the wake call.
     */
    private Display display = null;
    private Shell shell = null;
    private Canvas canvas = null;
    /**
     * Both images are recreated by buildScenario at 1610x1260 pixels; buffer receives each full
     * redraw and is copied to the canvas on every paint.
     */
    private Image background = null;
    private Image buffer = null;

    /**
     * Written on the message thread and read and cleared on the display thread; drawing is true
     * only while the paint listener runs, so uiLoop does not request a second redraw mid-paint.
     */
    private volatile boolean drawNew = false;
    private boolean drawing = false;

    /**
     * agentList is refilled from districtElement by buildAgentList; pointList is only cleared, in
     * buildScenario.
     */
    private List<DOMElement> agentList = new ArrayList<DOMElement> ();
    private Map<String, CartesianPoint> pointList = new HashMap<String, CartesianPoint> ();

    private double zoomFactor = 100; //100% correspond to 100 pixel per area unit (coordinate unit)
    /**
     * Written from the DOM "zoom" attribute; uiLoop copies it into zoomFactor and rebuilds the
     * images, so a new zoom applies on the next full redraw.
     */
    private double newZoomFactor = zoomFactor; //newZoomFactor is different from zoomFactor if a new value has been set so a repaint is necessary

    private boolean useAlpha = false;

    private boolean dispScanareas = false;

    private boolean useCommAlpha = false;

    private boolean dispCommareas = false;

    private boolean dispAreaBorder = true;
    private boolean fillRegions = true;

    /**
     * Pending values that uiLoop compares with fillRegions and dispAreaBorder, calling
     * buildScenario when they differ.
     */
    private boolean newFillRegions = true;
    private boolean newDispAreaBorder = true;

    /**
     * Toggled by the "Display Info" menu item; when true, edge counts and node names are drawn.
     */
    private boolean dispStatusInfo = false;

    private boolean dispAntiAlias = false;

    private DOMElement rootElement;

    /**
     * Set by a DOM_CHANGED control message and cleared by uiLoop after it rebuilds the agent list.
     */
    private boolean configChanged = false;

    /**
     * Taken from the DOM "name" attribute; used as the window title and to pick districtElement.
     */
    private String displayedDistrictName;

    private DOMElement districtElement;

    /**
     * True once the DOM holds a disp_param element; buildGUI then uses the preset bounds and
     * buildScenario leaves the shell size alone.
     */
    private boolean presetShellSize = false;
    private int presetX;
    private int presetY;
    private int presetWidth;
    private int presetHeight;
    private double presetZoom;

    /**
     * From the DOM "enabled" attribute; while false, ROUND_PREPARE never sets drawNew.
     */
    private boolean drawingEnabled = true;

    /**
     * Set together with dispMap by findAgentsToDisplay: the chosen agent and its traffic_map
     * element.
     */
    private DOMElement dispAgent;

    private DOMElement dispMap;

    /**
     * Maps each vertex key (element name without its first five characters) to zoomed coordinates,
     * rebuilt on every full redraw; node_colors uses the same keys and is overwritten per vertex.
     */
    private Map<String, CartesianPoint> nodes = new HashMap<String, CartesianPoint> ();
    private Map<String, Color> node_colors = new HashMap<String, Color> ();

    /**
     * A new Path is created and disposed for every edge drawn.
     */
    private Path drawPath;

    public DemoNetworkOutput(IIntermediary intermediary) {
        super(intermediary);
        setCategory("KERNEL_OUTPUT");
    }

    /**
     * syncExec blocks until the GUI exists, so shell is non-null when the loop below reads it; the
     * loop ends when the shell is disposed or this thread is interrupted.
     */
    public void run() {
        display = Display.getDefault();
        display.syncExec(new Runnable() {
            public void run() {
                buildGUI();

                // Must follow buildGUI, since it resizes the shell and creates images on the
                // display.
                buildScenario();

                shell.setVisible(true);
                canvas.redraw();
            }
        });

        while (!shell.isDisposed() & !Thread.currentThread().isInterrupted()) {
            processMessages();
            // uiPending keeps at most one uiLoop queued at a time; uiLoop clears it first so the
            // next pass can queue another.
            if (!uiPending) {
                uiPending = true;
                display.asyncExec(uiLoop);
            }
            waitForMessages(20);
        }
        System.out.println("DEMO_OUTPUT stopped!");

    }

    // run on the UI thread of the Controller's display
    private volatile boolean uiPending = false;
    /**
     * Snapshot of the shell bounds taken on the display thread; makePersistentDOM writes these
     * values and sees all zeros until uiLoop has run once.
     */
    private Rectangle shellBounds = new Rectangle(0, 0, 0, 0);
    private final Runnable uiLoop = new Runnable() {
        public void run() {
            uiPending = false;
            // The shell can be disposed between queuing and running; touching a disposed widget
            // raises an SWTException.
            if (shell.isDisposed()) return;
            shellBounds = shell.getBounds();

            // While a paint is in progress drawNew stays set, so a later pass requests the redraw
            // again.
            if (drawNew & !drawing) {
                canvas.redraw();

            }
            // Each change only rebuilds the images; buildScenario does not set drawNew, so the map
            // is redrawn with the new settings at the next 50th round.
            if (zoomFactor != newZoomFactor) {
                zoomFactor = newZoomFactor;
                buildScenario();
            }
            if (dispAreaBorder != newDispAreaBorder) {
                dispAreaBorder = newDispAreaBorder;
                buildScenario();
            }
            if (fillRegions != newFillRegions) {
                fillRegions = newFillRegions;
                buildScenario();
            }
            if (configChanged) {
                buildAgentList();
                configChanged = false;
            }
        }
    };

    /**
     * Adds an Options menu with two check items; their listeners set flags that the paint listener
     * reads on its next full redraw.
     */
    private void buildGUIMenu() {
        Menu menuBar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menuBar);
        MenuItem optionsTitle = new MenuItem(menuBar, SWT.CASCADE);
        optionsTitle.setText("Options");
        Menu optionsMenu = new Menu(shell, SWT.DROP_DOWN);
        optionsTitle.setMenu(optionsMenu);

        final MenuItem menuAntiAlias = new MenuItem(optionsMenu, SWT.CHECK);
        menuAntiAlias.setSelection(dispAntiAlias);
        menuAntiAlias.setText("Antialiasing");
        menuAntiAlias.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dispAntiAlias = menuAntiAlias.getSelection();
            }
        });
        new MenuItem(optionsMenu, SWT.SEPARATOR);

        final MenuItem menuShowStatus = new MenuItem(optionsMenu, SWT.CHECK);
        menuShowStatus.setSelection(dispStatusInfo);
        menuShowStatus.setText("Display Info");
        menuShowStatus.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                dispStatusInfo = menuShowStatus.getSelection();
            }
        });
    }

    private void buildGUI() {
        shell = new Shell(display);

        shell.setText(displayedDistrictName);
        // Without presets the shell starts at 640x480, but buildScenario later resizes it to
        // 1610x1260.
        if (presetShellSize) {
            shell.setBounds(new Rectangle(presetX, presetY, presetWidth, presetHeight));
        } else {
            shell.setSize(new Point(640, 480));
        }

        FillLayout gl = new FillLayout();
        shell.setLayout(gl);

        buildGUIMenu();

        // With NO_BACKGROUND the canvas is not cleared before painting; the listener covers it by
        // drawing the buffer image at the origin.
        canvas = new Canvas(shell, SWT.NO_BACKGROUND);
        Color white = canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        canvas.setBackground(white);
        canvas.addPaintListener(new PaintListener() {
            // A full redraw happens only when drawNew is set; any other paint, for example after
            // resizing or uncovering the window, just copies the existing buffer.
            public void paintControl(PaintEvent e) {
                drawing = true;
                if (drawNew) {
                    drawNew = false;
                    GC gc = new GC(buffer);
                    if (dispAntiAlias) {
                        gc.setAntialias(SWT.ON);
                    }
                    Color col = new Color(display, new RGB(255, 255, 255));
                    gc.setBackground(col);
                    // Clears a fixed 1600x1200 region of the buffer before drawing.
                    gc.fillRectangle(0, 0, 1600, 1200);
                        col.dispose();
                        // col becomes the edge colour and is reused for every edge.
                        col = new Color(display, new RGB(100, 100, 255));
                        gc.setForeground(col);
                        gc.setBackground(col);

                        // Grey fills crossing vertices and red fills every other vertex; both are
                        // disposed at the end of this redraw.
                        final Color cross = new Color(display, new RGB(80, 80, 80));
                        final Color mark = new Color(display, new RGB(255, 80, 80));

                        //search until an agent with a traffic map is found or no more candidates exist
                        boolean success = false;
                        boolean abort = false;
                        // If dispAgent has no traffic_map, or any lookup throws,
                        // findAgentsToDisplay searches again; when it finds nothing the loop
                        // aborts and only the cleared buffer is shown.
                        while(!success && !abort){
                          try {
                            if(dispAgent.getElement("strategy_data").existElement("traffic_map")){
                              success = true;
                              break;
                            }
                          }
                          catch(Exception ex){
                          }
                          if (!findAgentsToDisplay()){
                            abort=true;
                          }
                        }
                        if (success){
                          // Rebuilt on every redraw so vertices removed from the map disappear.
                          nodes.clear();

                          //determine border and node bounds
                          double maxX = -Double.MAX_VALUE;
                          double maxY = -Double.MAX_VALUE;
                          double minX = Double.MAX_VALUE;
                          double minY = Double.MAX_VALUE;

                          //initialise nodes map
                          for (DOMElement vertex : dispMap.getElement("vertices").getElements()) {
                            try {
                              // Model coordinates are scaled by zoomFactor; for example x = 2.5 at
                              // zoom 100 gives 250.
                              double x = zoom(Double.parseDouble(vertex.getAttributeValue("x")));
                              double y = zoom(Double.parseDouble(vertex.getAttributeValue("y")));

                              if (x < minX) minX = x;
                              if (x > maxX) maxX = x;
                              if (y < minY) minY = y;
                              if (y > maxY) maxY = y;

                              // Edges refer to vertices through their alpha and omega attributes,
                              // which must match these trimmed keys.
                              nodes.put(
                                  vertex.getName().substring(5),
                                  new CartesianPoint(x, y));
                              if (vertex.getAttributeValue("type").equalsIgnoreCase("crossing"))
                                node_colors.put(vertex.getName().substring(5), cross);
                              else
                                node_colors.put(vertex.getName().substring(5), mark);
                            }
                            catch (Exception ex1) {
                            }
                          }

                          //put empty space around border nodes
                          minX -= 30;
                          // Only the minimum side gets a margin: 30 units on the left and 40 on
                          // top, in zoomed units before scaling.
                          minY -= 40;

                          //calculate scale factor to allow stretching display
                          double factor = Math.min(
                              (shell.getClientArea().width - 30) / (maxX - minX),
                              (shell.getClientArea().height - 30) / (maxY - minY));

                          // factor fits the zoomed extent into the client area less 30 pixels;
                          // with a 1000x700 client and extents 1970 by 1040, min(970/1970,
                          // 670/1040) ≈ 0.49, so the font size is round(0.49*13) = 6.
                          Font font = new Font(display, "ARIAL", (int)Math.round(factor*13), SWT.NORMAL);

                          //determine max edge count
                          long max = 1;
                          // max starts at 1 and only grows, so the line-width ratio below never
                          // divides by less than 1.
                          for (DOMElement edge : dispMap.getElement("edges").getElements()) {
                              if(edge.existAttribute("cnt")){
                                long edgeCnt = Long.parseLong(edge.getAttributeValue("cnt"));
                                if(edgeCnt > max)
                                  max = edgeCnt;
                              }
                          }
                          //draw edges
                          for (DOMElement edge : dispMap.getElement("edges").getElements()) {
                            // Edges with an empty endpoint, or an endpoint not present in nodes,
                            // are not drawn.
                            String alpha = edge.getAttributeValue("alpha");
                            String omega = edge.getAttributeValue("omega");
                            if (!"".equals(alpha) && !"".equals(omega)) {
                                CartesianPoint p1 = nodes.get(alpha);
                                CartesianPoint p2 = nodes.get(omega);

                                if(p1 != null && p2 != null){

                                    drawPath = new Path(display);
                                    // Screen coordinates are factor * (zoomed coordinate -
                                    // minimum) for every point on this canvas.
                                    drawPath.moveTo(
                                        Math.round(factor*(p1.getX()-minX)),
                                        Math.round(factor*(p1.getY()-minY)));

                                    //get a point normal or 90 degrees from straight line path as control point
                                    double dir= p1.angleToPoint(p2)+Math.PI/2;
                                    double s=Math.sin(dir);
                                    double c=Math.cos(dir);
                                    // The control point lies 50 zoomed units from the edge's
                                    // midpoint, at a right angle to the p1-to-p2 direction, which
                                    // bends the edge into a curve.
                                    CartesianPoint center = p1.getLerp(p2,0.5);

                                    double cpx = center.getX() + 50 * c;
                                    double cpy = center.getY() + 50 * s;

                                    // Edges without a cnt attribute count as 0 and are drawn with
                                    // line width 0.
                                    double edgeCnt = edge.existAttribute("cnt") ? Double.parseDouble(edge.getAttributeValue("cnt")) : 0;



                                    //draw path counter string if enabled
                                    if(dispStatusInfo){
                                      gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
                                      gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
                                      gc.setFont(font);
                                      String text = "("+(int)edgeCnt+")";
                                      Point p = gc.textExtent(text);
                                      // Subtracting half the text extent centres the count label
                                      // on the curve's control point.
                                      double tx = (factor*(cpx-minX))-(p.x/2);
                                      double ty = (factor*(cpy-minY))-(p.y/2);
                                      gc.drawString(text, (int)Math.round(tx), (int)Math.round(ty), true);
                                    }

                                    gc.setForeground(col);
                                    gc.setBackground(col);
                                    // Width scales with the edge's share of the busiest count:
                                    // factor 0.5, cnt 40, max 80 gives round(0.5*6*0.5) = 2
                                    // pixels, and the busiest edge gets round(6*factor).
                                    gc.setLineWidth((int)Math.round(factor*6 * (edgeCnt/max)));
                                    // A quadratic curve through the offset control point ends at
                                    // p2.
                                    drawPath.quadTo(
                                        (float) (factor * (cpx - minX)),
                                        (float) (factor * (cpy - minY)),
                                        (float) (factor * (p2.getX() - minX)),
                                        (float) (factor * (p2.getY() - minY)));
                                    gc.drawPath(drawPath);
                                    // Path holds native resources, so each one is released right
                                    // after drawing.
                                    drawPath.dispose();
                                }
                            }
                          }

                          //draw nodes
                          for (Map.Entry<String, CartesianPoint> es : nodes.entrySet()) {
                            //set node fill color
                            Color c = node_colors.get(es.getKey());
                            gc.setBackground(c);
                            gc.setForeground(c);

                            //draw node
                            gc.fillOval(
                                (int) Math.round((factor*(es.getValue().getX()-minX)) - (factor*20)),
                                (int) Math.round((factor*(es.getValue().getY()-minY)) - (factor*20)),
                                (int) Math.round(factor*40), (int) Math.round(factor*40));

                            //draw node name if enabled
                            gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
                            gc.setFont(font);
                            if(dispStatusInfo){
                              String text = es.getKey();
                              Point p = gc.textExtent(text);
                              // Names are drawn in white, centred on the node.
                              double tx = (factor*(es.getValue().getX()-minX))-(p.x/2);
                              double ty = (factor*(es.getValue().getY()-minY))-(p.y/2);
                              gc.drawString(text, (int)Math.round(tx), (int)Math.round(ty), true);
                            }
                          }

                          font.dispose();
                        }
                        // These colours are created on every full redraw, so they are released
                        // here whether or not a map was found.
                        col.dispose();
                        cross.dispose();
                        mark.dispose();
                        gc.dispose();
                    // The finished off-screen image is copied to the canvas in one step.
                    gc = e.gc;
                    gc.drawImage(buffer, 0, 0);
                } else {
                    GC gc = e.gc;
                    gc.drawImage(buffer, 0, 0);
                }
                drawing = false;
            }
        });
    }

    /**
     * Chevron marker built from four points placed relative to a movable reference position and
     * angle.
     */
    class Arrow {

        CartesianPolarPoint pFront, pFrontNext, pBack1, pBack2;

        public Arrow() {
            pFront = new CartesianPolarPoint(0, zoom(.2), 0, 0, 0);
            pFrontNext = new CartesianPolarPoint(0, zoom(1.5999999999999999), 0, 0, 0);
            pBack1 = new CartesianPolarPoint(-Math.PI * .8, zoom(.2), 0, 0, 0);
            pBack2 = new CartesianPolarPoint(Math.PI * .8, zoom(.2), 0, 0, 0);
        }

        /**
         * Starting at the polygon's bounding-box centre, the first loop fills triangles (front,
         * back1, back2) and steps ref toward pFrontNext while the front point stays inside the
         * polygon; the second loop restarts at the centre and steps the other way while both back
         * points stay inside.
         */
        public void draw(GC gc, double refAng, Polygon polygon) {
            //draw front
            double refX = polygon.getBounds().getCenterX();
            double refY = polygon.getBounds().getCenterY();
            CartesianPoint ref = new CartesianPoint(refX, refY);
            boolean done = false;
            while (!done) {
                pFront.setPolarRef(ref.getX(), ref.getY(), refAng);
                pFrontNext.setPolarRef(ref.getX(), ref.getY(), refAng);
                pBack1.setPolarRef(ref.getX(), ref.getY(), refAng);
                pBack2.setPolarRef(ref.getX(), ref.getY(), refAng);

                // Flat x,y pairs of the triangle, in the layout fillPolygon expects.
                int[] poly = new int[6];
                poly[0] = pFront.getIntX();
                poly[1] = pFront.getIntY();
                poly[2] = pBack1.getIntX();
                poly[3] = pBack1.getIntY();
                poly[4] = pBack2.getIntX();
                poly[5] = pBack2.getIntY();
                if (polygon.contains(pFront.getX(), pFront.getY())) {
                    gc.fillPolygon(poly);
                    ref.lerp(pFrontNext, 1);
                } else {
                    done = true;
                }
            }
            //draw rear
            ref = new CartesianPoint(refX, refY);
            done = false;
            while (!done) {
                pFront.setPolarRef(ref.getX(), ref.getY(), refAng);
                pFrontNext.setPolarRef(ref.getX(), ref.getY(), refAng);
                pBack1.setPolarRef(ref.getX(), ref.getY(), refAng);
                pBack2.setPolarRef(ref.getX(), ref.getY(), refAng);

                int[] poly = new int[6];
                poly[0] = pFront.getIntX();
                poly[1] = pFront.getIntY();
                poly[2] = pBack1.getIntX();
                poly[3] = pBack1.getIntY();
                poly[4] = pBack2.getIntX();
                poly[5] = pBack2.getIntY();
                if (polygon.contains(pBack1.getX(), pBack1.getY()) &&
                    polygon.contains(pBack2.getX(), pBack2.getY())) {
                    gc.fillPolygon(poly);
                    ref.lerp(pFrontNext, -1);
                } else {
                    done = true;
                }
            }

        }
    }

    /**
     * Replaces agentList with the agents of districtElement; it stays empty while no district has
     * matched displayedDistrictName.
     */
    private void buildAgentList() {
        agentList.clear();
        if(districtElement != null){
          for (DOMElement agentElem : districtElement.getElement("agents").getElements()) {
            agentList.add(agentElem);
          }
        }

    }

    /**
     * Refreshes the displayed agent and map, then recreates background and buffer; it uses the
     * shell, so it runs only on the display thread, from syncExec or uiLoop.
     */
    private void buildScenario() {
      findAgentsToDisplay();

        agentList.clear();
        pointList.clear();

        int maxX = 1600;
        int maxY = 1200;
        // Fixed image size of 1610x1260, independent of zoom and window size.
        maxX += 10;
        maxY += 60;
        if (!presetShellSize) {
            shell.setSize(maxX, maxY);
        }
        // Old images are disposed before being replaced to release their native resources.
        if (background != null) background.dispose();
        if (buffer != null) buffer.dispose();
        background = new Image(display, maxX, maxY);
        GC gcc = new GC(background);
        Color col = new Color(display, new RGB(255, 255, 255));
        gcc.setBackground(col);
        gcc.fillRectangle(0, 0, maxX, maxY);
        buffer = new Image(display, maxX, maxY);
        col.dispose();
        gcc.dispose();
    }

    /**
     * Converts model units to zoomed units; at zoom 100, 0.2 becomes 20.
     */
    private double zoom(double v) {
        return v * zoomFactor;
    }

    private int zoom(int v) {
        return (int) Math.round(v * zoomFactor);
    }

    /**
     * TIMER messages are consumed here and never reach super; on ROUND_PREPARE with drawing
     * enabled, rounds 0, 50, 100 and so on request a redraw. A CONTROL DOM_CHANGED message sets a
     * flag and is still passed to super.
     */
    protected boolean processMessage(IMessage msg) {
        if (msg.getMessageClass() == MessageClasses.TIMER) {
            if (msg.getMessage().equalsIgnoreCase("ROUND_PREPARE")) {
              if(drawingEnabled){
                long roundNr = ((Long) msg.getContentItem("ROUND_NUMBER")).longValue();
                if ((roundNr % 50) == 0) {
                    drawNew = true;
                }
              }
            }
            return true;
        }

        else if (msg.getMessageClass() == MessageClasses.CONTROL) {
            if (msg.getMessage().equalsIgnoreCase("DOM_CHANGED")) {
                configChanged = true;
            }
        }
        return super.processMessage(msg);
    }

    /**
     * Waking the display thread lets queued asyncExec work run without waiting for other UI
     * events.
     */
    public boolean passMessage(IMessage msg) {
        boolean result = super.passMessage(msg);
        if (display != null) {
            display.wake();
        }
        return result;
    }

    public boolean passReturnMessage(IMessage msg) {
        boolean result = super.passReturnMessage(msg);
        if (display != null) {
            display.wake();
        }
        return result;
    }

    /**
     * Reads the title and enabled flag and, if disp_param exists, the preset bounds (defaulting to
     * 100, 100, 640, 480) and zoom, which uiLoop applies later. It then registers with the timer
     * so that ROUND_PREPARE messages arrive.
     */
    public boolean setDOMElement(DOMElement element) {
        super.setDOMElement(element);
        displayedDistrictName = element.getAttributeValue("name");
        drawingEnabled = Boolean.parseBoolean(element.getAttributeValueEx("enabled", ""+drawingEnabled));
        if(element.existElement("disp_param")){
          presetShellSize = true;
          presetX = Integer.parseInt(element.getAttributeValueEx("disp_param","x","100"));
          presetY = Integer.parseInt(element.getAttributeValueEx("disp_param","y","100"));
          presetWidth = Integer.parseInt(element.getAttributeValueEx("disp_param","width","640"));
          presetHeight = Integer.parseInt(element.getAttributeValueEx("disp_param","height","480"));
          newZoomFactor = Double.parseDouble(element.getAttributeValueEx("disp_param","zoom","100"));
        }
        getIntermediary().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, MessageClasses.TIMER_CONTROL, getID(), IDGenerator.TIMER_ID, "REGISTER_ENTITY"));
        return true;
    }

    /**
     * Stores the bounds cached by uiLoop and the zoom currently applied, not a pending
     * newZoomFactor.
     */
    public boolean makePersistentDOM(boolean complete) {
      getDOMElement()
            .setAttributeValue("enabled", ""+drawingEnabled)
            .setAttributeValue("disp_param", "x", ""+shellBounds.x)
            .setAttributeValue("disp_param", "y", ""+shellBounds.y)
            .setAttributeValue("disp_param", "width", ""+shellBounds.width)
            .setAttributeValue("disp_param", "height", ""+shellBounds.height)
            .setAttributeValue("disp_param", "zoom", ""+zoomFactor);
      return super.makePersistentDOM(complete);
    }

    /**
     * Each default is the current value, so attributes missing from the DOM leave the existing
     * settings unchanged.
     */
    public boolean updateDOM(boolean complete) {
      drawingEnabled = Boolean.parseBoolean(getDOMElement().getAttributeValueEx("enabled", ""+drawingEnabled));
      if(getDOMElement().existElement("disp_param")){
        presetShellSize = true;
        presetX = Integer.parseInt(getDOMElement().getAttributeValueEx("disp_param", "x", ""+presetX));
        presetY = Integer.parseInt(getDOMElement().getAttributeValueEx("disp_param", "y", ""+presetY));
        presetWidth = Integer.parseInt(getDOMElement().getAttributeValueEx("disp_param", "width", ""+presetWidth));
        presetHeight = Integer.parseInt(getDOMElement().getAttributeValueEx("disp_param", "height", ""+presetHeight));
        newZoomFactor = Double.parseDouble(getDOMElement().getAttributeValueEx("disp_param", "zoom", ""+zoomFactor));
      }
      return super.updateDOM(complete);
    }

    public DOMElement getRootElement() {
        return rootElement;
    }

    /**
     * Must be called before run(), since buildScenario searches this element.
     */
    public void setRootElement(DOMElement rootElement) {
        this.rootElement = rootElement;
    }

    /**
     * Scans district elements in order and selects the first agent whose strategy_data holds a
     * traffic_map with enabled="true", setting dispMap and dispAgent. Because it returns on that
     * match, districtElement is updated only for districts scanned completely before it.
     */
    private boolean findAgentsToDisplay(){
      for(DOMElement elem : rootElement.getElements()){
        if("district".equals(elem.getName())){
          for(DOMElement agent : elem.getElement("agents").getElements()){
            if(agent.existElement("strategy_data")){
              DOMElement strategy = agent.getElement("strategy_data");
              // parseBoolean is true only for "true", ignoring case; a missing value gives false.
              if(strategy.existElement("traffic_map") && Boolean.parseBoolean(strategy.getAttributeValue("traffic_map", "enabled"))){
                DOMElement tm = strategy.getElement("traffic_map");
                dispMap = tm;
                dispAgent = agent;
                return true;
              }
            }
          }
          // The district name is compared with displayedDistrictName ignoring case.
          if(elem.getAttributeValue("name").equalsIgnoreCase(displayedDistrictName)){
            districtElement = elem;
          }
        }
      }
      // When no agent qualifies, dispMap and dispAgent keep their earlier values.
      return false;
    }
}
