import java.util.EventListener;

/*
 * This is a SimaConnectionListener that is added to the SimaConnection as
 * the messages are received, the messageReceived function is called, in
 * this scope one can change the connection, ie identify the user, set the
 * current course, etc. 
 */
public interface SimaConnectionListener extends EventListener {
	public void messageReceived(SimaMessage message, SimaConnection sc);
}
