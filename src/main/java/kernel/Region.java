package kernel;

import nordetia.DOMElement;

import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.geometry.CartesianPoint;
import kernel.geometry.GeomCircle;
import kernel.geometry.GeomLine;
import kernel.strategy.IRegion;
import kernel.strategy.IRegion_Strategy;

/**
 * This class represents a {@link Region region} of the map.
 */
public class Region
extends Entity
implements IRegion
{
	
	/**
	 * The field initializers below run after super() returns, so none of these lists exist during
	 * the Entity constructor.
	 */
	protected Region(IIntermediary intermediary, District district) 
	{
		super(intermediary, district);
		this.setCategory("KERNEL_REGION");
	}

	/** the list of polygon's defining points' identifiers */
	private List<String> pointList = new ArrayList<String>();
	/** the list of polygon's defining lines */
	private List<GeomLine> lineList = new ArrayList<GeomLine>();
	/** the polygon that represents the region's shape */
	private Polygon polygon = new Polygon();
	/** region's "hull", e.g. the circle that defines its bounds */
	private GeomCircle hull;
	/** the region's specified direction [rad] */
	private double direction = 0;
	/** the validity of the specified direction */
	private boolean directionValid = false;
	/** the region's defined strategy */
	private IRegion_Strategy regionStrategy = null;


	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#processMessage(kernel.communication.IMessage)
	 */
	@Override
	protected boolean processMessage(IMessage msg)
	{
		// COMMUNICATION messages never reach the superclass and always return true. Non-REQUEST
		// ones are returned untouched.
		if(msg.getMessageClass() == MessageClasses.COMMUNICATION)
		{
			if("REQUEST".equals(msg.getMessage()))
			{
				for(String itemKey:msg.getContentKeySet())
				{
					if("REQ_IN_AREA".equals(itemKey))
					{
						// The content must be a CartesianPoint, otherwise the cast throws.
						// Coordinates are scaled by 1000 to match the polygon, so (1.2345, 0.5) is
						// tested as (1234.5, 500).
						CartesianPoint gp = (CartesianPoint)msg.getContentItem(itemKey);
						// only in polygon check is supported currently
						if(polygon.contains(gp.getX() * 1000.0, gp.getY() * 1000.0))
							msg.addContentItem("RESP_IN_AREA", true);
						else
							msg.addContentItem("RESP_IN_AREA", false);
					}
				}
				return true;
			}
			else
				return true;
		}
		else
			return super.processMessage(msg);
	}
	
	/**
	 * Adds a line to the {@link #lineList line array}.
	 * 
	 * @param sp1 - first point's identifier
	 * @param sp2 - second point's identifier
	 */
	private void addLine(String sp1, String sp2)
	{
		// create the line's key identifier
		String lineKey;
		// Identifiers are joined in lexical order, so "p2","p1" and "p1","p2" both give "p1p2".
		// This lets neighbouring regions share one line object through the district, and each
		// region registers itself on it.
		if (sp1.compareTo(sp2) < 0)
			lineKey = sp1 + sp2;
		else
			lineKey = sp2 + sp1;

		// check if this line already exists
		if (getDistrict().existRegionLine(lineKey))
		{
			// exists -- get it from the district
			GeomLine gl = getDistrict().getRegionLine(lineKey);
			lineList.add(gl);
			gl.addRegion(this);
		}
		else
		{
			// get the points we need from district
			CartesianPoint p1 = getDistrict().getRegionPoint(sp1);
			CartesianPoint p2 = getDistrict().getRegionPoint(sp2);

			// create a new line and add to district for later use
			GeomLine gl = new GeomLine(getDistrict(), p1, p2);
			lineList.add(gl);
			gl.addRegion(this);

			// add to district's collection
			getDistrict().addRegionLine(lineKey, gl);
		}
	}

	/**
	 * Creates a polygon that represents the {@link Region region}'s area.
	 */
	private void createPolygon()
	{
		// n points give n−1 segments in the loop, and the loop leaves i at n−1 for the closing
		// segment. With 0 or 1 point no line is made. With 2 points the closing segment has the
		// same key and adds the same line again.
		int i;
		String sp1, sp2;

		// go through the vertices and create lines
		for (i = 0; i + 1 < pointList.size(); i++)
		{
			sp1 = pointList.get(i);
			sp2 = pointList.get(i + 1);

			// add the line
			addLine(sp1, sp2);
		}

		// connect the last to the first
		if (i > 0)
		{
			sp1 = pointList.get(i);
			sp2 = pointList.get(0);

			// add the line, closing the polygon
			addLine(sp1, sp2);
		}

		// create the polygon from all its points
		// it's polygon, so it defines area using the rule of even/odd

		for (String sp : pointList)
		{
			CartesianPoint p = getDistrict().getRegionPoint(sp);
			// Coordinates are stored as integers in thousandths, so 1.2346 becomes 1235. Values
			// beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
			polygon.addPoint((int)Math.round(p.getX() * 1000), (int)Math.round(p.getY() * 1000));
		}

		// calculate the hull circle

		// first get the polygon's bounding rectangle
		Rectangle2D r = polygon.getBounds2D();

		// the rectangle is scaled by 1000 compared to the cartesian points -- scale back
		// then create a circle that is the polygon's circumscribing circle
		hull = new GeomCircle(this, r.getCenterX() / 1000, r.getCenterY() / 1000, 0);
		// The center is the bounding box center and the radius is the distance to a box corner,
		// half the diagonal, so the circle covers the box. A box from 0..4 by 0..3 gives center
		// (2, 1.5) and radius 2.5.
		hull.setRadius(hull.distanceToPoint(r.getX() / 1000, r.getY() / 1000));

		// update the hull's information in the district's agent table
		hull.setAgent(getID(), getCategory());

		// add hull circle to district's distances table
		getDistrict().addTargetToDistTable(District.TAB_AGENTREF_REGIONHULL, hull);
	}

	/**
	 * Tells whether a point lies within the area of a region.
	 * 
	 * @param ref - the point
	 * @return true if the point is in the region
	 */
	public boolean isInArea(CartesianPoint ref)
	{
		// Uses the same ×1000 scaling, and java.awt.Polygon decides insideness by the even-odd
		// rule.
		return polygon.contains(ref.getX() * 1000, ref.getY() * 1000);
	}

	/**
	 * Gets the direction the region has been specified.
	 * 
	 * @return direction [rad]
	 */
	public double getDirection()
	{
		return direction;
	}

	/**
	 * Tells the validity of the specified {@link #direction direction}.
	 * 
	 * @return true if the region was specified with a direction, e.g. has a valid direction
	 */
	public boolean isDirectionValid()
	{
		return directionValid;
	}

	/**
	 * Sets the direction the region was specified with.
	 */
	public void setDirection(double direction)
	{
		this.direction = direction;
	}

	/**
	 * Sets the specified direction's validity.
	 */
	public void setDirectionValidity(boolean valid)
	{
		directionValid = valid;
	}

	/**
	 * Gets the region's center coordinate (X).
	 * 
	 * @return center x
	 */
	public double getRegionCenterX()
	{
		// This is the bounding box center of the polygon, not its centroid.
		return hull.getX();
	}

	/**
	 * Gets the region's center coordinate (Y).
	 * 
	 * @return center y
	 */
	public double getRegionCenterY()
	{
		return hull.getY();
	}
	

	
	/**
	 * Gets the region's {@link IRegion_Strategy strategy}.
	 * 
	 * @return region's strategy
	 */
	public IRegion_Strategy getRegionStrategy()
	{
		return regionStrategy;
	}

	/**
	 * Sets the region's {@link IRegion_Strategy strategy}.
	 * 
	 * @param regionStrategy - region's new strategy
	 */
	public void setRegionStrategy(IRegion_Strategy regionStrategy)
	{
		this.regionStrategy = regionStrategy;
		regionStrategy.regS_Init(this);
	}
	

	/**
	 * This procedure is not needed in this class, so it does nothing.
	 * 
	 * @see kernel.Entity#updateInfo()
	 */
	@Override
	protected void updateInfo()
	{
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#setDOMElement(nordetia.DOMElement)
	 */
	@Override
	public boolean setDOMElement(DOMElement element)
	{
		// Names here are compared case-sensitively. Polypoint order defines the vertex order. A
		// direction element without a numeric "value" makes parseDouble throw. The polygon is
		// built only after all points are read.
		boolean result = super.setDOMElement(element);

		// check through elements in the region
		for (DOMElement elem : element.getElements())
			if ("polypoint".equals(elem.getName()))
				pointList.add(elem.getText());
			else if ("direction".equals(elem.getName()))
			{
				directionValid = true;
				direction = Double.parseDouble(elem.getAttributeValue("value"));
			}

		// Create the region's polygon
		createPolygon();

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#makePersistentDOM(boolean)
	 */
	@Override
	public boolean makePersistentDOM(boolean complete)
	{
		// process the region strategy
		if (regionStrategy != null)
			regionStrategy.makePersistentDOM(complete);

		// process basic info and return
		return super.makePersistentDOM(complete);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#updateDOM(boolean)
	 */
	@Override
	public boolean updateDOM(boolean complete)
	{
		boolean result = super.updateDOM(complete);

		// process the region strategy
		if (regionStrategy != null)
			regionStrategy.updateDOM(complete);

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see kernel.Entity#handleRequest(kernel.communication.IMessage)
	 */
	@Override
	protected IMessage handleRequest(IMessage message)
	{
		// provide category
		message.addContentItemCond("get_category", getCategory());

		// pass the message to the region strategy for processing
		if (regionStrategy != null)
			regionStrategy.regS_HandleRequest(message);

		return message;
	}
	
}
