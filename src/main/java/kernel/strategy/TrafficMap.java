/*
 * Holds a directed road graph of named nodes and roads, counts how often each road is registered
 * as leaving a node, and reads and writes the graph through a DOM element. A road is created the
 * first time either addIncomingRoad or addOutgoingRoad names it; the first sets its end node and
 * the second sets its start node and raises the use counters. Both calls need the node to have
 * been added through addNode first. setDOMElement loads nodes before roads so that roads can find
 * their nodes, and makePersistentDOM writes both back under "vertices" and "edges" children named
 * "name_" plus the name.
 */
package kernel.strategy;

import nordetia.DOMElement;
import nordetia.iface.IDefaultConfigurable;

import java.util.HashMap;
import java.util.Map;

public class TrafficMap implements IDefaultConfigurable {

	/**
	 * A directed road from its alpha node to its omega node, with a use count that addOutgoingRoad
	 * raises and loading overwrites.
	 */
	class Edge {
		String name;
		Vertex alpha;
		Vertex omega;
		double weight;
		long edgeUseCount=0;
		public Edge(String name) {
			this.name=name;
		}
		public Vertex getAlpha() {
			return alpha;
		}
		public void setAlpha(Vertex alpha) {
			this.alpha = alpha;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Vertex getOmega() {
			return omega;
		}
		public void setOmega(Vertex omega) {
			this.omega = omega;
		}
		public long getEdgeUseCount() {
			return edgeUseCount;
		}
		public void setEdgeUseCount(long edgeUseCount) {
			this.edgeUseCount = edgeUseCount;
		}
		public void incrementEdgeUseCount() {
			this.edgeUseCount++;
		}
		
	}

	/**
	 * A node that keeps its incoming and outgoing roads keyed by road name; adding a road under a
	 * name already present replaces the entry.
	 */
	class Vertex {
		String name;
		Map<String, Edge> inEdges = new HashMap<>();
		Map<String, Edge> outEdges = new HashMap<>();
		double posX;
		double posY;
		String type;
		public Vertex(String name, double x, double y, String type) {
			this.name=name;
			this.posX=x;
			this.posY=y;
			this.type=type;
		}
		public void addInEdge(Edge edge) {
			inEdges.put(edge.name, edge);
		}
		public void addOutEdge(Edge edge) {
			outEdges.put(edge.name, edge);			
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public double getPosX() {
			return posX;
		}
		public void setPosX(double posX) {
			this.posX = posX;
		}
		public double getPosY() {
			return posY;
		}
		public void setPosY(double posY) {
			this.posY = posY;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
	}

	Map<String, Edge> edges = new HashMap<>();
	Map<String, Vertex> vertices = new HashMap<>();
	DOMElement domElement;
	/**
	 * Number of nodes at the last save; nodes are rewritten only after the map has grown past it.
	 */
	int vertCnt=0;
	int edgeCnt=0;
	/**
	 * Total of all addOutgoingRoad calls, saved as total_cnt.
	 */
	long totalEdgeUseCount=0;

	public void addNode(String name, double x, double y, String type) {
		// Re-adding a known name updates its position and type in place and keeps its roads.
		if (vertices.containsKey(name)) {
			Vertex v = vertices.get(name);
			v.setPosX(x);
			v.setPosY(y);
			v.setType(type);
		}else vertices.put(name, new Vertex(name,x,y,type));
	}

	public void addIncomingRoad(String name, String nodeName) {
		Edge e = edges.get(name);
		if (e == null) {
			e = new Edge(name);
			edges.put(name, e);
		}
		// nodeName must name a node added through addNode; otherwise node is null and the next
		// call throws a NullPointerException.
		Vertex node = vertices.get(nodeName);
		e.setOmega(node);
		node.addInEdge(e);
	}

	public void addOutgoingRoad(String name, String nodeName) {
		Edge e = edges.get(name);
		if (e == null) {
			e = new Edge(name);
			edges.put(name, e);
		}
		// Each call counts a use, even for a known road, so registering the same road twice gives
		// it cnt 2 and adds 2 to the total.
		e.incrementEdgeUseCount();
		totalEdgeUseCount++;
		Vertex node = vertices.get(nodeName);
		e.setAlpha(node);
		node.addOutEdge(e);
	}

	public boolean existOutgoingRoad(String name, String nodeName) {
		Vertex node = vertices.get(nodeName);
		// Returns false both for an unknown node and for a node without an outgoing road of that
		// name.
		if (node!=null && node.outEdges.containsKey(name)) {
			return true;
		}else return false;
	}

	@Override
	public DOMElement getDOMElement() {
		return domElement;
	}

	@Override
	public boolean makePersistentDOM(boolean complete) {
		domElement.setAttributeValue("total_cnt", ""+this.totalEdgeUseCount);
		// Nodes are written only when their count has grown, e.g. the first save of 3 nodes writes
		// all 3 and sets vertCnt to 3, and a later save with 3 nodes skips them; roads are written
		// on every save.
		if (vertices.size()>vertCnt){
			vertCnt=vertices.size();
			for (Vertex v : vertices.values()) {
				domElement.getElement("vertices").
						getElement("name_" + v.getName()).
						setAttributeValue("x", ""+v.getPosX()).
						setAttributeValue("y", ""+v.getPosY()).
						setAttributeValue("type", v.getType());
			}
		}
		edgeCnt=edges.size();
		for (Edge e: this.edges.values()){
			// A missing end is written as an empty string, which setDOMElement reads as no end.
			String a="";
			String o="";
			if (e.getAlpha()!=null) a=e.getAlpha().getName();
			if (e.getOmega()!=null) o=e.getOmega().getName();
			domElement.getElement("edges").
					getElement("name_" + e.getName()).
					setAttributeValue("alpha", a).
					setAttributeValue("omega", o);
		}
		for (Edge e: this.edges.values()){
			domElement.getElement("edges").
					getElement("name_" + e.getName()).
					setAttributeValue("cnt",""+e.getEdgeUseCount());
		}
		return false;
	}

	public boolean setDOMElement(DOMElement element)  {
		this.domElement = element;
		// substring(5) strips the five-character "name_" prefix written on save, e.g. "name_A12"
		// becomes "A12".
		for (DOMElement elem : element.getElement("vertices").getElements() ){
			this.addNode(elem.getName().substring(5), Double.parseDouble(elem.getAttributeValue("x")), Double.parseDouble(elem.getAttributeValue("y")),elem.getAttributeValue("type"));
		}
		for (DOMElement elem : element.getElement("edges").getElements() ){
			if (!elem.getAttributeValue("omega").equalsIgnoreCase(""))
				this.addIncomingRoad(elem.getName().substring(5),elem.getAttributeValue("omega"));
			// Loading the start node goes through addOutgoingRoad, which raises the counters; the
			// next line then replaces the road's count with the saved cnt.
			if (!elem.getAttributeValue("alpha").equalsIgnoreCase(""))
				this.addOutgoingRoad(elem.getName().substring(5),elem.getAttributeValue("alpha"));
			// The road must have been created by one of the two calls above, so each saved road
			// needs at least one end as well as a cnt attribute.
			this.edges.get(elem.getName().substring(5)).setEdgeUseCount(Long.parseLong(elem.getAttributeValue("cnt")));
		}
		String cntStr=this.domElement.getAttributeValue("total_cnt");
		// Without total_cnt, the total keeps whatever sum the loading calls built up.
		if (cntStr!=null) this.totalEdgeUseCount=Long.parseLong(cntStr);
		return false;
	}

	@Override
	public boolean updateDOM(boolean complete) {
		return false;
	}

}
