/*
 * An output kernel object that shows an SWT window and turns simulation timer ticks into
 * controller requests. setDOMElement loads a second configuration document named by the "file"
 * attribute of its "emil-s_config" child, initializes the Controller with it, creates the
 * ControllerPanel and registers with the timer. run opens the window, then loops, handling queued
 * messages, until the window is disposed or the thread is interrupted. Messages passed in from
 * outside wake the display so the loop reacts without waiting for a UI event.
 */
package kernel.output;

import nordetia.DOMDocument;
import nordetia.DOMElement;

import emil.Actions;
import emil.Controller;
import emil.ui.ControllerPanel;

import kernel.KernelObject;
import kernel.communication.IIntermediary;
import kernel.communication.IMessage;
import kernel.communication.MessageClasses;
import kernel.communication.MessageFactory;
import kernel.communication.MessageTypes;
import kernel.identification.IDGenerator;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class EMIL_Output extends KernelObject implements IOutputAdaptor {

	private Display display = null;
	private Shell shell = null;
	private DOMElement emilsConfig;
	private ControllerPanel ctrlPanel;

    public EMIL_Output(IIntermediary intermediary) {
    	
        super(intermediary);
        
        setCategory("KERNEL_OUTPUT");
        
    }
    
    public void setRootElement( DOMElement rootElement ) {
    	
    }
    
    @Override
	public boolean passMessage( IMessage msg ) {

    	boolean result = super.passMessage( msg );

    	if ( display != null ) {

    		// Wakes the UI thread if it is sleeping, so a newly queued message is picked up
    		// without waiting for user input.
    		display.wake();

    	}

    	return result;

    }
    
    @Override
	public boolean passReturnMessage( IMessage msg ) {

    	boolean result = super.passReturnMessage( msg );

    	if ( display != null ) {

    		display.wake();

    	}

    	return result;

    }

    public void run() {

    	this.display = Display.getDefault();
    	// syncExec runs buildGUI on the display's UI thread and blocks until it finishes, so shell
    	// is set before the loop below reads it.
    	this.display.syncExec( new Runnable() {
    		public void run() {
    			buildGUI();
    			shell.setVisible( true );
    		}
    	} );

        // The non-short-circuit & evaluates both checks on every pass; the bounded wait lets
        // disposal and interruption be rechecked between batches of messages.
        while (this.shell.isDisposed() == false & Thread.currentThread().isInterrupted() == false) {

			this.processMessages();
			this.waitForMessages( 20 );
        }
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~ EMIL-S disposed.");
        // ctrlPanel is created in setDOMElement, so that call must come before run finishes.
        ctrlPanel.dispose();

    }

    private void buildGUI() {

    	this.shell = new Shell( display );
    	this.shell.setText( "EMIL-S Output" );
    	// Zero-size bounds at the origin: the shell is visible but takes no screen area.
    	this.shell.setBounds( new Rectangle( 0, 0, 0, 0 ) );
    	
    }
    
    public boolean setDOMElement( DOMElement element ) {

    	super.setDOMElement(element);

    	String path = element.getElement( "emil-s_config" ).getAttributeValue( "file" );
    	DOMDocument configDataDOM = new DOMDocument(path );
    	emilsConfig = configDataDOM.getRootElement();
    	
    	Controller.initializeController( emilsConfig );
        ctrlPanel = new ControllerPanel(); 
        
        
        // Registration with the timer is what makes TIMER messages reach processMessage below.
        this.getIntermediary().passMessage( 
				
				MessageFactory.getInstance().newMessage(

							MessageTypes.UNICAST,
							MessageClasses.TIMER_CONTROL,
							this.getID(),
							IDGenerator.TIMER_ID,
							"REGISTER_ENTITY" 

						)

			);

    	return true;
    }
    
    @Override
    protected boolean processMessage( IMessage msg ) {

        if ( msg.getMessageClass() == MessageClasses.TIMER ) {

        	// ROUND_NUMBER must hold a Long, or the cast fails.
        	long roundNumber = ( (Long) msg.getContentItem( "ROUND_NUMBER" ) ).longValue();

        	// Persistence is requested every 100th round, e.g. on rounds 0, 100 and 200 but not on
        	// 150.
        	if ( msg.getMessage().equalsIgnoreCase( "ROUND_PREPARE" ) &&
        		( roundNumber % 100 == 0) ) {
        		Controller.getInstance().observerChanged( this, null, Actions.MAKE_PERSISTENT_REQ);
        	}

        	// All TIMER messages stop here and are never handed to the superclass.
        	return true;

        } else {

        	return super.processMessage( msg );

        }

    }

}
