/*
 * Serializable queue entry describing one person's request: user id, display name, host, creation
 * time, request type, message, entry id and a portal id. Both constructors stamp the current time
 * and build the id as userID, SEPARATOR and that time, so user "u1" at time 1000 gets "u1:1000".
 * They differ only in where the host comes from: Utils.getHost() or the caller. writeObject and
 * readObject handle the fields in one fixed order, and the two must stay in step.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * In the server's queue we put SimaQueueObjects, this object contains data
 * about the person so he or she can be identified.
 */
public class SimaQueueObject implements Serializable {
	
	private static final long serialVersionUID = 1959276901940605978L;
	
	/**
	 * This initializer runs before any constructor body, so the id built from userID in the
	 * constructors already has the user name.
	 */
	private String userID = Utils.getUserID();
	private String name;
	private String host;
	/**
	 * Creation time in milliseconds; SimaConnection.addQueueObject keeps its queue sorted by this
	 * value.
	 */
	private long time;
	private int type;
	private String message;
	
	/* SimaQueueObject ID */
	private String sqoID;
	/**
	 * -1 marks an entry that has no portal id yet.
	 */
	private long portalID;
	
	public SimaQueueObject(String name, int type) {
		this(name, type, "");
	}
	
	public SimaQueueObject(String name, int type, String message) {
		this.name = name;
		this.type = type;
		this.message = message;
		this.time = System.currentTimeMillis();
		// Two entries from the same user created in the same millisecond get the same id.
		this.sqoID = userID + Utils.SEPARATOR + time;
		this.portalID = -1;
		this.host = Utils.getHost();
	}
	
	public SimaQueueObject(String name, int type, String host, String message) {
		this.name = name;
		this.type = type;
		this.message = message;
		this.time = System.currentTimeMillis();
		this.sqoID = userID + Utils.SEPARATOR + time;
		this.portalID = -1;
		this.host = host;
	}
	
	/**
	 * Write order: userID, name, host, time, type, message, sqoID, portalID. readObject must read
	 * them in this order.
	 */
	public void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(userID);
		out.writeObject(name);
		out.writeObject(host);
		out.writeObject(new Long(time));
		out.writeObject(new Integer(type));
		out.writeObject(message);
		out.writeObject(sqoID);
		out.writeObject(new Long(portalID));
	}
	
	public void readObject(ObjectInputStream in) throws IOException, 
		ClassNotFoundException {
		userID = (String) in.readObject();
		name = (String) in.readObject();
		host = (String) in.readObject();
		// Each unboxing cast fails with a ClassCastException if the stream holds a different type
		// at this position.
		time = (Long) in.readObject();
		type = (Integer) in.readObject();
		message = (String) in.readObject();
		sqoID = (String) in.readObject();
		portalID = (Long) in.readObject();
	}
	
	public String getUserID() {
		return userID;
	}
	
	public String getName() {
		return name;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getType() {
		return type;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setSqoID(String id) {
		sqoID = id;
	}
	
	public String getSqoID() {
		return sqoID;
	}
	
	public void setPortalID(long id) {
		portalID = id;
	}
	
	public long getPortalID() {
		return portalID;
	}
}
