/*
 * Runs the whole client in this JVM against a server started once in a daemon thread on
 * Utils.SERVER_PORT. Each client is started through SimaManager.main with user.name set, and its
 * window is found as the new Frame. Helpers walk the component tree to reach lists, labels, fields
 * and buttons. Every Swing read and click goes through invokeAndWait, and every wait polls every
 * 50 ms up to a bound. Windows are never closed, and the server turns away a name that is still
 * connected, so each test logs in users of its own. Some tests reach private members by reflection
 * or start SimaManager in a JVM of its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The jobs of SimaManager, each through the program's own window against the
 * server stand-in, which runs in this JVM until it ends.
 */
public class SimaManagerJobsTest {
	
	/**
	 * Must match the server's course arguments in the same order, since waitScreen compares rows
	 * in order. "intro=Welcome" is served as the course intro.
	 */
	private static final String[] COURSES = {"intro", "prog", "algo", "data", "os"};
	
	@BeforeClass
	public static void startServer() throws Exception {
		Thread server = new Thread(new SimaServer(new String[] {
				"intro=Welcome", "prog", "algo", "data", "os"}));
		// A daemon thread, so its endless accept loop does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		System.setProperty("sima_server", "localhost");
	}
	
	/* starts a client of the user and returns its window */
	private static SimaGUIWindow start(String user) {
		// Frames from earlier tests stay open, so the new window is the SimaGUIWindow missing from
		// this snapshot. The lookup assumes main has made the window by the time it returns.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		System.setProperty("user.name", user);
		SimaManager.main(new String[0]);
		for(Frame f : Frame.getFrames())
			if(f instanceof SimaGUIWindow && !before.contains(f))
				return (SimaGUIWindow) f;
		throw new AssertionError("no window");
	}
	
	/* starts a client and waits until it is identified and shows the courses */
	private static SimaGUIWindow login(String user) throws Exception {
		SimaGUIWindow w = start(user);
		// An empty heading with all courses as rows is the screen after identification.
		waitScreen(w, "", COURSES);
		return w;
	}
	
	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
	
	/**
	 * Depth first, with each component before its children, so get(0) is the first match in tree
	 * order.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for(Component child : c.getComponents()) {
			if(type.isInstance(child))
				found.add(type.cast(child));
			if(child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
	
	private static JButton button(SimaGUIWindow w, String text) {
		for(JButton b : find(w.getContentPane(), JButton.class))
			if(b.getText().equals(text))
				return b;
		throw new AssertionError("no button " + text);
	}
	
	private static void click(final SimaGUIWindow w, final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				button(w, text).doClick();
			}
		});
	}
	
	/* the screen's heading and the rows of its list */
	private static String screen(final SimaGUIWindow w) throws Exception {
		final String[] shown = new String[1];
		onEdt(new Runnable() {
			public void run() {
				Container pane = w.getContentPane();
				List<Object> rows = new ArrayList<Object>();
				try {
					JList list = find(pane, JList.class).get(0);
					for(int i = 0 ; i < list.getModel().getSize() ; i++)
						rows.add(list.getModel().getElementAt(i));
				}
				catch(RuntimeException e) {
					// Leaves shown[0] null, which never equals the expected text, so waitScreen
					// polls again.
					return; // the queue changed meanwhile, look again
				}
				// For example heading "algo" with one row gives "algo[Erik E (lab5) Exam: task
				// 2]", and an empty list gives "algo[]".
				shown[0] = find(pane, JLabel.class).get(0).getText().trim() + rows;
			}
		});
		return shown[0];
	}
	
	private static void waitScreen(SimaGUIWindow w, String heading, String... rows) 
		throws Exception {
		String expected = heading + Arrays.asList(rows);
		String shown = screen(w);
		// At most 100 polls of 50 ms, about 5 s. After that the assertion fails and shows the last
		// screen seen.
		for(int i = 0 ; i < 100 && !expected.equals(shown) ; i++) {
			Thread.sleep(50);
			shown = screen(w);
		}
		assertEquals(expected, shown);
	}
	
	/* waits for a modal message, closes it and returns its text */
	private static Object closeMessage() throws Exception {
		// Takes any showing JDialog, reads its JOptionPane message and hides the dialog on the
		// EDT, polling for about 5 s.
		for(int i = 0 ; i < 100 ; i++) {
			for(final Window d : Window.getWindows())
				if(d instanceof JDialog && d.isShowing()) {
					Object message = find(d, JOptionPane.class).get(0).getMessage();
					onEdt(new Runnable() {
						public void run() {
							d.setVisible(false);
						}
					});
					return message;
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no message shown");
	}
	
	private static boolean enabledSoon(JButton b) throws InterruptedException {
		// Waits at most 40 × 50 ms, 2 s.
		for(int i = 0 ; i < 40 && !b.isEnabled() ; i++)
			Thread.sleep(50);
		return b.isEnabled();
	}
	
	private static boolean messageShown() {
		for(Window d : Window.getWindows())
			if(d instanceof JDialog && d.isShowing())
				return true;
		return false;
	}
	
	/**
	 * Only for courses without a message of the day. Joining intro would open a dialog that this
	 * helper leaves unclosed.
	 */
	private static void joinCourse(final SimaGUIWindow w, final String course) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				find(w.getContentPane(), JList.class).get(0).setSelectedValue(course, false);
			}
		});
		click(w, "Login");
		waitScreen(w, course);
	}
	
	/* the user fills in the queue form and queues */
	private static void queue(final SimaGUIWindow w, String user, final String name, 
			final String host, final int type, final String message) throws Exception {
		// System properties are shared by every client in this JVM, so the queuing user's name is
		// set again before the click.
		System.setProperty("user.name", user);
		onEdt(new Runnable() {
			public void run() {
				// In tree order the fields are name, host and message, the order the form adds
				// them.
				List<JTextField> fields = find(w.getContentPane(), JTextField.class);
				fields.get(0).setText(name);
				fields.get(1).setText(host);
				find(w.getContentPane(), JComboBox.class).get(0).setSelectedIndex(type);
				fields.get(2).setText(message);
				button(w, "Queue").doClick();
			}
		});
	}
	
	@Test
	public void identifiesAndShowsCourseListWithIntroSelected() throws Exception {
		SimaGUIWindow w = login("anna");
		assertEquals("intro", find(w.getContentPane(), JList.class).get(0).getSelectedValue());
	}
	
	@Test
	public void identifiesWhenLocalHostNameCannotBeLookedUp() throws Exception {
		// an empty hosts file stands for a resolver that knows no name
		File hosts = File.createTempFile("hosts", "");
		File output = File.createTempFile("output", "");
		hosts.deleteOnExit();
		output.deleteOnExit();
		// The child JVM gets the empty hosts file and -Ddebug. The assertion below relies on the
		// client printing each received message to standard output.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + 
				"bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"), 
				"-Djdk.net.hosts.file=" + hosts, "-Dsima_server=localhost", 
				"-Duser.name=lars", "-Ddebug", "SimaManager").redirectOutput(output).start();
		// The client keeps running, so it is given 5 s and then killed.
		p.waitFor(5, TimeUnit.SECONDS);
		p.destroy();
		// The \A delimiter makes the whole output one token.
		String shown = new Scanner(output).useDelimiter("\\A").next();
		assertTrue(shown, shown.contains("Received: " + Utils.COURSE_LIST));
	}
	
	@Test
	public void brokenConnectionIsToldOnce() throws Exception {
		SimaGUIWindow w = login("karl");
		// Closing the connection's private input stream makes the client's reading fail as a
		// broken connection would.
		Field sc = SimaGUIWindow.class.getDeclaredField("sc");
		Field in = SimaConnection.class.getDeclaredField("in");
		sc.setAccessible(true);
		in.setAccessible(true);
		((ObjectInputStream) in.get(sc.get(w))).close();
		assertEquals("Anslutningen till servern bröts", closeMessage());
		// After 300 ms no second dialog may have opened.
		Thread.sleep(300);
		assertFalse(messageShown());
	}
	
	@Test
	public void joinsCourseAfterItsMessageOfTheDay() throws Exception {
		SimaGUIWindow w = login("bert");
		click(w, "Login");
		assertEquals("Welcome", closeMessage());
		waitScreen(w, "intro");
	}
	
	@Test
	public void loginWithoutCourseDoesNothingAndDoubleClickJoinsWithoutMessage() 
		throws Exception {
		final SimaGUIWindow w = login("cilla");
		final JList list = find(w.getContentPane(), JList.class).get(0);
		onEdt(new Runnable() {
			public void run() {
				list.clearSelection();
			}
		});
		// With nothing selected Login must leave the course list in place.
		click(w, "Login");
		Thread.sleep(300);
		waitScreen(w, "", COURSES);
		onEdt(new Runnable() {
			public void run() {
				list.setSelectedValue("prog", false);
				// A click count of 2 is the double click that joins prog, and it must open no
				// message.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 
						System.currentTimeMillis(), 0, 5, 5, 2, false));
			}
		});
		waitScreen(w, "prog");
		assertFalse(messageShown());
	}
	
	@Test
	public void secondLoginOfSameUserIsTold() throws Exception {
		login("dora");
		SimaGUIWindow second = start("dora");
		assertEquals("Du är redan inloggad", closeMessage());
		// The refused window stays on an empty heading with no rows.
		waitScreen(second, "");
	}
	
	@Test
	public void queuesForExamThenLeavesQueue() throws Exception {
		SimaGUIWindow w = login("erik");
		joinCourse(w, "algo");
		queue(w, "erik", "Erik E", "lab5", Utils.TYPE_EXAM, "task 2");
		waitScreen(w, "algo", "Erik E (lab5) Exam: task 2");
		assertFalse(button(w, "Queue").isEnabled());
		click(w, "Leave queue");
		waitScreen(w, "algo");
		assertTrue(enabledSoon(button(w, "Queue")));
	}
	
	@Test
	public void othersEntriesAppearAndLeaveLive() throws Exception {
		SimaGUIWindow gus = login("gus");
		SimaGUIWindow hanna = login("hanna");
		joinCourse(gus, "data");
		queue(gus, "gus", "Gus G", "lab7", Utils.TYPE_HELP, "first");
		waitScreen(gus, "data", "Gus G (lab7) Help: first");
		joinCourse(hanna, "data");
		waitScreen(hanna, "data", "Gus G (lab7) Help: first");
		queue(hanna, "hanna", "Hanna H", "lab8", Utils.TYPE_EXAM, "second");
		waitScreen(gus, "data", "Gus G (lab7) Help: first", "Hanna H (lab8) Exam: second");
		click(gus, "Leave queue");
		waitScreen(hanna, "data", "Hanna H (lab8) Exam: second");
		waitScreen(gus, "data", "Hanna H (lab8) Exam: second");
		assertTrue(enabledSoon(button(gus, "Queue")));
		assertFalse(button(hanna, "Queue").isEnabled());
	}
	
	@Test
	public void leftCourseGetsNoMoreUpdates() throws Exception {
		SimaGUIWindow ivar = login("ivar");
		SimaGUIWindow jonna = login("jonna");
		joinCourse(ivar, "os");
		joinCourse(jonna, "os");
		JList ivarQueue = find(ivar.getContentPane(), JList.class).get(0);
		click(ivar, "Leave course");
		waitScreen(ivar, "", COURSES);
		queue(jonna, "jonna", "Jonna J", "lab9", Utils.TYPE_HELP, "late");
		waitScreen(jonna, "os", "Jonna J (lab9) Help: late");
		Thread.sleep(300);
		// Ivar's old list reads his connection's queue, which must stay empty after he left the
		// course.
		assertEquals(0, ivarQueue.getModel().getSize());
	}
	
	@Test
	public void queueKeepsTimeOrderAndRemovesById() throws Exception {
		// Uses a connection without a window. "none" is no course of the server.
		SimaConnection sc = new SimaConnection("localhost", Utils.SERVER_PORT);
		sc.joinCourse("none");
		// Sorted by time with ties kept in arrival order, this gives id1(10), id3(10), id2(20),
		// id0(30). Removing id2 leaves id1, id3, id0, and the unknown id changes nothing.
		long[] times = {30, 10, 20, 10};
		for(int i = 0 ; i < times.length ; i++) {
			SimaQueueObject sqo = new SimaQueueObject("n", Utils.TYPE_HELP, "h", "m");
			sqo.setTime(times[i]);
			sqo.setSqoID("id" + i);
			sc.addQueueObject(sqo);
		}
		sc.removeQueueObject("id2");
		sc.removeQueueObject("unknown");
		List<String> ids = new ArrayList<String>();
		for(SimaQueueObject sqo : sc.getCourseQueue())
			ids.add(sqo.getSqoID());
		assertEquals(Arrays.asList("id1", "id3", "id0"), ids);
	}
	
	@Test
	public void readsOnlyMessageClassesFromServer() throws Exception {
		// A private static method, so it is invoked with a null target.
		Method isMessageClass = SimaConnection.class.getDeclaredMethod(
				"isMessageClass", String.class);
		isMessageClass.setAccessible(true);
		for(String name : new String[] {"SimaMessage", "[LSimaQueueObject;", 
				"[Ljava.lang.String;", "java.lang.Boolean", "java.lang.Number", "[[I"})
			assertTrue(name, (Boolean) isMessageClass.invoke(null, name));
		for(String name : new String[] {"java.util.ArrayList", "[Ljava.lang.Object;", 
				"[[Ljava.util.HashMap;", "[LSimaMessage"})
			assertFalse(name, (Boolean) isMessageClass.invoke(null, name));
	}
}
