/*
 * Shows one district of the simulation in an SWT window. The kernel object's own thread runs a
 * message loop, while widget and image work runs on the SWT display thread through syncExec and a
 * repeatedly queued asyncExec runnable. buildScenario draws the static scene (region polygons,
 * borders and direction arrows) into a background image. On each paint that image is copied into a
 * buffer, every agent's sensor pies, communication pies, shapes and optional info are drawn on
 * top, and the buffer is copied to the canvas. A TIMER "ROUND_PREPARE" message sets a volatile
 * flag that the UI runnable turns into a redraw. Menu choices for zoom, border and fill only write
 * pending fields, which the runnable applies by rebuilding the scene; window bounds, zoom and an
 * enabled flag are read from and written back to the object's DOM element.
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
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class DemoOutput extends KernelObject implements IOutputAdaptor {
	private Display display = null;
	private Shell shell = null;
	private Canvas canvas = null;
	/**
	 * Image holding only the regions, sized to the zoomed district extent; buildScenario recreates
	 * it and each agent paint starts from a copy of it.
	 */
	private Image background = null;
	/**
	 * Same size as background; agents are drawn into it, and plain repaints copy it to the canvas
	 * unchanged.
	 */
	private Image buffer = null;
	private volatile boolean drawNew = false; // If a new drawing must occure
	private boolean drawing = false; // If a drawing is currently processing
	/**
	 * Agent elements drawn on each paint; buildScenario fills it and buildAgentList refreshes it
	 * after a DOM change.
	 */
	private List<DOMElement> agentList = new ArrayList<DOMElement>();
	/**
	 * Named district points in already zoomed pixel coordinates, keyed by their "name" attribute,
	 * so region polypoints can be resolved by name.
	 */
	private Map<String, CartesianPoint> pointList = new HashMap<String, CartesianPoint>();
	/**
	 * Multiplier applied to every model coordinate: with 100, a model x of 1.5 becomes 150 pixels.
	 */
	private double zoomFactor = 100;
	/**
	 * Pending zoom written by the menu or the DOM; uiLoop copies it into zoomFactor and rebuilds
	 * the scene, so the two differ only until the next UI pass.
	 */
	private double newZoomFactor = 100;
	private boolean useAlpha = false;
	private boolean dispScanareas = false;
	private boolean useCommAlpha = false;	
	private boolean dispCommareas = false;
	private boolean dispAreaBorder = true;
	private boolean fillRegions = true;
	private boolean newFillRegions = true;
	private boolean newDispAreaBorder = true;
	private boolean dispStatusInfo = false;
	private DOMElement rootElement;
	/**
	 * Set by a DOM_CHANGED control message; uiLoop clears it after refreshing the agent list.
	 */
	private boolean configChanged = false;
	private String displayedWindowName;
	private String districtName;
	private DOMElement districtElement;
	/**
	 * Becomes true once a disp_param element is read; the shell then keeps the stored bounds
	 * instead of being sized to the district, until any zoom menu choice clears it.
	 */
	private boolean presetShellSize = false;
	private int presetX, presetY, presetWidth, presetHeight;
	private double presetZoom;
	private boolean drawingEnabled = true;

	/**
	 * @param intermediary the intermediary object
	 */
	public DemoOutput(IIntermediary intermediary) {
		super(intermediary);
		super.setCategory("KERNEL_OUTPUT");
	}


	@Override
	public void run() {
		// Display.getDefault returns the default display, creating it if needed; the thread that
		// creates it becomes its UI thread.
		display = Display.getDefault();
		// syncExec blocks until the window is built, so shell and canvas are non-null before the
		// loop below reads shell.isDisposed.
		display.syncExec(new Runnable() {
			public void run() {
				buildGUI();
				buildScenario();
				shell.setVisible(true);
				canvas.redraw();
			}
		});
		// Runs until the window is disposed or this thread is interrupted.
		while (!shell.isDisposed() & !Thread.currentThread().isInterrupted()) {
			processMessages();
			// uiPending keeps at most one uiLoop queued; the runnable clears it first, so the next
			// iteration here can queue it again.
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
	 * Copy of the window bounds taken on the UI thread; makePersistentDOM reads this copy rather
	 * than the shell, and it stays all zeros until the first UI pass.
	 */
	private Rectangle shellBounds = new Rectangle(0, 0, 0, 0);
	private final Runnable uiLoop = new Runnable() {
		public void run() {
			uiPending = false;
			if (shell.isDisposed()) return;
			shellBounds = shell.getBounds();
			// A redraw is skipped while a paint is running; drawNew then stays true, so a later
			// pass retries.
			if (drawNew && !drawing) {
				canvas.redraw();
			}
			
			// Each applied change rebuilds the whole background, so a zoom change and a fill
			// change applied in one pass rebuild it twice.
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
			
			// Only the agent list is refreshed here from the cached district element; regions and
			// images are not rebuilt.
			if (configChanged) {
				buildAgentList();
				configChanged = false;
			}
		}
	};
	
	/**
	 * Scan and communication area options and the info option write flags that the paint listener
	 * reads directly, so they show on the next agent paint. Border, fill and zoom options write
	 * pending fields, because they need the background rebuilt in uiLoop.
	 */
	private void buildGUIMenu() {
		// Overall Menu
		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		
		// Option Sub-Menu
		MenuItem optionsTitle = new MenuItem(menuBar, SWT.CASCADE);
		optionsTitle.setText("Options");
		Menu optionsMenu = new Menu(shell, SWT.DROP_DOWN);
		optionsTitle.setMenu(optionsMenu);
		{
			// Option: Show Areas / Regions
			final MenuItem menuShowAreaBorder = new MenuItem(optionsMenu, SWT.CHECK);
			menuShowAreaBorder.setText("Display Region Border");
			menuShowAreaBorder.setSelection(true);
			menuShowAreaBorder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newDispAreaBorder = menuShowAreaBorder.getSelection();
				}
			});
			
			// Option: Fill Regions / Areas
			final MenuItem menuFillRegions = new MenuItem(optionsMenu, SWT.CHECK);
			menuFillRegions.setText("Fill Regions");
			menuFillRegions.setSelection(true);
			menuFillRegions.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newFillRegions = menuFillRegions.getSelection();
				}
			});
			
			new MenuItem(optionsMenu, SWT.SEPARATOR);
			
			// Option: Show Areas / Scanareas
			{
				final MenuItem menuShowScanarea = new MenuItem(optionsMenu, SWT.CHECK);
				menuShowScanarea.setText("Display Scanareas");
				menuShowScanarea.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						dispScanareas = menuShowScanarea.getSelection();
					}
				});
			}
			
			// Option: Scanareas / Show transparent
			{
				final MenuItem menuTransparency = new MenuItem(optionsMenu, SWT.CHECK);
				menuTransparency.setText("Transparent Scanareas");
				menuTransparency.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						useAlpha = menuTransparency.getSelection();
					}
				});
			}
			
			new MenuItem(optionsMenu, SWT.SEPARATOR);

			// Option: Show Areas / Communicationareas
			{
				final MenuItem menuShowCommarea = new MenuItem(optionsMenu, SWT.CHECK);
				menuShowCommarea.setText("Display Communicationareas");
				menuShowCommarea.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						dispCommareas = menuShowCommarea.getSelection();
					}
				});
			}
			
			// Option: Show transparent communication areas
			{
				final MenuItem menuCommAreaTransparency = new MenuItem(optionsMenu, SWT.CHECK);
				menuCommAreaTransparency.setText("Transparent Communicationareas");
				menuCommAreaTransparency.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						useCommAlpha = menuCommAreaTransparency.getSelection();
					}
				});
			}
			
			new MenuItem(optionsMenu, SWT.SEPARATOR);

			// Option: Display Status Infos
			{
				final MenuItem menuShowStatus = new MenuItem(optionsMenu, SWT.CHECK);
				menuShowStatus.setText("Display Info");
				menuShowStatus.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						dispStatusInfo = menuShowStatus.getSelection();
					}
				});
			}
		}
		
		// Zoom Menu
		MenuItem zoomTitle = new MenuItem(menuBar, SWT.CASCADE);
		zoomTitle.setText("Zoom");
		Menu zoomMenu = new Menu(shell, SWT.DROP_DOWN);
		zoomTitle.setMenu(zoomMenu);
		{
			MenuItem menuZoom025 = new MenuItem(zoomMenu, SWT.RADIO);
			menuZoom025.setText("25 %");
			menuZoom025.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Each zoom choice sets only the pending factor and drops the preset size, so
					// the rebuild resizes the shell to fit the district at the new zoom.
					newZoomFactor = 21;
					presetShellSize = false;
				}
			});
			
			MenuItem menuZoom050 = new MenuItem(zoomMenu, SWT.RADIO);
			menuZoom050.setText("50 %");
			menuZoom050.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newZoomFactor = 40;
					presetShellSize = false;
				}
			});
			
			MenuItem menuZoom075 = new MenuItem(zoomMenu, SWT.RADIO);
			menuZoom075.setText("75 %");
			menuZoom075.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newZoomFactor = 61;
					presetShellSize = false;
				}
			});
			
			MenuItem menuZoom100 = new MenuItem(zoomMenu, SWT.RADIO);
			menuZoom100.setSelection(true);
			menuZoom100.setText("100 %");
			menuZoom100.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newZoomFactor = 100;
					presetShellSize = false;
				}
			});
			
			MenuItem menuZoom125 = new MenuItem(zoomMenu, SWT.RADIO);
			menuZoom125.setText("125 %");
			menuZoom125.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newZoomFactor = 125;
					presetShellSize = false;
				}
			});
			
			MenuItem menuZoom150 = new MenuItem(zoomMenu, SWT.RADIO);
			menuZoom150.setText("150 %");
			menuZoom150.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newZoomFactor = 150;
					presetShellSize = false;
				}
			});
			
			MenuItem menuZoom175 = new MenuItem(zoomMenu, SWT.RADIO);
			menuZoom175.setText("175 %");
			menuZoom175.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newZoomFactor = 175;
					presetShellSize = false;
				}
			});
			
			MenuItem menuZoom200 = new MenuItem(zoomMenu, SWT.RADIO);
			menuZoom200.setText("200 %");
			menuZoom200.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					newZoomFactor = 200;
					presetShellSize = false;
				}
			});
		}
	}

	private void buildGUI() {
		// Must run on the display thread. With a preset the window takes the stored bounds;
		// otherwise it starts at 640x480 until buildScenario resizes it to a district.
		shell = new Shell(display);
		shell.setText(displayedWindowName);
		if (presetShellSize) {
			shell.setBounds(new Rectangle(presetX, presetY, presetWidth, presetHeight));
		} else {
			shell.setSize(new Point(640, 480));
		}
		FillLayout gl = new FillLayout();
		shell.setLayout(gl);
		
		buildGUIMenu();
		
		// With SWT.NO_BACKGROUND the canvas is not cleared before painting; the buffer image is
		// drawn over it instead.
		canvas = new Canvas(shell, SWT.NO_BACKGROUND);
		Color white = canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		canvas.setBackground(white);
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// Lets uiLoop avoid asking for a redraw while this listener is still running.
				drawing = true;
				
				// Without a new round, for example on an expose, the last buffer is copied as it
				// is.
				if (drawNew) {
					drawNew = false;
					GC gc = new GC(buffer);
					// Starting from the background erases the agents of the previous round.
					gc.drawImage(background, 0, 0);

					Color col = new Color(display, new RGB(100, 100, 255));
					gc.setForeground(col);
					gc.setBackground(col);

					for (DOMElement agentElem : agentList) {
						// Output an agent
						String agentType = agentElem.getAttributeValue("type");

						// Get Colors
						// Agent Border (RGB Parameter)
						int rf = Integer.parseInt(agentElem.getAttributeValue("colorf", "r"));
						int gf = Integer.parseInt(agentElem.getAttributeValue("colorf", "g"));
						int bf = Integer.parseInt(agentElem.getAttributeValue("colorf", "b"));
						Color colf = new Color(display, new RGB(rf, gf, bf));
						gc.setForeground(colf);

						// Agent Center (RGB Parameter)
						int rb = Integer.parseInt(agentElem.getAttributeValue("colorb", "r"));
						int gb = Integer.parseInt(agentElem.getAttributeValue("colorb", "g"));
						int bb = Integer.parseInt(agentElem.getAttributeValue("colorb", "b"));
						Color colb = new Color(display, new RGB(rb, gb, bb));
						gc.setBackground(colb);

						// The outline is drawn only when border and fill colors differ.
						boolean oneColor = rf == rb && gf == gb && bf == bb;// One Color for circle and border?

						// Scanfield color
						Color colsa = new Color(display, new RGB(255, 255, 180));

						// Communication area color
						Color colca = new Color(display, new RGB(175, 150, 255));

						// Output agent status
						long refX = Math.round(zoom(Double.parseDouble(agentElem.getAttributeValue("ref_point", "x"))));
						long refY = Math.round(zoom(Double.parseDouble(agentElem.getAttributeValue("ref_point", "y"))));

						// Agent heading in radians, added to each area's own dir before conversion
						// to degrees.
						double direction = Double.parseDouble(agentElem.getAttributeValue("ra_params", "direction"));

						// Scanfields
						if (dispScanareas) {
							if (useAlpha) {
								gc.setAlpha(127);
							}
							// A sensor whose attributes fail to parse ends the loop, so the
							// sensors after it are not drawn in this paint.
							for (DOMElement sc : agentElem.getElement("sensors").getElements()) {
								int x = 0;
								int y = 0;
								Boolean active = true;
								try {
									active = Boolean.parseBoolean(sc.getAttributeValue("active"));
									x = (int) Math.round(zoom(Double.parseDouble(sc.getAttributeValue("info_x"))));
									y = (int) Math.round(zoom(Double.parseDouble(sc.getAttributeValue("info_y"))));
								} catch (Exception ex) {
									break;
								}
								if (active) {
									for (DOMElement scc : sc.getElements()) {
										gc.setBackground(colsa);
										int rd = (int) Math.round(zoom(Double.parseDouble(scc.getAttributeValue("r"))));
										// Converts radians to degrees and negates them, since SWT
										// arcs count degrees counterclockwise from three o'clock.
										// For dir 0 and direction π/2 this gives -90; an ang of
										// π/2 gives 90, so the arc starts at -135 and spans 90,
										// centred on -90.
										int dir = (int) Math.round(180 * -(Double.parseDouble(scc.getAttributeValue("dir")) + direction) / Math.PI);
										int ang = (int) Math.round(180 * Double.parseDouble(scc.getAttributeValue("ang")) / Math.PI);
										// Only pies whose zoomed radius is below zoom(2) are
										// drawn; at zoom 100 that limit is 200 pixels.
										if (rd < zoom(2)) { // smallest pie / view dir
											gc.fillArc(x - rd, y - rd, 2 * rd, 2 * rd, dir - ang / 2, ang);
										}
									}
								}
							}
						}
						
						// Communication Areas
						if (dispCommareas) {
							if (useCommAlpha) {
								gc.setAlpha(127);
							}
							// As with sensors, the first area that fails to parse ends the loop
							// for the remaining areas.
							for (DOMElement sc : agentElem.getElement("communication_areas").getElements()) {
								try {
									Boolean active = Boolean.parseBoolean(sc.getAttributeValue("active"));
									int x = (int) Math.round(zoom(Double.parseDouble(sc.getAttributeValue("info_x"))));
									int y = (int) Math.round(zoom(Double.parseDouble(sc.getAttributeValue("info_y"))));
									int rd = (int) Math.round(zoom(Double.parseDouble(sc.getAttributeValue("r"))));
									int dir = (int) Math.round(180 * -(Double.parseDouble(sc.getAttributeValue("dir")) + direction) / Math.PI);
									int ang = (int) Math.round(180 * Double.parseDouble(sc.getAttributeValue("ang")) / Math.PI);
								
									if (active) {
										gc.setBackground(colca);
										if (rd < zoom(2)) { // smallest pie / view dir
											gc.fillArc(x - rd, y - rd, 2 * rd, 2 * rd, dir - ang / 2, ang);
										}
									}
								} catch (Exception ex) {
									break;
								}
							}
						}
						
						// Resets opacity so shapes and text are drawn solid even when transparent
						// areas were drawn.
						if (useAlpha || useCommAlpha) {
							gc.setAlpha(255);
						}

						// Agent shapes
						for (DOMElement sc : agentElem.getElement("shapes").getElements()) {
							long x = 0;
							long y = 0;
							long rd = 0;
							Boolean active = true;
							try {
								active = Boolean.parseBoolean(sc.getAttributeValue("active"));
								x = Math.round(zoom(Double.parseDouble(sc.getAttributeValue("info_x"))));
								y = Math.round(zoom(Double.parseDouble(sc.getAttributeValue("info_y"))));
								rd = Math.round(zoom(Double.parseDouble(sc.getAttributeValue("r"))));

								// Traffic light shapes ignore the agent colors. shape1 and shape3
								// are red when status_1_3 is RED and green otherwise; shape2 and
								// shape4 are green when status_2_4 is GREEN and red otherwise.
								// Other shape names keep the last background with a black outline.
								if (agentType.equalsIgnoreCase("trafficlights")) {
									gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));

									// TODO: Change hardcoded shape names!
									if (sc.getName().equalsIgnoreCase("shape1") || sc.getName().equalsIgnoreCase("shape3")) {
										if (agentElem.getElement("strategy_data").getAttributeValue("lights_param", "status_1_3").equalsIgnoreCase("RED")) {
											gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
										} else {
											gc.setBackground(display.getSystemColor(SWT.COLOR_GREEN));
										}
									}
									if (sc.getName().equalsIgnoreCase("shape2") || sc.getName().equalsIgnoreCase("shape4")) {
										if (agentElem.getElement("strategy_data").getAttributeValue("lights_param", "status_2_4").equalsIgnoreCase("GREEN")) {
											gc.setBackground(display.getSystemColor(SWT.COLOR_GREEN));
										} else {
											gc.setBackground(display.getSystemColor(SWT.COLOR_RED));
										}
									}
								} else {
									// Default
									gc.setBackground(colb);
									gc.setForeground(colf);
								}
								
							} catch (Exception ex) {
								// A shape that fails to parse, or a traffic light without strategy
								// data, ends the shape loop for this agent.
								break;
							}

							// Each shape is a circle centred on info_x/info_y with diameter 2*rd
							// in zoomed pixels.
							if (active) {
								if (rd < zoom(2)) {
									gc.fillOval((int)(x - rd), (int)(y - rd), 2 * (int)rd, 2 * (int)rd); // smallest pie / view dir
								} else {
									gc.fillOval((int)(x - rd), (int)(y - rd), 2 * (int)rd, 2 * (int)rd);
								}
								if (!oneColor) {
									if (rd < zoom(2)) {
										gc.drawOval((int)(x - rd), (int)(y - rd), 2 * (int)rd, 2 * (int)rd); // smallest pie / view dir
									} else {
										gc.drawOval((int)(x - rd), (int)(y - rd), 2 * (int)rd, 2 * (int)rd);
									}
								}
							}
						}

						
						// Text errors, such as a missing info attribute, are swallowed so the
						// other agents still draw.
						if (dispStatusInfo) {
							try {
								gc.setForeground(display.getSystemColor(0));
								gc.drawString(agentElem.getAttributeValue("info"), (int) refX, (int) refY);
							} catch (Exception e1) {

							}
						}
							
						// These colors are created for each agent, so they are disposed for each
						// agent too.
						colsa.dispose();
						colca.dispose();
						colb.dispose();
						colf.dispose();
					}
					col.dispose();
					gc.dispose();
					// Only after the buffer is complete is it copied to the canvas, so a
					// half-drawn round is never shown.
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
	 * Triangle whose tip lies zoom(0.2) ahead along the given angle and whose back corners lie
	 * zoom(0.2) away at ±0.8π; pFrontNext, zoom(1.6) ahead, is the step used to move it. Because
	 * sizes use zoom at construction, a new Arrow is made for each region.
	 */
	class Arrow {
		CartesianPolarPoint pFront;
		CartesianPolarPoint pFrontNext;
		CartesianPolarPoint pBack1;
		CartesianPolarPoint pBack2;
		
		public Arrow() {
			pFront = new CartesianPolarPoint(0, zoom(0.2), 0, 0, 0);
			pFrontNext = new CartesianPolarPoint(0, zoom(1.5999999999999999), 0, 0, 0);
			pBack1 = new CartesianPolarPoint(- 0.8 * Math.PI, zoom(0.2), 0, 0, 0);
			pBack2 = new CartesianPolarPoint(0.8 * Math.PI, zoom(0.2), 0, 0, 0);
		}
		
		/**
		 * Starts from the centre of the polygon's bounding box and stamps the triangle repeatedly
		 * in two passes. The first pass moves the reference with lerp(pFrontNext, 1.0) and stops
		 * once the tip leaves the polygon. The second restarts at the centre, uses lerp with -1.0,
		 * and stops once either back corner leaves it.
		 */
		public void draw(GC gc, double refAng, Polygon polygon) {
			double refX = polygon.getBounds().getCenterX();
			double refY = polygon.getBounds().getCenterY();
			CartesianPoint ref = new CartesianPoint(refX, refY);
			boolean done = false;
			// Draw Arrow 1
			// Enlarge yourself until out of region
			while(!done) {
				// The four points are re-placed around the current reference and angle before each
				// stamp.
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
				if (polygon.contains(pFront.getX(), pFront.getY())) {
					gc.fillPolygon(poly);
					ref.lerp(pFrontNext, 1.0);
				} else {
					done = true;
				}
			}

			// Draw Arrow 2
			// Enlarge yourself until out of region
			ref = new CartesianPoint(refX, refY);
			done = false;
			while(!done) {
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

				if (polygon.contains(pBack1.getX(), pBack1.getY())
					&& polygon.contains(pBack2.getX(), pBack2.getY())) {
					gc.fillPolygon(poly);
					ref.lerp(pFrontNext, - 1.0);
				} else {
					done = true;
				}
			}
		}
		
	}
	
	/**
	 * Rebuilds only from the district cached by buildScenario; if none was found the list stays
	 * empty.
	 */
	private void buildAgentList() {
		agentList.clear();
		if (districtElement != null) {
			for (DOMElement agentElem : districtElement.getElement("agents").getElements()) {
				agentList.add(agentElem);
			}
		}
	}
	
	/**
	 * The order matters. First the district is found, then its extent is measured from its points
	 * and the images are sized to it. Next the points and agents are collected, then the regions
	 * are drawn using those points, and last the buffer is filled with the background. With no
	 * root or no matching district, the lists are cleared and nothing else changes.
	 */
	private void buildScenario() {
		// Static information
		agentList.clear();
		pointList.clear();
		
		int maxX = 0;
		int maxY = 0;
		
		districtElement = null; // Cached district element for buildAgentList() call
		if (rootElement != null) {
			for (DOMElement elem : rootElement.getElements()) {
				// Names are compared ignoring case; if several districts match, the last one wins.
				if (elem.getName().equals("district") && elem.getAttributeValue("name").equalsIgnoreCase(districtName)) {
					districtElement = elem;
				}
			}
		}
		
		if (districtElement != null) {
			for (DOMElement disElem : districtElement.getElements()) {
				// Get points
				if (disElem.getName().equals("points")) {
					for (DOMElement ptElem : disElem.getElements()) {
						double x = zoom(Double.parseDouble(ptElem.getAttributeValue("x")));
						// Only positive extents count, since the maxima start at 0.
						if (x > maxX) maxX = (int)Math.round(x);
						double y = zoom(Double.parseDouble(ptElem.getAttributeValue("y")));
						if (y > maxY) maxY = (int)Math.round(y);
					}
				}
			}
			// Padding is added to the extent: points reaching (6.0, 4.0) at zoom 100 give maxima
			// 600 and 400, and so a 610x460 image.
			maxX += 10;
			maxY += 60;
			if (!presetShellSize) { 
				shell.setSize(maxX, maxY);
			}
			
			// Create double buffer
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
			
			
			for (DOMElement disElem : districtElement.getElements()) {
				// Get agents
				if (disElem.getName().equals("agents")) {
					int cnt = 0;
					for (DOMElement agentElem : disElem.getElements()) {
						System.out.println("OUTPUT AGENT " + cnt++);
						agentList.add(agentElem);
					}
				}
				
				
				// Get points
				if (disElem.getName().equals("points")) {
					// Points are gathered before the region loop below, so polypoints resolve no
					// matter where "points" sits among the district's children.
					for (DOMElement ptElem : disElem.getElements()) {
						double x = zoom(Double.parseDouble(ptElem.getAttributeValue("x")));
						double y = zoom(Double.parseDouble(ptElem.getAttributeValue("y")));
						pointList.put(ptElem.getAttributeValue("name"), new CartesianPoint(x, y));
					}
				}
			}
			
			
			// Regions
			for (DOMElement disElem : districtElement.getElements()) {
				// Get regions
				if (disElem.getName().equals("regions")) {
					for (DOMElement ptElem : disElem.getElements()) {
						Polygon poly = new Polygon();
						RGB rgb = new RGB(0, 0, 0);
						RGB rgb2 = new RGB(20, 20, 20);
						double direction = 0;
						boolean validDirection = false;
						
						for (DOMElement polyElem : ptElem.getElements()) {
							// Get Color
							if (polyElem.getName().equals("color")) {
								int r = Integer.parseInt(polyElem.getAttributeValue("r"));
								int g = Integer.parseInt(polyElem.getAttributeValue("g"));
								int b = Integer.parseInt(polyElem.getAttributeValue("b"));
								rgb = new RGB(r, g, b);
								// The arrow color is the region color lightened by 30 per channel
								// and capped at 255: (240, 100, 0) gives (255, 130, 30).
								rgb2 = new RGB(Math.min(r + 30, 255), Math.min(g + 30, 255), Math.min(b + 30, 255));
							}
							
							// Get points of polygon
							if (polyElem.getName().equals("polypoint")) {
								// A polypoint's text is a point name, looked up in the zoomed
								// point map.
								CartesianPoint newpt = pointList.get(polyElem.getText());
								poly.addPoint(newpt.getIntX(), newpt.getIntY());
							}
							
							// Get direction
							if (polyElem.getName().equals("direction")) {
								validDirection = true;
								direction = Double.parseDouble(polyElem.getAttributeValue("value"));
							}
						}
						
						// Draw the polygon and direction arrows
						GC gc = new GC(background);
						Color color = new Color(display, rgb);
						gc.setBackground(color);
						gc.setForeground(display.getSystemColor(0));
						// Flattens the polygon into the x0, y0, x1, y1 layout that SWT's polygon
						// calls take.
						int[] pointArray = new int[poly.npoints*2];
						int jj = 0;
						for (int ii = 0; ii < poly.npoints; ii++) {
							pointArray[jj++] = poly.xpoints[ii];
							pointArray[jj++] = poly.ypoints[ii];
						}
						if (fillRegions) gc.fillPolygon(pointArray);
						if (dispAreaBorder) gc.drawPolygon(pointArray);
						color.dispose();
						
						// Paint Arrow
						color = new Color(display, rgb2);
						gc.setBackground(color);
						// Arrows are drawn only for regions with a direction element, and only
						// while fills are shown.
						if (validDirection && fillRegions) {
							new Arrow().draw(gc, direction, poly);
						}
						
						// Free ressources
						color.dispose();
						col.dispose();
						gc.dispose();
					}
				}
			}
			// the buffer shows the regions until the first round is drawn into it
			GC gcb = new GC(buffer);
			gcb.drawImage(background, 0, 0);
			gcb.dispose();
		}
	}

	/**
	 * Scales a model coordinate to pixels without rounding.
	 */
	private double zoom(double v) {
		return v * zoomFactor;
	}

	/**
	 * Rounded variant used for thresholds: zoom(2) at factor 61 is 122.
	 */
	private int zoom(int v) {
		return (int) Math.round(v * zoomFactor);
	}
	
	/**
	 * TIMER messages are handled here alone. ROUND_PREPARE requests a repaint only while drawing
	 * is enabled. A CONTROL DOM_CHANGED also flags an agent refresh, and every non-TIMER message
	 * still goes to the superclass.
	 */
	@Override
	protected boolean processMessage(IMessage msg) {
		boolean result;
		if (msg.getMessageClass() == MessageClasses.TIMER) {
			if (msg.getMessage().equalsIgnoreCase("ROUND_PREPARE") && drawingEnabled) {
				drawNew = true;
			}
			result = true;
		} else {
			if (msg.getMessageClass() == MessageClasses.CONTROL) {
				if (msg.getMessage().equalsIgnoreCase("DOM_CHANGED")) {
					configChanged = true;
				}
			}
			result = super.processMessage(msg);
		}
		return result;
	}

	/**
	 * Waking the display lets a UI thread sleeping in Display.sleep react soon after a message is
	 * queued.
	 */
	@Override
	public boolean passMessage(IMessage msg) {
		boolean result = super.passMessage(msg);
		if (display != null) {
			display.wake();
		}
		return result;
	}

	@Override
	public boolean passReturnMessage(IMessage msg) {
		boolean result = super.passReturnMessage(msg);
		if (display != null) {
			display.wake();
		}
		return result;
	}

	/**
	 * Reads the district, the window title (the empty string turns a missing name into "null"),
	 * the enabled flag and the optional disp_param. Missing disp_param attributes default to 100,
	 * 100, 640, 480 and zoom 100. The zoom goes to the pending field, so run first builds at 100
	 * and uiLoop rebuilds at the stored zoom. Finally the object sends REGISTER_ENTITY to the
	 * timer.
	 */
	@Override
	public boolean setDOMElement(DOMElement element) {
		super.setDOMElement(element);

		this.districtName = element.getAttributeValue("district");
		this.displayedWindowName = element.getAttributeValue("name") + "";
		
		this.drawingEnabled = Boolean.parseBoolean(element.getAttributeValueEx("enabled", this.drawingEnabled + ""));
		
		if (element.existElement("disp_param")) {
			presetShellSize = true;
			presetX = Integer.parseInt(element.getAttributeValueEx("disp_param", "x", "100"));
			presetY = Integer.parseInt(element.getAttributeValueEx("disp_param", "y", "100"));
			presetWidth = Integer.parseInt(element.getAttributeValueEx("disp_param", "width", "640"));
			presetHeight = Integer.parseInt(element.getAttributeValueEx("disp_param", "height", "480"));
			newZoomFactor = Double.parseDouble(element.getAttributeValueEx("disp_param", "zoom", "100"));
		}
		
		this.getIntermediary().passMessage(MessageFactory.getInstance().newMessage(
				MessageTypes.UNICAST, MessageClasses.TIMER_CONTROL, this.getID(),
				IDGenerator.TIMER_ID, "REGISTER_ENTITY"
				));
		return true;
	}

	/**
	 * Saves the bounds copied during the last UI pass and the applied zoom, not a pending one.
	 */
	@Override
	public boolean makePersistentDOM(boolean complete) {
		getDOMElement().setAttributeValue("enabled", drawingEnabled + "")
			.setAttributeValue("disp_param", "x", shellBounds.x + "")
			.setAttributeValue("disp_param", "y", shellBounds.y + "")
			.setAttributeValue("disp_param", "width", shellBounds.width + "")
			.setAttributeValue("disp_param", "height", shellBounds.height + "")
			.setAttributeValue("disp_param", "zoom", zoomFactor + "")
			;
		return super.makePersistentDOM(complete);
	}

	@Override
	public boolean updateDOM(boolean complete) {
		// The current values serve as defaults, so attributes missing from the DOM keep the
		// present state.
		drawingEnabled = Boolean.parseBoolean(getDOMElement().getAttributeValueEx("enabled", drawingEnabled + ""));
		
		if (getDOMElement().existElement("disp_param")) {
			presetShellSize = true;
			presetX = Integer.parseInt(getDOMElement().getAttributeValueEx("disp_param", "x", presetX + ""));
			presetY = Integer.parseInt(getDOMElement().getAttributeValueEx("disp_param", "y", presetY + ""));
			presetWidth = Integer.parseInt(getDOMElement().getAttributeValueEx("disp_param", "width", presetWidth + ""));
			presetHeight = Integer.parseInt(getDOMElement().getAttributeValueEx("disp_param", "height", presetHeight + ""));
			newZoomFactor = Double.parseDouble(getDOMElement().getAttributeValueEx("disp_param", "zoom", zoomFactor + ""));
		}
		return super.updateDOM(complete);
	}


	/**
	 * @return the rootElement
	 */
	public DOMElement getRootElement() {
		return rootElement;
	}


	/**
	 * @param rootElement the rootElement to set
	 */
	public void setRootElement(DOMElement rootElement) {
		this.rootElement = rootElement;
	}
	
	

}
