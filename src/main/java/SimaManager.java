/*
 * Entry point for the queue client: it reads the server address from the sima_server system
 * property, picks a look and feel, opens a SimaConnection and builds the window. It then registers
 * a listener for each server message type, which together drive the session: IDENTIFY_CLIENT sends
 * the identity, CLIENT_IDENTIFIED asks for the course list, COURSE_LIST fills the window, and
 * JOINED_COURSE shows the queue and requests its contents. Queue packets and single adds or
 * removes then keep the local queue and the view in step. All listeners are added before
 * initialize() starts the reader thread, so no early server message arrives without a handler.
 */
import javax.swing.UIManager;

/*
 * SimaManager is an order queue of sorts
 */
public class SimaManager {
	
	/*
	 * The main fuction, it should be called as:
	 * java -Dsima_server=<server_address> [-Ddebug] SimaManager
	 */
	public static void main(String[] args) {        
        String server;
        // A missing property ends the program with exit status 1 before anything connects.
        if((server = System.getProperty("sima_server")) == null) {
        	System.err.println("Run as: java -Dsima_server=<server_address> [-Ddebug] SimaManager");
        	System.exit(1);
        }
        
        if(System.getProperty("debug") != null) {
        	Utils.DEBUG = true;
        }
        
		// Tries GTK first and falls back to the platform default; if both fail, the default Swing
		// look stays in place.
		try {
			// use the same GUI as gtk applications
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
		}
		catch(Exception e) {
			try {
				// use the system default
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
			catch(Exception e1) {
				System.err.println("Could not set a relevant look and feel");
			}
		}
        
        SimaConnection sc;
        try {
        	sc = new SimaConnection(server, Utils.SERVER_PORT);
        }
        catch(Exception e) {
        	System.err.println("Could not establish a connection to " + 
        			server + ":" + Utils.SERVER_PORT);
        	e.printStackTrace();
        	System.exit(2);
        	// Unreachable at run time, but it lets the compiler treat sc as assigned on every path
        	// below.
        	return;
        }
        
        // in the current implementation we get the entire course list on startup
        final SimaWindow sw = new SimaGUIWindow(sc);
        
        sc.addMessageListener(Utils.IDENTIFY_CLIENT, new SimaConnectionListener() {
        	public void messageReceived(SimaMessage message, SimaConnection sc) {
        		// The reply carries the local user name and the short host name.
        		sc.identify(Utils.getUserID(), Utils.getHost());
        	}
        });
        
        sc.addMessageListener(Utils.CLIENT_IDENTIFIED, new SimaConnectionListener() {
			public void messageReceived(SimaMessage message, SimaConnection sc) {
				sc.setIdentified(true);
				sc.sendMessage(new SimaMessage(Utils.REQUEST_COURSE_LIST));
			}
		});
        
        sc.addMessageListener(Utils.COURSE_LIST, new SimaConnectionListener() {
			public void messageReceived(SimaMessage message, SimaConnection sc) {
				sw.setCourseList((String[]) message.getData());
				// Preselects "intro" when the server lists that course.
				sw.setDefaultCourse("intro");
			}
		});
        
        sc.addMessageListener(Utils.DISPLAY_MOTD, new SimaConnectionListener() {
			public void messageReceived(SimaMessage message, SimaConnection sc) {
				if(message.getData() != null)
					sw.showMessage((String) message.getData());
			}
		});
        
        sc.addMessageListener(Utils.JOINED_COURSE, new SimaConnectionListener() {

			public void messageReceived(SimaMessage message, SimaConnection sc) {
				Boolean joinedCourse = (Boolean) message.getData();
				// The data is unboxed, so a message carrying false leaves the view unchanged.
				if(joinedCourse) {
					sc.setHasJoinedCourse(true);
					sw.showCourseQueue();
					sc.sendMessage(new SimaMessage(Utils.REQUEST_QUEUE));
				}
			}
        	
        });

        sc.addMessageListener(Utils.ALREADY_LOGGED_IN, new SimaConnectionListener() {

			public void messageReceived(SimaMessage message, SimaConnection sc) {
				sw.showMessage("Du är redan inloggad");
			}
        });
        
        sc.addMessageListener(Utils.CONNECTION_MALFUNCTION, new SimaConnectionListener() {

			public void messageReceived(SimaMessage message, SimaConnection sc) {
				sw.showMessage("Anslutningen till servern bröts");
			}
        });
        
        sc.addMessageListener(Utils.QUEUE_PACKET, new SimaConnectionListener() {
			public void messageReceived(SimaMessage message, SimaConnection sc) {
				// A packet is a SimaQueueObject array; each element is merged in time order rather
				// than replacing the list.
				for(SimaQueueObject sqo : (SimaQueueObject[]) message.getData()) {
					sc.addQueueObject(sqo);
				}
				sw.courseQueueUpdated();
			}
        });
        
        sc.addMessageListener(Utils.QUEUE_OBJECT_ADDED, 
        		new SimaConnectionListener() {

			public void messageReceived(SimaMessage message, SimaConnection sc) {
				SimaQueueObject sqo = (SimaQueueObject) message.getData();
				sc.addQueueObject(sqo);
				sw.courseQueueUpdated();
				
				// The client's own entry is found by user id, so exitQueue can later name it for
				// removal.
				if(sqo.getUserID().equals(sc.getIdentifiedUsername()))
				{
					sc.setOwnQueueObject(sqo);
				}
			}
        });
        
        sc.addMessageListener(Utils.QUEUE_OBJECT_REMOVED, 
        		new SimaConnectionListener() {
        	
			public void messageReceived(SimaMessage message, SimaConnection sc) {
				String sqoID = (String) message.getData();
				sc.removeQueueObject(sqoID);
				sw.courseQueueUpdated();
				
				// Queueing is allowed again only when the removed entry is this client's own.
				if(sc.getOwnQueueObject() != null &&
						sqoID.equals(sc.getOwnQueueObject().getSqoID()))
				{
					sw.allowQueueing(true);
				}
			}
        });
        
        // Reading starts only after every listener is in place.
        sc.initialize();
        
        sw.display();
	}
}
