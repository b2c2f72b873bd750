/*
 * Stand-in for the Sima queue server, which is not part of this repository.
 * It serves the messages the client sends and reads: identification, the
 * course list, the message of the day, observing a course and its queue.
 * Run it on the built classes with the courses as arguments, each as
 * name or name=message of the day:
 * java -cp target/classes stubs/SimaServer.java intro=Welcome prog
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SimaServer implements Runnable {
	private ServerSocket serverSocket;
	private String[] courseNames;
	private Map<String, String> motds = new HashMap<String, String>();
	private Map<String, ArrayList<SimaQueueObject>> queues = 
		new HashMap<String, ArrayList<SimaQueueObject>>();
	private ArrayList<Client> clients = new ArrayList<Client>();
	
	public SimaServer(String[] courses) throws IOException {
		courseNames = new String[courses.length];
		for(int i = 0 ; i < courses.length ; i++) {
			String[] course = courses[i].split("=", 2);
			courseNames[i] = course[0];
			queues.put(course[0], new ArrayList<SimaQueueObject>());
			if(course.length > 1)
				motds.put(course[0], course[1]);
		}
		serverSocket = new ServerSocket(Utils.SERVER_PORT);
	}
	
	public static void main(String[] args) throws IOException {
		new SimaServer(args).run();
	}
	
	public void run() {
		while(true) {
			try {
				new Thread(new Client(serverSocket.accept())).start();
			}
			catch(IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	/*
	 * One connection, served in a thread of its own
	 */
	private class Client implements Runnable {
		private Socket socket;
		private ObjectOutputStream out;
		private String username;
		private String course;
		
		Client(Socket socket) {
			this.socket = socket;
		}
		
		public void run() {
			try {
				// the client reads our stream header before it sends its own
				out = new ObjectOutputStream(socket.getOutputStream());
				out.flush();
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				synchronized(SimaServer.this) {
					clients.add(this);
					send(new SimaMessage(Utils.IDENTIFY_CLIENT));
				}
				while(true) {
					SimaMessage sm = (SimaMessage) in.readObject();
					synchronized(SimaServer.this) {
						messageReceived(sm);
					}
				}
			}
			catch(Exception e) {
				// the connection is closed
			}
			synchronized(SimaServer.this) {
				clients.remove(this);
			}
			try {
				socket.close();
			}
			catch(IOException e) {
			}
		}
		
		private void messageReceived(SimaMessage sm) throws IOException {
			switch(sm.getType()) {
			case Utils.CLIENT_IDENTIFICATION:
				String user = ((String) sm.getData()).split(String.valueOf(Utils.SEPARATOR))[0];
				for(Client c : clients)
					if(c != this && user.equals(c.username)) {
						send(new SimaMessage(Utils.ALREADY_LOGGED_IN));
						return;
					}
				username = user;
				send(new SimaMessage(Utils.CLIENT_IDENTIFIED));
				break;
			case Utils.REQUEST_COURSE_LIST:
				send(new SimaMessage(Utils.COURSE_LIST, courseNames));
				break;
			case Utils.REQUEST_MOTD:
				send(new SimaMessage(Utils.DISPLAY_MOTD, motds.get(sm.getData())));
				break;
			case Utils.OBSERVE_COURSE:
				course = queues.containsKey(sm.getData()) ? (String) sm.getData() : null;
				send(new SimaMessage(Utils.JOINED_COURSE, Boolean.valueOf(course != null)));
				break;
			case Utils.REQUEST_QUEUE:
				if(course != null)
					send(new SimaMessage(Utils.QUEUE_PACKET, 
							queues.get(course).toArray(new SimaQueueObject[0])));
				break;
			case Utils.ADD_QUEUE_OBJECT:
				if(course != null) {
					queues.get(course).add((SimaQueueObject) sm.getData());
					sendObservers(new SimaMessage(Utils.QUEUE_OBJECT_ADDED, sm.getData()));
				}
				break;
			case Utils.REMOVE_QUEUE_OBJECT:
				if(course != null)
					for(SimaQueueObject sqo : queues.get(course))
						if(sqo.getSqoID().equals(sm.getData())) {
							queues.get(course).remove(sqo);
							sendObservers(new SimaMessage(Utils.QUEUE_OBJECT_REMOVED, sm.getData()));
							return;
						}
				break;
			case Utils.REMOVE_OBSERVER:
				course = null;
				break;
			}
		}
		
		private void sendObservers(SimaMessage sm) {
			for(Client c : clients)
				if(course.equals(c.course)) {
					try {
						c.send(sm);
					}
					catch(IOException e) {
						e.printStackTrace();
					}
				}
		}
		
		private void send(SimaMessage sm) throws IOException {
			out.writeObject(sm);
			out.flush();
		}
	}
}
