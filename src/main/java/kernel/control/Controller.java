/*
 * Runs the kernel's control window: a singleton that owns its own thread, builds an SWT GUI there,
 * and loops dispatching SWT events and draining its message queues. Loading an XML configuration
 * hands its subtrees to the kernel singletons in a fixed order, starts output adapters and creates
 * districts. It then mirrors the DOM into a TreeModelData tree that is filtered by a substring and
 * synced into SWT TreeItems. Editing an attribute in the tree writes it back to the DOM and
 * notifies the nearest owning entity by id. Timer messages update the simulation time and round
 * display, and the timer buttons start, stop and reset the timer.
 */
package kernel.control;

import nordetia.DOMDocument;
import nordetia.DOMElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kernel.AgentFactory;
import kernel.District;
import kernel.KernelObject;
import kernel.communication.GlobalIntermediary;
import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageAcceptor;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.identification.CategoryRegistry;
import kernel.identification.IDGenerator;
import kernel.output.DemoNetworkOutput;
import kernel.output.DemoOutput;
import kernel.output.EMIL_Output;
import kernel.output.IOutputAdaptor;
import kernel.strategy.StrategyFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class Controller extends MessageAcceptor implements Runnable, IController
{
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	private static Controller _instance = null;
	
	/* The Controllers instance of an IIntermediary class. Needed for the message passing. */
	private IIntermediary globalIntermediary = null;
	/**
	 * Timer singleton fetched in the constructor; the listeners still check it for null before
	 * use.
	 */
	private Timer timer = null;
	/**
	 * Thread executing run(); interrupting it ends the event loop.
	 */
	private Thread thread = null;
	/**
	 * Created by buildGUI on the controller thread, so it stays null for a short time after
	 * construction; passMessage checks for that.
	 */
	private Display display = null;
	private Shell shell = null;
	private Tree browserTree = null;
	private Group groupTimerControl = null;
	private Label labelSimTime = null;
	private Label labelRoundNo = null;
	private Label labelRoundLength = null;
	private Text textSimTime = null;
	private Text textRoundNumber = null;
	private Text textRoundLength = null;
	private Button buttonStart = null;
	private Button buttonStop = null;
	private Button buttonReset = null;
	
	/**
	 * Starts as true even before the GUI exists and is set to false only once the event loop has
	 * ended.
	 */
	private boolean running = true;
	
	/**
	 * Loaded configuration. A non-null value blocks further loads, and prepareTerminateProgram
	 * shuts the timer down only while this is null.
	 */
	private DOMDocument configDataDOM = null;
	/**
	 * Set by a successful load and cleared on Exit and after the event loop ends.
	 */
	private String fileName;
	/**
	 * Toggled by the "Auto refresh browser" check item; the run loop reads it.
	 */
	private boolean autoUpdateBrowser = false;
	/**
	 * Millisecond timestamp of an attribute edit waiting for a tree refresh; -1 means no refresh
	 * is pending.
	 */
	private double delayedTreeUpdateInitTime = -1.0;
	/**
	 * Time of the last automatic refresh, used to space those refreshes at least 500 ms apart.
	 */
	private long autoTreeUpdateTime = 0;
	
	/**
	 * Model node for the browser, standing for either a DOM element or one attribute of an
	 * element; for an attribute node, element is the owning element and name is the attribute
	 * name.
	 */
	class TreeModelData
	{
		public TreeModelData(boolean attribute, DOMElement element, String name, boolean marked)
		{
			this.attribute = attribute;
			this.element = element;
			this.name = name;
			// The constructor's marked argument becomes the selection flag that recShowTree
			// restores.
			this.selected = marked;
		}
		
		private boolean attribute;
		private DOMElement element;
		private String name;
		private boolean selected;
		
		/**
		 * When built by recBuildBrowserModel, attribute nodes come before element nodes; nodes
		 * added later by recUpdateBrowserTreeModel are appended at the end.
		 */
		private List<TreeModelData> children = new ArrayList<TreeModelData>();
		
		/**
		 * Written by recApplyFilter; recShowTree disposes the item of any child whose flag is
		 * false.
		 */
		private boolean visible = true;
		
		/**
		 * SWT item currently showing this node, or null when it is not shown.
		 */
		private TreeItem ti = null;
	}

	/**
	 * Root of the model, or null when no configuration is loaded.
	 */
	private TreeModelData browserTreeModel;
	/**
	 * Substring filter; a null value lets every node through.
	 */
	private String filterStr = null;
	
	/**
	 * The constructor registers with the global intermediary and then starts the thread, so the
	 * GUI is built on that thread and not on the caller's.
	 */
	private Controller()
	{
		this.setCategory("KERNEL_CONTROLLER");
		this.globalIntermediary = GlobalIntermediary.getInstance();
		this.globalIntermediary.registerTarget(this);
		this.timer = Timer.getInstance();
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	public static Controller getInstance()
	{
		if(_instance == null)
			_instance = new Controller();
		return _instance;
	}

	/**
	 * SWT widgets must be used on the thread that created their Display, so buildGUI runs here and
	 * all message handling happens inside this loop.
	 */
	public void run()
	{	
		this.buildGUI();
		// The loop ends when the shell is disposed, through Exit or the window close, or when the
		// thread is interrupted.
		while(!shell.isDisposed() & !thread.isInterrupted())
		{
			// Automatic refresh happens only while the timer runs and at least 500 ms have passed.
			// For example, with the last refresh at 10000 ms, a check at 10499 ms is skipped and
			// one at 10500 ms refreshes.
			if( autoUpdateBrowser && System.currentTimeMillis() - this.autoTreeUpdateTime >= 500 && timer != null && timer.isRunning())
			{
				this.autoTreeUpdateTime = System.currentTimeMillis();
				this.updateBrowserTreeModel();
				this.showTree();
			}
			else if(this.delayedTreeUpdateInitTime > 0.0  &&  System.currentTimeMillis() - this.delayedTreeUpdateInitTime > 20)
			{
				// Resetting to -1 makes the pending refresh run only once. Because this branch is
				// an else-if, an automatic refresh in the same pass delays it to the next pass.
				this.delayedTreeUpdateInitTime = -1.0;
				this.updateBrowserTreeModel();
				this.showTree();
			}
			
			// Messages are handled between SWT events, so the widget updates in processMessage run
			// on the UI thread.
			this.processMessages();
			
			// readAndDispatch returns false when no event is waiting; sleep then blocks until an
			// event arrives or wake() is called, which passMessage does.
			if(!display.readAndDispatch()) display.sleep();
		}
		// Once the window is gone, the controller reports that it is not running, forgets the file
		// and broadcasts termination.
		this.running = false;
		this.fileName = null;
		this.prepareTerminateProgram();
	}
	
	public boolean isRunning()
	{
		return this.running;
	}
		
	/**
	 * Passes a new message into the message queue, sends the SWT
	 * Display a wake-up signal and returns true if the operation was successful. Returns
	 * false if there was something wrong. 
	 * @param msg The message you want to send. 
	 */
	public boolean passMessage(IMessage msg)
	{
		// Queueing is delegated to MessageAcceptor; this may be called from other threads, and
		// wake unblocks display.sleep in run so the message is handled promptly.
		boolean result = super.passMessage(msg);
		// Before buildGUI has created the display, the message just waits in the queue until the
		// loop starts.
		if (display != null) display.wake();
		return result;
	}

	/**
	 * Passes a new return message into the return message queue, sends the SWT
	 * Display a wake-up signal and returns true if the operation was successful. Returns
	 * false if there was something wrong.
	 * @param msg The message you want to send. 
	 */
	public boolean passReturnMessage(IMessage msg)
	{
		boolean result = super.passReturnMessage(msg);
		if (display != null) display.wake();
		return result;		
	}
	
	/**
	 * Processes all queued messages.
	 * The return message queue is processed first.
	 */
	private void processMessages()
	{	
		// Return messages are drained first; processReturnMessage does nothing, so they are
		// discarded.
		while(this.incomingReturnMessages.size() > 0)
			this.processReturnMessage(this.incomingReturnMessages.poll());
		
		while(incomingMessages.size() > 0)
		{
			IMessage msg = incomingMessages.poll();
			boolean doReturn = this.processMessage(msg);
			// Only messages that processMessage accepted go back through the intermediary as
			// return messages; all others are dropped.
			if(doReturn) // message was processed successfully and will now be send back into the message transceiver
				this.globalIntermediary.passReturnMessage(msg);
		}
	}
	
	private boolean processMessage(IMessage msg)
	{
		// SIMULATION_TIME is taken as seconds and shown as h:m:s,ms. For example, 3725.5 becomes
		// 3725500 ms and is shown as "1:2:5,500": hours and minutes are not zero-padded, and
		// milliseconds are padded to three digits.
		if(msg.getMessageClass() == MessageClasses.TIMER)
		{
			// simulation time is shown as h:m:s,ms
			long simTimeMs = Math.round( 1000D * (double) msg.getContentItem("SIMULATION_TIME") );
			this.textSimTime.setText( simTimeMs/3600000 + ":" + ((simTimeMs%3600000)/60000) + ":" + (((simTimeMs%3600000)%60000)/1000) + "," + String.format("%03d", ((simTimeMs%3600000)%60000)%1000) );
			// Concatenation shows "null" if the message has no ROUND_NUMBER.
			this.textRoundNumber.setText( msg.getContentItem("ROUND_NUMBER") + "" );
			return true;
		}
		else if(msg.getMessageClass() == MessageClasses.OUTPUT && "OUTPUT_GET_CONFIG_DATA".equals(msg.getMessage()))
		{
			// Attaches the loaded DOM, which may still be null, and returns the message so the
			// requester receives it.
			msg.addContentItem("CONFIG_DATA", this.configDataDOM);
			return true;
		}
		return false;
	}
	
	private void processReturnMessage(IMessage msg)
	{
		
	}

	////////////////////////////////
	private boolean recApplyFilter(TreeModelData node, boolean forceVisible)
	{
		if(node == null) return false;
		node.visible = forceVisible;
		if(checkFilter(node.name)) node.visible = true;
		if(!node.attribute)
		{
			for(String attrName : node.element.getAttributeNames())
			{
				attrName = attrName + " = " + node.element.getAttributeValue(attrName);
				if(checkFilter(attrName)) 
				{
					node.visible = true;
					break;
				}
			}
		}
		else if(checkFilter(node.element.getAttributeValue(node.name))) node.visible = true;
		
		boolean vis = node.visible;
		
		// The non-short-circuit |= visits every child, so each child's flag is recomputed even
		// after one has matched.
		for(TreeModelData td : node.children)
			vis |= recApplyFilter(td, node.visible);
		
		if(vis) node.visible = true;
		return vis;
	}
	
	private void applyFilter()
	{
		this.recApplyFilter(this.browserTreeModel, false);
	}
	////////////////////////////////

	private void recBuildBrowserModel(TreeModelData node)
	{
		if(node == null) return;
		for(String attrName : node.element.getAttributeNames())
		{
			node.children.add(new TreeModelData(true, node.element, attrName, false));	
		}
		for(DOMElement elem : node.element.getElements())
		{
			TreeModelData newNode = new TreeModelData(false, elem, elem.getName(), false);
			node.children.add(newNode);
			this.recBuildBrowserModel(newNode);
		}
	}
	
	private void buildBrowserTreeModel()
	{
		// The SWT items and the old model are discarded together; selection flags are lost, and
		// showTree will create a new root item because the tree is empty.
		browserTree.removeAll();
		this.browserTreeModel = null;
		if(configDataDOM != null)
		{
			DOMElement root = configDataDOM.getRootElement();
	    	this.browserTreeModel = new TreeModelData(false, root, root.getName(), false);
	    	this.recBuildBrowserModel(this.browserTreeModel);
	    	this.applyFilter();
		}
	}

	////////////////////////////////
	private boolean recUpdateBrowserTreeModel(TreeModelData node)
	{
		if(node == null) return false;
		if(node.children.size() != node.element.getAttributeCount() + node.element.getElementCount())
		{
			int attrCount = 0;
			int nodeCount = 0;
			
			for(TreeModelData tmd : node.children)
			{
				if(tmd.attribute) attrCount++;
				else nodeCount++;
			}
			
			if(attrCount > node.element.getAttributeCount())
			{
				for(Iterator<TreeModelData> it = node.children.iterator(); it.hasNext();)
				{
					TreeModelData tmd = it.next();
					// Removes attribute nodes whose attribute no longer exists on the element;
					// element nodes are skipped here.
					if(!tmd.attribute || node.element.existAttribute(tmd.name)) continue;
					it.remove();
				}
			}
			else if(attrCount < node.element.getAttributeCount())
			{
				for(String attrName : node.element.getAttributeNames())
				{
					boolean exist = false;
					for(TreeModelData tmd : node.children)
					{
						// Existing attribute nodes are matched to attribute names ignoring case.
						if(tmd.name.equalsIgnoreCase(attrName))
						{
							exist = true;
							break;
						}
					}
					if(!exist) node.children.add(new TreeModelData(true, node.element, attrName, false));
				}
			}
			
			if(nodeCount > node.element.getElementCount())
			{
				ArrayList<TreeModelData> removeList = new ArrayList<TreeModelData>();
				for(TreeModelData tmd : node.children)
				{
					if(tmd.attribute) continue;
					// An element node is stale when its DOM element is no longer in the parent's
					// element list.
					if(!node.element.getElements().contains(tmd.element)) removeList.add(tmd);
				}
				for(TreeModelData data : removeList) node.children.remove(data);
				return true;
			}
			else if(nodeCount < node.element.getElementCount())
			{
				for(DOMElement element : node.element.getElements())
				{
					boolean exist = false;
					for(TreeModelData tmd : node.children)
					{
						// New elements are found by identity, so an element node survives only
						// while its exact DOMElement object stays in the DOM.
						if(tmd.element == element)
						{
							exist = true;
							break;
						}
					}
					if(!exist)
					{
						TreeModelData newTDM = new TreeModelData(false, element, element.getName(), false);
						node.children.add(newTDM);
						this.recBuildBrowserModel(newTDM);
					}
				}
				return true;
			}
			
			// True tells updateBrowserTreeModel that the structure changed and the filter must be
			// run again.
			return true;
		}
		else
		{
			boolean result = false;
			for(TreeModelData td : node.children)
				if(!td.attribute) result|= this.recUpdateBrowserTreeModel(td);
			return result;
		}
	}
	
	private void updateBrowserTreeModel()
	{
		// Refiltering is skipped when nothing changed; newly added nodes start visible until a
		// filter pass runs.
		if(this.recUpdateBrowserTreeModel(this.browserTreeModel)) this.applyFilter();
	}
	////////////////////////////////
	
	private void recShowTree(TreeModelData node)
	{
		if(node == null || node.ti == null) return;
		for(TreeModelData td : node.children)
		{
			if(!td.visible)
			{
				if(td.ti != null)
				{
					td.ti.dispose();
					td.ti = null;
				}
				continue;
			}
			
			if(td.ti == null || td.ti.isDisposed())
			{
				// New items are appended to the parent, so a node that is shown again after being
				// hidden appears after the siblings that kept their items.
				td.ti = new TreeItem(node.ti, SWT.NONE);
				td.ti.setData(td);
			}
			if(td.attribute)
			{
				td.ti.setForeground(this.display.getSystemColor(SWT.COLOR_BLUE));
				// Attribute rows read "name = value"; editTreeItem depends on this format to split
				// name from value.
				td.ti.setText(td.name + " = " + td.element.getAttributeValue(td.name));
			}
			else
			{
				// Element rows get a " (value)" suffix when the element has a name attribute.
				String name = td.element.getAttributeValue("name");
				if(name!=null) name = " (" + name + ")";
				else name = "";
				td.ti.setForeground(this.display.getSystemColor(SWT.COLOR_BLACK));
				td.ti.setText(td.element.getName() + name);
				this.recShowTree(td);
			}
			// Restores the selection recorded by the Selection listener, so it survives items
			// being recreated.
			if(td.selected) this.browserTree.setSelection(td.ti);
		}
		// The cleanup pass runs only when SWT holds more items than the model has children, or
		// when a filter is set.
		if(node.children.size() < node.ti.getItemCount() || this.filterStr != null)
		{
			for(TreeItem treeItem : node.ti.getItems())
			{
				TreeModelData tmd = (TreeModelData)treeItem.getData();
				if(!node.children.contains(tmd))
				{
					tmd.ti.dispose();
					tmd.ti = null;
				}
			}
		}
	}
	
	private void showTree()
	{
		// Nothing is drawn until a configuration is loaded and its model has been built.
		if(this.configDataDOM == null || this.browserTreeModel == null) return;
		
		TreeItem ti = null;
		if(this.browserTree.getItemCount() > 0)
		{
			ti = this.browserTree.getItem(0);
		}
		else
		{
			ti = new TreeItem(this.browserTree, SWT.NONE);
			// The root row always gets the parenthesised part, showing "(null)" if the root has no
			// name attribute.
			ti.setText(this.browserTreeModel.element.getName() + " (" + this.browserTreeModel.element.getAttributeValue("name") + ")");
			ti.setData(this.browserTreeModel);
			this.browserTreeModel.ti = ti;
		}
		
		this.recShowTree(this.browserTreeModel);
	}
	
	private boolean checkFilter(String s)
	{
		// A null string never matches. A null filter matches every non-null string; otherwise the
		// string must contain filterStr case-sensitively, which every string does when the filter
		// is empty.
		if( s == null || !(this.filterStr == null || this.filterStr == "" || s.contains(this.filterStr)) ) return false;
		return true;
	}
	
	private void buildGUIMenu()
	{
		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		
		MenuItem fileTitle = new MenuItem(menuBar, SWT.CASCADE);
		fileTitle.setText("File");
		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileTitle.setMenu(fileMenu);
			
		MenuItem loadItem = new MenuItem(fileMenu, SWT.NONE);
		loadItem.setText("Load Configuration");
		loadItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				loadConfiguration();
			}
		});
		
		MenuItem saveItem = new MenuItem(fileMenu, SWT.NONE);
		saveItem.setText("Save Configuration");
		saveItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				saveConfiguration();
			}
		});

		new MenuItem(fileMenu, SWT.SEPARATOR);
		
		MenuItem exitItem = new MenuItem(fileMenu, SWT.NONE);
		exitItem.setText("Exit");
		exitItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// fileName is cleared before the shell closes; closing disposes the shell, which
				// ends the run loop.
				fileName = null;
				shell.close();
			}
		});
		
		MenuItem browserTitle = new MenuItem(menuBar, SWT.CASCADE);
		browserTitle.setText("Actions");
		Menu browserMenu = new Menu(shell, SWT.DROP_DOWN);
		browserTitle.setMenu(browserMenu);
						
		final MenuItem menuRefreshBrowser = new MenuItem(browserMenu, SWT.NONE);
		menuRefreshBrowser.setText("Refresh browser");
		menuRefreshBrowser.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// MAKE_PERSISTENT is broadcast, then the tree is synced right away without waiting
				// for replies, so entity changes may only show on a later refresh.
				globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL,MessageClasses.CONTROL,getID(),-1,"MAKE_PERSISTENT"));
				updateBrowserTreeModel();
				showTree();
			}
		});
		
		final MenuItem menuAutoRefreshBrowser = new MenuItem(browserMenu, SWT.CHECK);
		menuAutoRefreshBrowser.setSelection(this.autoUpdateBrowser);
		menuAutoRefreshBrowser.setText("Auto refresh browser");
		menuAutoRefreshBrowser.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Only the flag changes; the run loop does the periodic refresh.
				autoUpdateBrowser = menuAutoRefreshBrowser.getSelection();
			}
		});
	}
	
	private void editTreeItem(TreeItem sourceItem, TreeEditor sourceEditor)
	{
		final Color black = this.display.getSystemColor(SWT.COLOR_BLACK);
		final TreeEditor editor = sourceEditor;
		final TreeItem item = sourceItem;
		// Splits "name = value" at the first '=' only. For example, "rule = a=b" gives the name
		// "rule" and the value "a=b". Element rows return on the next check, before either part is
		// used.
		String[] comps = item.getText().split("=", 2);
		if(!((TreeModelData)item.getData()).attribute) return;
		
		// Remembers whether the timer was running, so that only a timer paused here is restarted
		// on commit or Escape.
		final boolean timerRunning = this.timer.isRunning();
		if(timerRunning) this.timer.timerStop();
		
		final String attributeStr = comps[0].trim();
		final String valueStr = comps[1].trim();
		
		// On the carbon platform the editor has no black border and no one-pixel inset.
		final boolean isCarbon = SWT.getPlatform ().equals ("carbon");
		final Composite composite = new Composite (this.browserTree, SWT.NONE);
		if (!isCarbon) composite.setBackground (black);
		final Text textStat = new Text (composite, SWT.NONE);
		textStat.setEditable(false);
		textStat.setText(attributeStr);
		final Text text = new Text( composite, SWT.NONE );
		final int 	inset=isCarbon? 0 : 1;
		
		// On resize, the read-only name field gets the width of the attribute name and the
		// editable field fills the rest of the row.
		composite.addListener (SWT.Resize, new Listener () {
			public void handleEvent (Event e) {
				Rectangle rect = composite.getClientArea();
				GC gc = new GC(text);
				Point size = gc.textExtent(textStat.getText());
				gc.dispose();
				size = text.computeSize (size.x, SWT.DEFAULT);
				textStat.setBounds(rect.x + inset, rect.y + inset, size.x - inset, rect.height - inset * 2);
				text.setBounds(rect.x + size.x + inset, rect.y + inset, rect.width - (rect.x + size.x) - inset * 2, rect.height - inset * 2);
			}
		});
		
		Listener textListener = new Listener () {
			public void handleEvent (Event e) {
				boolean updateInfos = false;
				switch (e.type) {
					case SWT.FocusOut:
						updateInfos = true;
						break;
					// Before text changes, the editor grows to fit the new text, at least as wide
					// as the item and no wider than the space to the tree's right edge.
					case SWT.Verify:
						String newText = text.getText ();
						String leftText = newText.substring (0, e.start);
						String rightText = newText.substring (e.end, newText.length ());
						GC gc = new GC (text);
						Point size = gc.textExtent (leftText + e.text + rightText);
						gc.dispose ();
						size = text.computeSize (size.x, SWT.DEFAULT);
						editor.horizontalAlignment = SWT.LEFT;
						Rectangle itemRect = item.getBounds ();
						Rectangle rect = browserTree.getClientArea ();
						editor.minimumWidth = Math.max(size.x, itemRect.width) + inset * 2;
						int left = itemRect.x;
						int right = rect.x + rect.width;
						editor.minimumWidth = Math.min (editor.minimumWidth, right - left);
						editor.minimumHeight = size.y + inset * 2;
						editor.layout ();
						break;
					case SWT.Traverse:
						switch (e.detail) {
							case SWT.TRAVERSE_RETURN:
								updateInfos = true;
								e.doit = false;
								break;
							// Escape drops the edit without touching the DOM and resumes a timer
							// paused by this edit.
							case SWT.TRAVERSE_ESCAPE:
								composite.dispose ();
								e.doit = false;
								if(timerRunning) timer.timerStart();
						}
						break;
				}
				if (updateInfos) 
				{
					// The row text is updated at once; the model's DOM write follows.
					item.setText(textStat.getText() + " = " + text.getText());
					DOMElement elem = ((TreeModelData)item.getData()).element;
					if(elem != null)
					{
						elem.setAttributeValue(textStat.getText(),text.getText());
						// Walks from the edited element up to the nearest element with an id
						// attribute. A numeric id gets UPDATE_DOM; a non-numeric id only skips
						// that message. MAKE_PERSISTENT and the delayed refresh follow in both
						// cases. If no ancestor has an id, no message is sent and no refresh is
						// scheduled.
						while(elem!=null)
						{
							String idStr = elem.getAttributeValue("id");
							if(idStr!=null)
							{
								try
								{
									int id = Integer.valueOf(idStr);
									globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST,MessageClasses.CONTROL,getID(),id,"UPDATE_DOM"));
								}
								catch (Exception e1) {}
								globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL,MessageClasses.CONTROL,getID(),-1,"MAKE_PERSISTENT"));
								// The run loop performs the tree refresh once more than 20 ms have
								// passed.
								delayedTreeUpdateInitTime = System.currentTimeMillis(); 
								break;
							}
							elem = elem.getParent();
						}
					}
					composite.dispose();
					if(timerRunning) timer.timerStart();
				}
			}
		};
		text.addListener (SWT.FocusOut, textListener);
		text.addListener (SWT.Traverse, textListener);
		text.addListener (SWT.Verify, textListener);
		editor.setEditor (composite, item);
		// The text is set after the listeners are attached, so the Verify handler sizes the editor
		// for the initial value.
		text.setText (valueStr);
		text.selectAll ();
		text.setFocus ();
	}
	
	/**
	 * F2 edits the selected row, and clicking an already selected row edits it. Any other click
	 * moves the selected flag in the model from the previous row to the new one.
	 */
	private void buildGUIBrowser(Composite composite)
	{
		composite.setLayout(new FillLayout());
		
		this.browserTree = new Tree( composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE );
		this.browserTree.setVisible(true);
		
		// A one-element array lets the anonymous listener keep the last clicked item across
		// events.
		final TreeItem[] lastItem   = new TreeItem[1];
	    final TreeEditor editor = new TreeEditor(this.browserTree);
	    
	    this.browserTree.addListener( SWT.KeyDown, new Listener()
	    {
	        public void handleEvent( Event event )
	        {
	        	if( event.keyCode == SWT.F2 && Controller.this.browserTree.getSelection().length > 0)
	        		editTreeItem(Controller.this.browserTree.getSelection()[0], editor);
	        }
	    });
	                
	    this.browserTree.addListener( SWT.Selection, new Listener()
	    {
	    	public void handleEvent(Event event)
	        {
	    		TreeItem item = (TreeItem)event.item;
	    		if(item != null && item == lastItem[0])
	    			editTreeItem(item, editor);
	    		else
	    		{
	    			if(lastItem[0] != null && !lastItem[0].isDisposed())
	    			{
	    				TreeModelData old = (TreeModelData)lastItem[0].getData();
	    				// The old row's flag is cleared only while its item still exists.
	    				if(old.ti != null && !old.ti.isDisposed()) old.selected = false;
	    			}
	    			((TreeModelData)item.getData()).selected = true;
	    		}
	    		lastItem[0] = item;
	    	}
	    });
	}
	
	/**
	 * Enter in the text box and the Apply button both store the filter text and rebuild the model
	 * from scratch; Clear resets the filter to null, so the rebuild shows every node.
	 */
	private void buildGUIFilter(Composite composite)
	{
		RowLayout rowLayout= new RowLayout();
		rowLayout.wrap = true;
		rowLayout.pack = true;
		rowLayout.justify = false;
		rowLayout.fill = false;
		rowLayout.type = SWT.HORIZONTAL;
		rowLayout.marginLeft = 5;
		rowLayout.marginTop = 5;
		rowLayout.marginRight = 5;
		rowLayout.marginBottom = 5;
		rowLayout.spacing = 5;
		composite.setLayout(rowLayout);

		final Text textFilter = new Text (composite, SWT.BORDER);
		textFilter.setEditable (true);
		textFilter.setLayoutData(new RowData(194, 16));
		textFilter.setEnabled(true);
		textFilter.addListener(SWT.KeyDown, new Listener()
		{
			public void handleEvent(Event event)
			{
				if(event.keyCode == SWT.CR)
				{
					filterStr = textFilter.getText();
					buildBrowserTreeModel();
					applyFilter();
					showTree();
				}
			}
		});
	
		Button buttonApplyFilter = new Button(composite, SWT.FLAT);
		buttonApplyFilter.setText("Apply Filter");
		buttonApplyFilter.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				filterStr = textFilter.getText();
				buildBrowserTreeModel();
				applyFilter();
				showTree();
			}
		});
		
		Button buttonClearFilter = new Button(composite, SWT.FLAT);
		buttonClearFilter.setText("Clear Filter");
		buttonClearFilter.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				filterStr = null;
				textFilter.setText("");
				buildBrowserTreeModel();
				showTree();
			}
		});		
	}
	
	/**
	 * Builds a three-column group whose rows pair Start, Stop and Reset with the time, round
	 * number and round length fields.
	 */
	private void buildGUITimerControl(Composite composite)
	{
		GridData simTimeTextData = new GridData();
		simTimeTextData.widthHint = 80;
				
		GridData roundNumberTextData = new GridData();
		roundNumberTextData.widthHint = 80;
				
		GridData roundLengthTextData = new GridData();
		roundLengthTextData.widthHint = 80;
		
		GridData simTimeLabelData = new GridData();
				
		GridData roundNoLabelData = new GridData();
			
		GridData roundLengthLabelData = new GridData();
			
		GridData startButtonData = new GridData();
		startButtonData.horizontalAlignment = GridData.CENTER;
		startButtonData.widthHint = 90;
		startButtonData.verticalAlignment = GridData.CENTER;
				
		GridData stopButtonData = new GridData();
		stopButtonData.horizontalAlignment = GridData.CENTER;
		stopButtonData.grabExcessVerticalSpace = false;
		stopButtonData.widthHint = 90;
		stopButtonData.verticalAlignment = GridData.CENTER;
				
		GridData resetButtonData = new GridData();
		resetButtonData.horizontalAlignment = GridData.CENTER;
		resetButtonData.grabExcessHorizontalSpace = false;
		resetButtonData.widthHint = 90;
		resetButtonData.verticalAlignment = GridData.CENTER;
				
		GridLayout groupLayout = new GridLayout ();
		groupLayout.numColumns = 3;
		groupLayout.marginHeight = 10;
		groupLayout.horizontalSpacing = 5;
		groupLayout.makeColumnsEqualWidth = false;
		groupLayout.marginWidth = 10;
				
		GridData groupData = new GridData ();
		groupData.verticalSpan = 3;
		groupData.widthHint = -1;
		groupData.heightHint = -1;
				
		this.groupTimerControl = new Group(composite, SWT.NONE);
		this.groupTimerControl.setText("Time Control");
		this.groupTimerControl.setLayout(groupLayout);
		this.groupTimerControl.setLayoutData(groupData);
				
		this.buttonStart = new Button(this.groupTimerControl, SWT.FLAT);
		this.buttonStart.setText("Start Simulation");
		this.buttonStart.setLayoutData(startButtonData);
		this.buttonStart.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (timer != null) timer.timerStart();
			}
		});
				
		this.labelSimTime = new Label(this.groupTimerControl, SWT.NONE);
		this.labelSimTime.setText("            Simulation Time:");
		this.labelSimTime.setLayoutData(simTimeLabelData);
				
		this.textSimTime = new Text(this.groupTimerControl, SWT.BORDER);
		this.textSimTime.setEditable(false);
		this.textSimTime.setLayoutData(simTimeTextData);
		this.textSimTime.setEnabled(false);
				
		this.buttonStop = new Button(this.groupTimerControl, SWT.FLAT);
		this.buttonStop.setText("Stop Simulation");
		this.buttonStop.setLayoutData(stopButtonData);
		this.buttonStop.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (timer != null) timer.timerStop();
			}
		});
				
		this.labelRoundNo = new Label(this.groupTimerControl, SWT.NONE);
		this.labelRoundNo.setText("            Round Number:");
		this.labelRoundNo.setLayoutData(roundNoLabelData);
				
		this.textRoundNumber = new Text(this.groupTimerControl, SWT.BORDER);
		this.textRoundNumber.setEditable(false);
		this.textRoundNumber.setLayoutData(roundNumberTextData);
		this.textRoundNumber.setEnabled(false);
				
		this.buttonReset = new Button(this.groupTimerControl, SWT.FLAT);
		this.buttonReset.setText("Reset");
		this.buttonReset.setLayoutData(resetButtonData);
		this.buttonReset.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (timer != null)	timer.timerReset();
			}
		});
				
		this.labelRoundLength = new Label(this.groupTimerControl, SWT.NONE);
		this.labelRoundLength.setText("            Round Length [ms]:");
		this.labelRoundLength.setLayoutData(roundLengthLabelData);
			
		this.textRoundLength = new Text(this.groupTimerControl, SWT.BORDER);
		this.textRoundLength.setLayoutData(roundLengthTextData);
			
		// The timer's round length is in seconds and is shown in milliseconds; for example, 0.1 is
		// shown as "100.0".
		if(this.timer != null) this.textRoundLength.setText(this.timer.getRoundLength() * 1000D + "");
		this.textRoundLength.addModifyListener(new ModifyListener ()
		{
			public void modifyText(ModifyEvent e)
			{
				if(timer != null)
				{
					double roundLength = timer.getRoundLength();
					try
					{
						// Input is read as milliseconds and stored as seconds. Text that does not
						// parse leaves the timer unchanged, and every keystroke prints the current
						// value.
						roundLength = Double.parseDouble(textRoundLength.getText()) /1000D;
						timer.setRoundLength(roundLength);
					}
					catch(Exception e1)	{}
					
					System.out.println("TIMER ROUND LENGTH = " + timer.getRoundLength() + "   -   " + textRoundLength.getText());
				}
			}
		});
		
	}
	
	/**
	 * Must run on the controller thread, since the Display created here binds SWT to that thread.
	 * Stacks the menu, filter bar, browser and timer controls in one column.
	 */
	private void buildGUI()
	{
		display = new Display();
		
		shell = new Shell(display);
		shell.setText("Traffic Simulator");
		shell.setSize(new Point(378, 700));
		
		GridLayout shellLayout = new GridLayout(1,true);
		shell.setLayout(shellLayout);
		
		this.buildGUIMenu();
		
		Composite filterComp = new Composite(shell, SWT.BORDER);
		filterComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.buildGUIFilter(filterComp);
		
		Composite browserComp = new Composite(shell, SWT.BORDER);
		browserComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		this.buildGUIBrowser(browserComp);
		
		Composite timerComp = new Composite(shell, SWT.NONE);
		timerComp.setToolTipText("Timer Control");
		GridLayout timerLayout = new GridLayout();
		timerLayout.numColumns = 1;
		timerComp.setLayout(timerLayout);
		this.buildGUITimerControl(timerComp);
		timerComp.setSize(new Point(543, 197));
		
		shell.layout();
		shell.setVisible(true);
	}
	
	/**
	 * Loads at most one configuration per run and returns early if one is loaded. Root children
	 * are read in three passes: ID generator, categories and messages first; then the timer,
	 * templates and output adapters; then districts. This gives those three singletons their
	 * elements before the timer is registered, adapters are started and districts are created.
	 */
	private void loadConfiguration()
	{
		if (this.configDataDOM != null) return;
		
		FileDialog dialog = new FileDialog(shell,  SWT.OPEN);
		dialog.setFilterExtensions( new String[] {"*.xml", "*.*"} );
		dialog.setText("Select configuration file");
		
		if( dialog.open() != null )
		{
			// The full path is built from the dialog's directory and chosen file name.
			this.fileName = dialog.getFilterPath() + File.separatorChar + dialog.getFileName();
			this.configDataDOM = new DOMDocument(fileName);
			DOMElement root = this.configDataDOM.getRootElement();
			// A document without a root is dropped, which lets loading be tried again.
			if(root == null) { this.configDataDOM = null; return; }
			// first we determine the boot order
			for(DOMElement elem : root.getElements())
			{
				if(elem.getName().equalsIgnoreCase("idgenerator"))
				{
					IDGenerator.getInstance().setDOMElement(elem);
				}
				else if(elem.getName().equalsIgnoreCase("categories"))
				{
					CategoryRegistry.getInstance().setDOMElement(elem);
				}
				else if(elem.getName().equalsIgnoreCase("messages"))
				{
					MessageFactory.getInstance().setDOMElement(elem);
				}
			}
			
			for(DOMElement elem : root.getElements())
			{
				if(elem.getName().equalsIgnoreCase("timer"))
				{
					this.timer.setDOMElement(elem);
					// REGISTER_ENTITY is sent to the timer's fixed id only after the timer has its
					// element.
					this.globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.UNICAST,MessageClasses.TIMER_CONTROL,this.getID(),IDGenerator.TIMER_ID,"REGISTER_ENTITY"));
				}
				else if(elem.getName().equalsIgnoreCase("templates"))
				{
					for(DOMElement subelem : elem.getElements())
					{
						if(subelem.getName().equalsIgnoreCase("agents"))
						{
							AgentFactory.getInstance().setDOMElement(subelem);
						}
						else if(subelem.getName().equalsIgnoreCase("agent_strategies"))
						{
							StrategyFactory.getInstance().setDOMElement(subelem);
						}
					}
				}
				else if(elem.getName().equalsIgnoreCase("output"))
				{
					for(DOMElement subelem : elem.getElements())
					{
						if(subelem.getName().equalsIgnoreCase("outputadapter"))
						{
							IOutputAdaptor out;
							String type = subelem.getAttributeValue("type");
							// The type attribute picks the adapter ignoring case: "netview",
							// "emil", or DemoOutput for any other or missing type. Each adapter
							// then runs on its own new thread.
							if(type != null && type.equalsIgnoreCase("netview"))
								out = new DemoNetworkOutput(globalIntermediary);
							else if(type != null && type.equalsIgnoreCase("emil"))
								out = new EMIL_Output(globalIntermediary);
							else
								out = new DemoOutput(globalIntermediary);
				            out.setDOMElement(subelem);
				            out.setRootElement(this.configDataDOM.getRootElement());
				            Thread thread = new Thread((KernelObject)out);
				            thread.start();
						}
					}
				}
			}
			for(DOMElement elem : root.getElements())
			{
				if(elem.getName().equalsIgnoreCase("district"))
				{
					District.newDistrict(elem);
				}
			}
			this.buildBrowserTreeModel();
			this.showTree();
		}
	}

	private void saveConfiguration()
	{
		// Broadcasts MAKE_PERSISTENT, sleeps one second on the UI thread, then persists the kernel
		// singletons and writes the document to "output.xml" in the working directory, not to
		// fileName. It does nothing if no configuration is loaded.
		if(this.configDataDOM != null)
		{
			this.globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL, MessageClasses.CONTROL, this.getID(), -1, "MAKE_PERSISTENT"));
			try { Thread.sleep(1000); } catch(Exception e) {}
			this.makePersistentDOM(true);
			this.configDataDOM.writeDocument("output.xml");
		}
	}
	
	private void prepareTerminateProgram()
	{
		// The timer is shut down here only if no configuration was loaded; TERMINATE is broadcast
		// either way.
		if(this.configDataDOM == null)
		{
			System.out.println("CONTROLLER: Kill Timer!");
			this.timer.shutdown();
		}
		this.globalIntermediary.passMessage(MessageFactory.getInstance().newMessage(MessageTypes.BROADCAST_GLOBAL, MessageClasses.TERMINATE, this.getID(), -1));
	}
	
	/* (non-Javadoc)
	 * @see kernel.communication.MessageAcceptor#setDOMElement(nordetia.DOMElement)
	 */
	public boolean setDOMElement(DOMElement element)
	{
		return super.setDOMElement(element);
	}
	
	/* (non-Javadoc)
	 * @see kernel.communication.MessageAcceptor#makePersistentDOM(boolean)
	 */
	public boolean makePersistentDOM(boolean complete)
	{
		// Passes the complete flag to the five kernel singletons in a fixed order and returns true
		// whatever they report.
		IDGenerator.getInstance().makePersistentDOM(complete);
		CategoryRegistry.getInstance().makePersistentDOM(complete);
		MessageFactory.getInstance().makePersistentDOM(complete);
		AgentFactory.getInstance().makePersistentDOM(complete);
		StrategyFactory.getInstance().makePersistentDOM(complete);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see kernel.communication.MessageAcceptor#updateDOM(boolean)
	 */
	public boolean updateDOM(boolean complete)
	{
		// Refreshes the same five singletons from their DOM elements and then returns the
		// superclass result.
		IDGenerator.getInstance().updateDOM(complete);
		CategoryRegistry.getInstance().updateDOM(complete);
		MessageFactory.getInstance().updateDOM(complete);
		AgentFactory.getInstance().updateDOM(complete);
		StrategyFactory.getInstance().updateDOM(complete);
		return super.updateDOM(complete);
	}
	
	public String getFileName()
	{
		// Null before a load, after Exit and after the event loop ends.
		return this.fileName;
	}
}
