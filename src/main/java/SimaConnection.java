/*
 * Keeps one client connection to the queue server: it sends SimaMessage objects over an object
 * stream and reads replies on a background thread. Each reply goes to the SimaConnectionListener
 * registered for its type. The class also holds the session state those listeners update:
 * identification, the joined course and a local copy of that course's queue sorted by time.
 * Listeners should be added before initialize() starts the reader, because a message whose type
 * has no listener is dropped. Incoming objects are limited to the classes in MESSAGE_CLASSES and
 * arrays of them.
 */
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SimaConnection implements Runnable {
	private ObjectInputStream in;
	private ObjectOutputStream out;
	
	// all connection states are here for easy access
	private boolean identified = false;
	/**
	 * Set by identify(); the listener that receives added queue objects compares each object's
	 * user id with it to spot this client's own entry.
	 */
	private String identifiedUsername = "";
	private boolean joinedCourse = false;
	private String joinedCourseName = "";
	
	/**
	 * Stays null until joinCourse() creates it, so addQueueObject and removeQueueObject need a
	 * course to have been joined first.
	 */
	private ArrayList<SimaQueueObject> joinedCourseQueue;
	private SimaQueueObject ownQueueObject;
	
	/**
	 * Holds one listener per message type; adding a second listener for a type replaces the first.
	 */
	private Map<Integer, SimaConnectionListener> messageListeners = 
		new HashMap<Integer, SimaConnectionListener>();
	
	// classes that may appear in messages received from the server
	private static final Set<String> MESSAGE_CLASSES = new HashSet<String>(Arrays.asList(
		SimaMessage.class.getName(),
		SimaQueueObject.class.getName(),
		"java.lang.String",
		"java.lang.Boolean",
		"java.lang.Number",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Short",
		"java.lang.Byte",
		"java.lang.Character",
		"java.lang.Double",
		"java.lang.Float"));
	
	public SimaConnection(String host, int port) 
		throws UnknownHostException, IOException {
		
		// The input stream is built before the output stream; its constructor reads the server's
		// stream header, so it blocks until the server sends one.
		Socket soc = new Socket(host, port);
		in = new ObjectInputStream(soc.getInputStream()) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
				throws IOException, ClassNotFoundException {
				// A rejected class throws InvalidClassException, which is an IOException, so run()
				// treats it like a broken connection and stops reading.
				if(!isMessageClass(desc.getName()))
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in message stream");
				return super.resolveClass(desc);
			}
		};
		out = new ObjectOutputStream(soc.getOutputStream());
	}
	
	/**
	 * Array names are checked by their element type. For example "[[I" strips to "I" (a primitive,
	 * accepted) and "[LSimaQueueObject;" strips to "SimaQueueObject", which is looked up in the
	 * set.
	 */
	private static boolean isMessageClass(String name) {
		if(!name.startsWith("["))
			return MESSAGE_CLASSES.contains(name);
		String base = name;
		while(base.startsWith("["))
			base = base.substring(1);
		if(base.length() == 1)
			return true; // array of a primitive type
		if(base.startsWith("L") && base.endsWith(";"))
			return MESSAGE_CLASSES.contains(base.substring(1, base.length() - 1));
		return false;
	}
	
	public void addMessageListener(int type, SimaConnectionListener l) {
		messageListeners.put(type, l);
	}
	
	public ArrayList<SimaQueueObject> getCourseQueue() {
		return joinedCourseQueue;
	}
	
	public boolean isIdentified() {
		return identified;
	}
	
	public String getIdentifiedUsername() {
		return identifiedUsername;
	}
	
	public boolean hasJoinedCourse() {
		return joinedCourse;
	}
	
	public void setHasJoinedCourse(boolean joinedCourse) {
		this.joinedCourse = joinedCourse;
	}
	
	public String getJoinedCourseName() {
		return joinedCourseName;
	}
	
	public void identify(String username, String host) {
		identifiedUsername = username;
		// The data is one string, the username and the host joined by SEPARATOR, for example
		// "u1:lab3".
		sendMessage(new SimaMessage(Utils.CLIENT_IDENTIFICATION, username + Utils.SEPARATOR + host));
	}
	
	public void setIdentified(boolean identified) {
		this.identified = identified;
	}
	
	/**
	 * Inserts before the first entry with a strictly later time, so equal times keep arrival
	 * order. With times [10, 20, 30], a new 20 lands at index 2, after the old 20.
	 */
	public void addQueueObject(SimaQueueObject sqo) {
		for(int i = 0 ; i < joinedCourseQueue.size() ; i++)
			if(joinedCourseQueue.get(i).getTime() > sqo.getTime()) {
				joinedCourseQueue.add(i, sqo);
				return;
			}
		
		joinedCourseQueue.add(sqo);
	}
	
	public void setOwnQueueObject(SimaQueueObject sqo) {
		ownQueueObject = sqo;
	}
	
	public SimaQueueObject getOwnQueueObject() {
		return ownQueueObject;
	}
	
	/**
	 * Removes only the first entry with a matching id and does nothing if there is none.
	 */
	public void removeQueueObject(String id) {
		for(int i = 0 ; i < joinedCourseQueue.size() ; i++)
			if(joinedCourseQueue.get(i).getSqoID().equals(id)) {
				joinedCourseQueue.remove(i);
				return;
			}
	}
	
	/**
	 * Replaces any earlier queue with an empty one. The joined flag is not set here; the
	 * JOINED_COURSE listener sets it when the server confirms.
	 */
	public void joinCourse(String courseName) {
		joinedCourseName = courseName;
		joinedCourseQueue = new ArrayList<SimaQueueObject>();
		
		sendMessage(new SimaMessage(Utils.REQUEST_MOTD, courseName));
		sendMessage(new SimaMessage(Utils.OBSERVE_COURSE, courseName));
	}
	
	public void exitCourse(SimaWindow sw) {
		joinedCourse = false;
		sw.showCourseList();
		sendMessage(new SimaMessage(Utils.REMOVE_OBSERVER));
	}
	
	public void queue(String name, int type, String host, String message, SimaWindow sw) {
		sw.allowQueueing(false);
		sendMessage(new SimaMessage(Utils.ADD_QUEUE_OBJECT, new SimaQueueObject(
				name, type, host, message)));
	}
	
	/**
	 * Needs ownQueueObject, which is set only when the server echoes this client's own queue
	 * object back.
	 */
	public void exitQueue() {
		sendMessage(new SimaMessage(Utils.REMOVE_QUEUE_OBJECT, ownQueueObject.getSqoID()));
	}
	
	/**
	 * Send errors are printed and swallowed, so callers never learn that a message was lost.
	 */
	public void sendMessage(SimaMessage sm) {
		try {
			if(Utils.DEBUG) System.out.println("Sent: " + sm.getType() + " " + sm.getData());
			out.writeObject(sm);
		}
		catch(Exception e) {
			System.err.println("Could not send data");
			e.printStackTrace();
		}
	}
	
	public void initialize() {
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Listeners run on this reader thread, in the order their messages arrive.
	 */
	public void run() {
		// loop to receive messages until the connection breaks
		while(true) {
			try {
				SimaMessage sm = (SimaMessage) in.readObject();
				if(Utils.DEBUG) System.out.println("Received: " + sm.getType() + " " + sm.getData());
				
				SimaConnectionListener l = messageListeners.get(sm.getType());
				if(l != null)
					l.messageReceived(sm, this);
				else if(Utils.DEBUG) 
					System.out.println("No listener for " + sm.getType());
			}
			catch(IOException e) {
				// the stream is closed or broken, nothing more can be read from it
				e.printStackTrace();
				// Needs a listener registered for CONNECTION_MALFUNCTION; the thread ends after
				// notifying it.
				messageListeners.get(Utils.CONNECTION_MALFUNCTION).messageReceived(
						new SimaMessage(Utils.CONNECTION_MALFUNCTION), this);
				return;
			}
			catch(Exception e) {
				// Other failures, such as a received object that is not a SimaMessage, skip that
				// message and keep the loop running.
				e.printStackTrace();
			}
		}
	}
}
