package kernel;

import nordetia.DOMElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kernel.communication.GlobalIntermediary;
import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.IMessageAcceptor;
import kernel.communication.LocalIntermediary;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.geometry.CartesianPoint;
import kernel.geometry.Distance;
import kernel.geometry.DistanceTable;
import kernel.geometry.GeomCircle;
import kernel.geometry.GeomLine;
import kernel.geometry.IGeomReference;
import kernel.geometry.IGeomTarget;
import kernel.identification.IDGenerator;
import kernel.strategy.IEntity;

public class District extends KernelObject {
	// dist table types
	public static final int TAB_AGENTREF_REGIONHULL = 1;
	public static final int TAB_AGENTSHAPE_AGENTSHAPE = 2;
	public static final int TAB_AGENTSCAN_AGENTSHAPE = 4;
	public static final int TAB_AGENTSCAN_REGIONLINE = 8;
	// Attributes
	// Distance Table for all agents and their scan/refpoints 	
	private DistanceTable distTable = new DistanceTable();
	private int tabIndex_AgentRef_RegionHull = distTable.newTable(0);
	private int tabIndex_AgentShape_AgentShape = distTable.newTable(0);
	private int tabIndex_AgentScan_AgentShape = distTable.newTable(0);
	private int tabIndex_AgentScan_RegionLine = distTable.newTable(0);
	// doXXX controlled by timer messages
	private boolean doRoundPrepare = false;
	private boolean doRoundRun = false;
	private IMessage timerMsg = null;
	// Agent locking / scheduling tables
	private List<Entity> allAgents = new ArrayList<Entity>();
	private List<Entity> addAgents = new ArrayList<Entity>();
	private List<Entity> removeAgents = new ArrayList<Entity>();
	private int activeAgentCount = 0;
	// region points (localized)
	private Map<String, CartesianPoint> pointMap = new HashMap<String, CartesianPoint>();
	// region lines (localized)
	private Map<String, GeomLine> lineMap = new HashMap<String, GeomLine>();	
	// position of the categories localization system global 
	private CartesianPoint referencePoint = new CartesianPoint(0.0, 0.0);

	// ctor
	private District(IIntermediary localIntermediary) {
		super(localIntermediary);
		setCategory("KERNEL_DISTRICT");
	}
	// factory method for a complete district - static
	// creates a district object
	// creates a local intermediary object
	// registers the local intermediary at the global intermedaiory
	// registers the global intermediary (singleton) at the intermediary
	// registers the intermediary at the district base class
	public static IMessageAcceptor newDistrict(DOMElement configData) {
		LocalIntermediary localIntermediary = new LocalIntermediary();
		localIntermediary.setDOMElement(configData.getElement("local_intermediary"));
		localIntermediary.registerTarget(GlobalIntermediary.getInstance());
		GlobalIntermediary.getInstance().registerTarget(localIntermediary);
		District district = new District(localIntermediary);
		district.setDOMElement(configData);
		// start threads
		Thread liThread = new Thread(localIntermediary);
		Thread districtThread = new Thread(district);
		liThread.start();
		districtThread.start();
		System.out.println("DISTRICT=" + district.getID() + " LI=" + localIntermediary.getID());
		return localIntermediary;		
	}
	
	// processing only messages from local intermediary
	@Override
	protected boolean processMessage(IMessage msg) {
		// Agent messages
		// Timer Control messages - only ROUND_RUN / ROUND_PREPARE is maintained
		// wait for idle before processing timermsg is done in run()
		// the timer message is left-over til all agents are prepared / running ...
		if (msg.getMessageClass() == MessageClasses.TIMER) {
			timerMsg = msg;
			if (msg.getMessage() == "ROUND_PREPARE")
				doRoundPrepare = true;
			else if (msg.getMessage() == "ROUND_RUN")
				doRoundRun = true;
			return false;
		}
		return super.processMessage(msg);
	}
	
	@Override
	protected void processReturnMessage(IMessage msg) {
		super.processReturnMessage(msg);
	}	
	// thread entry point
	// call juggler for all incoming messages
	// handles agent activity control / processing
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			processMessages();
			if (doRoundPrepare)
				roundPrepare();
			if (doRoundRun)
				roundRun();
			// send msg receipt message to parent object  
			if (timerMsg != null && activeAgentCount == 0) {
				// process pending Add / Remove agent queues  
				try {
					lock.lock();
					while (!removeAgents.isEmpty()) {
						Entity agent = removeAgents.get(0);
						allAgents.remove(agent);
						removeAgents.remove(0);
						agent.cleanUp();
					}
					while (!addAgents.isEmpty()) {
						allAgents.add(addAgents.get(0));
						addAgents.remove(0);
					}
				} finally {
					lock.unlock();
				}
				getIntermediary().passReturnMessage(timerMsg);
				timerMsg = null;
			}
			if (!doRoundPrepare && !doRoundRun)
				waitForMessages(10);
		}
	}
	// distTable / agent feedback methods
	// call all agents when ROUND_PREPARE timer message is received
	// call all agents when ROUND_RUN timer message is received
	// invoke recalculation of the distance table after all agents are prepared
	private void roundPrepare() {
		doRoundPrepare = false;
		long roundNumber = (Long) timerMsg.getContentItem("ROUND_NUMBER");
		double simulationTime = (Double) timerMsg.getContentItem("SIMULATION_TIME");
		try {
			lock.lock();
			activeAgentCount = allAgents.size();
			for (Entity entity : allAgents) {
				if (!entity.prepareRound(roundNumber, simulationTime))
					activeAgentCount--;
			}
		} finally {
			lock.unlock();
		}
		// update distance table
		distTable.calculate();
	}
	// feedback method invoked by the agent when round preparation is done
	protected void agentRoundPrepareDone(IEntity entity) {
		try {
			lock.lock();
			activeAgentCount--;
			msgQueueNotEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}
	
	private void roundRun() {
		doRoundRun = false;
		long roundNumber = (Long) timerMsg.getContentItem("ROUND_NUMBER");
		double simulationTime = (Double) timerMsg.getContentItem("SIMULATION_TIME");
		double duration = (Double) timerMsg.getContentItem("ROUND_LENGTH");
		try {
			lock.lock();
			activeAgentCount = allAgents.size();
			for (Entity entity : allAgents) {
				if (!entity.startRound(roundNumber, simulationTime, duration))
					activeAgentCount--;
			}
		} finally {
			lock.unlock();
		}
	}
	// feedback method invoked by the agent when the round run is done
	protected void agentRoundRunDone(IEntity entity) {
		try {
			lock.lock();
			activeAgentCount--;
			msgQueueNotEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}	
	// manage alive agents; changes are applied when the current round is finished
	// agents call these from their own threads: guarded by the lock like the round counters
	public boolean addAgent(Entity entity) {
		try {
			lock.lock();
			if (entity != null)
				addAgents.add(entity);
		} finally {
			lock.unlock();
		}
		return true;
	}	
	public boolean removeAgent(Entity entity) {
		try {
			lock.lock();
			if (entity != null && !removeAgents.contains(entity))
				removeAgents.add(entity);
		} finally {
			lock.unlock();
		}
		return true;		
	}	
	
	// interface for agents direct access to dist table 
	public int addReferenceToDistTable(int tabType, IGeomReference reference) {
		if ((tabType & TAB_AGENTREF_REGIONHULL) != 0)
			return distTable.addReference(tabIndex_AgentRef_RegionHull, reference);
		else if ((tabType & TAB_AGENTSCAN_AGENTSHAPE) != 0)
			return distTable.addReference(tabIndex_AgentScan_AgentShape, reference);
		else if ((tabType & TAB_AGENTSCAN_REGIONLINE) != 0)
			return distTable.addReference(tabIndex_AgentScan_RegionLine, reference);
		else if ((tabType & TAB_AGENTSHAPE_AGENTSHAPE) != 0)
			return distTable.addReference(tabIndex_AgentShape_AgentShape, reference);
		return -1;
	}
	
	public int addTargetToDistTable(int tabType, IGeomTarget target) {
		if ((tabType & TAB_AGENTREF_REGIONHULL) != 0)
			return distTable.addTarget(tabIndex_AgentRef_RegionHull, target);
		else if ((tabType & TAB_AGENTSCAN_AGENTSHAPE) != 0)
			return distTable.addTarget(tabIndex_AgentScan_AgentShape, target);
		else if ((tabType & TAB_AGENTSCAN_REGIONLINE) != 0)
			return distTable.addTarget(tabIndex_AgentScan_RegionLine, target);
		else if ((tabType & TAB_AGENTSHAPE_AGENTSHAPE) != 0)
			return distTable.addTarget(tabIndex_AgentShape_AgentShape, target);
		return -1;
	}
	
	public boolean removeReferenceFromDistTable(int tabType, int refIndex) {
		if ((tabType & TAB_AGENTREF_REGIONHULL) != 0)
			return distTable.removeReference(tabIndex_AgentRef_RegionHull, refIndex);
		else if ((tabType & TAB_AGENTSHAPE_AGENTSHAPE) != 0)
			return distTable.removeReference(tabIndex_AgentShape_AgentShape, refIndex);
		else if ((tabType & TAB_AGENTSCAN_AGENTSHAPE) != 0)
			return distTable.removeReference(tabIndex_AgentScan_AgentShape, refIndex);
		else if ((tabType & TAB_AGENTSCAN_REGIONLINE) != 0)
			return distTable.removeReference(tabIndex_AgentScan_RegionLine, refIndex);
		return false;		
	}
	
	public boolean removeTargetFromDistTable(int tabType, int targetIndex) {
		if ((tabType & TAB_AGENTREF_REGIONHULL) != 0)
			return distTable.removeTarget(tabIndex_AgentRef_RegionHull, targetIndex);
		else if ((tabType & TAB_AGENTSCAN_AGENTSHAPE) != 0)
			return distTable.removeTarget(tabIndex_AgentScan_AgentShape, targetIndex);
		else if ((tabType & TAB_AGENTSCAN_REGIONLINE) != 0)
			return distTable.removeTarget(tabIndex_AgentScan_RegionLine, targetIndex);
		else if ((tabType & TAB_AGENTSHAPE_AGENTSHAPE) != 0)
			return distTable.removeTarget(tabIndex_AgentShape_AgentShape, targetIndex);
		return false;
	}
	
	public Collection<Distance> getTargetsFromDistTable(
			Collection<Distance> resultList, int tabType, int referenceIndex) {
		if ((tabType & TAB_AGENTREF_REGIONHULL) != 0)
			resultList = distTable.getTargets(resultList, tabIndex_AgentRef_RegionHull, referenceIndex,
						Distance.REFCENT_IN_TARGET);
		if ((tabType & TAB_AGENTSCAN_AGENTSHAPE) != 0)
			resultList = distTable.getTargets(resultList, tabIndex_AgentScan_AgentShape, referenceIndex,
					Distance.TARGETCENT_IN_REF);
		if ((tabType & TAB_AGENTSCAN_REGIONLINE) != 0)
			resultList = distTable.getTargets(resultList, tabIndex_AgentScan_RegionLine, referenceIndex,
					Distance.INTERSECT);
		if ((tabType & TAB_AGENTSHAPE_AGENTSHAPE) != 0)	
			resultList = distTable.getTargets(resultList, tabIndex_AgentShape_AgentShape, referenceIndex,
					Distance.INTERSECT);
		return resultList;
	}
	
	// region point / line access
	protected CartesianPoint getRegionPoint(String key) {
		return pointMap.get(key);
	}
	
	protected boolean existRegionLine(String key) {
		return lineMap.containsKey(key);
	}
	
	protected boolean addRegionLine(String key, GeomLine line) {
		if (existRegionLine(key))
			return false;
		lineMap.put(key, line);
		addTargetToDistTable(TAB_AGENTSCAN_REGIONLINE, line);
		return true;
	}
	
	protected GeomLine getRegionLine(String key) {
		return lineMap.get(key);
	}
	// interface for finding a region that includes the point
	public int findRegionID(int refPointID, CartesianPoint refPoint) {
		Iterator<Distance> iterator;
		Distance entry;
		GeomCircle circle;
		
		Collection<Distance> possibleActualAreas = getTargetsFromDistTable(null, TAB_AGENTREF_REGIONHULL, refPointID);
		for (iterator = possibleActualAreas.iterator(); iterator.hasNext();) {
			entry = iterator.next();
			circle = ((GeomCircle) entry.getTarget());
			if (((Region) circle.getOwner()).isInArea(refPoint))
				return ((Region) circle.getOwner()).getID();
		}
		return -1;
	}
	
	public Region findRegion(int refPointID, CartesianPoint refPoint) {
		Iterator<Distance> iterator;
		Distance entry;
		GeomCircle circle;
		
		Collection<Distance> possibleActualAreas = getTargetsFromDistTable(null, TAB_AGENTREF_REGIONHULL, refPointID);
		for (iterator = possibleActualAreas.iterator(); iterator.hasNext();) {
			entry = iterator.next();
			circle = ((GeomCircle) entry.getTarget());
			if (((Region) circle.getOwner()).isInArea(refPoint))
				return ((Region) circle.getOwner());
		}
		return null;
	}
	// simulation startup sub object system for message hierarchy
	@Override
	public boolean setDOMElement(DOMElement element) {
		boolean result = super.setDOMElement(element);
		
		String name;
		String pName;
		Double pX;
		Double pY;
		
		// Read the map information
		for (DOMElement elem : element.getElements()) {
			name = elem.getName();
			
			// Region Location Points
			// store in a map 
			if (name.equals("points")) {
				for (DOMElement elem1 : elem.getElements()) {
					pName = elem1.getAttributeValue("name");
					pX = new Double(elem1.getAttributeValue("x"));
					pY = new Double(elem1.getAttributeValue("y"));
					pointMap.put(pName, new CartesianPoint(pX.doubleValue(), pY.doubleValue()));
				}
			}
			// Evaluate the reference position of the district
			else if (name.equals("district_ref_point")) {
				double locX = Double.parseDouble(elem.getAttributeValueEx("loc_x", "0"));
				double locY = Double.parseDouble(elem.getAttributeValueEx("loc_y", "0"));
				double refX = Double.parseDouble(elem.getAttributeValueEx("x", "0"));
				double refY = Double.parseDouble(elem.getAttributeValueEx("y", "0"));
				referencePoint.setPoint(refX - locX , refY - locY );
			}
		}
		// Agent and Region Creation
		Entity entity;
		for (DOMElement elem : element.getElements()) {
			name = elem.getName();
			if (name.equals("agents")) {
				for (DOMElement elem1 : elem.getElements()) {
					entity = AgentFactory.getInstance().newAgent(this, getIntermediary(), elem1);
					if (entity != null)
						allAgents.add(entity);
				}
			}
			else if (name.equals("regions")) {
				for (DOMElement elem1 : elem.getElements()) {
					Region region = new Region(getIntermediary(), this);
					region.setDOMElement(elem1);
					Thread thread = new Thread(region);
					thread.start();
					allAgents.add(region); 
				}
			}
		}
		// register the district at the timer
		getIntermediary().passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST, 
				MessageClasses.TIMER_CONTROL, getID(), IDGenerator.TIMER_ID, "REGISTER_ENTITY"));
		return result;
	}
	
	public CartesianPoint getReferencePoint() {
		return referencePoint;
	}
}
