import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * The actual message containing a message type (as defined in the Utils class)
 * and a data object, the type could be seen as what kind of message we send, 
 * while the data object is defined by the type. The SimaConnectionListener, see
 * SimaConnectionListener.java, knows what the data object is for a specific
 * message type.
 */
public class SimaMessage implements Serializable {
	
	private static final long serialVersionUID = 6908363843809658154L;
	private Object messageData;
	private int messageType;
	
	/* Could be used as special messages with no data */
	public SimaMessage(int type) {
		this(type, null);
	}
	
	public SimaMessage(int type, Object data) {
		this.messageType = type;
		this.messageData = data;
	}
	
	public void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(new Integer(messageType));
		out.writeObject(messageData);
	}
	
	public void readObject(ObjectInputStream in) throws IOException, 
		ClassNotFoundException {
		messageType = (Integer) in.readObject();
		messageData = in.readObject();
	}
	
	public int getType() {
		return messageType;
	}
	
	public Object getData() {
		return messageData;
	}
}
