/*
 * Builds the screen for the joined course: a heading with the course name, a scrolling list whose
 * rows are read live from the connection's course queue, a form of name, host, type and message,
 * and three buttons. The buttons only call the connection, exitCourse, exitQueue or queue, handing
 * over the window where the call takes it, so the panel never changes the queue itself. The list
 * shows a change only after QueueListModel.updateListeners fires. The constructor ends in the
 * state where the form is usable and leaving the queue is not; showQueueDialog switches between
 * the two states.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/*
 * The queue screen of the joined course, shown by SimaGUIWindow as its
 * content pane: the course's queue, a form to queue for help or exam and
 * the buttons to leave the queue or the course.
 */
public class SimaGUICourseDialog extends JPanel {
	private static final long serialVersionUID = 3186247512310412856L;

	private SimaConnection sc;
	private SimaWindow window;
	
	/**
	 * Keeps no rows of its own, so what the list shows is whatever the connection's queue holds
	 * when Swing next asks for size and rows.
	 */
	QueueListModel queueListModel = new QueueListModel();
	
	private JTextField nameField;
	private JTextField hostField;
	private JComboBox typeBox;
	private JTextField messageField;
	private JButton queueButton;
	private JButton exitQueueButton;
	
	public SimaGUICourseDialog(SimaConnection sc, SimaWindow window) {
		this.sc = sc;
		this.window = window;
		
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		setLayout(new BorderLayout(5, 5));
		
		JLabel label = new JLabel(sc.getJoinedCourseName());
		label.setFont(new Font("sans-serif", Font.PLAIN, 20));
		add(label, BorderLayout.NORTH);
		
		add(new JScrollPane(new JList(queueListModel)), BorderLayout.CENTER);
		
		JPanel formPanel = new JPanel(new GridLayout(0, 2, 5, 5));
		// Defaults from Utils fill the form, but the user may edit them before queuing.
		nameField = new JTextField(Utils.getFullName());
		hostField = new JTextField(Utils.getHost());
		typeBox = new JComboBox(new String[] {"Help", "Exam"});
		messageField = new JTextField();
		formPanel.add(new JLabel("Name"));
		formPanel.add(nameField);
		formPanel.add(new JLabel("Host"));
		formPanel.add(hostField);
		formPanel.add(new JLabel("Type"));
		formPanel.add(typeBox);
		formPanel.add(new JLabel("Message"));
		formPanel.add(messageField);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		
		JButton exitCourseButton = new JButton("Leave course");
		exitCourseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SimaGUICourseDialog.this.sc.exitCourse(SimaGUICourseDialog.this.window);
			}
		});
		buttonPanel.add(exitCourseButton);
		buttonPanel.add(Box.createHorizontalGlue());
		
		exitQueueButton = new JButton("Leave queue");
		exitQueueButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SimaGUICourseDialog.this.sc.exitQueue();
			}
		});
		buttonPanel.add(exitQueueButton);
		
		queueButton = new JButton("Queue");
		queueButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only index 1, "Exam" in the box above, gives TYPE_EXAM. Index 0, or -1 with
				// nothing selected, falls back to TYPE_HELP.
				int type = typeBox.getSelectedIndex() == 1 ? Utils.TYPE_EXAM : Utils.TYPE_HELP;
				// The texts are passed as typed, with no trimming and no check for empty fields.
				SimaGUICourseDialog.this.sc.queue(nameField.getText(), type, 
						hostField.getText(), messageField.getText(), 
						SimaGUICourseDialog.this.window);
			}
		});
		buttonPanel.add(queueButton);
		
		JPanel southPanel = new JPanel(new BorderLayout(5, 5));
		southPanel.add(formPanel, BorderLayout.CENTER);
		southPanel.add(buttonPanel, BorderLayout.SOUTH);
		add(southPanel, BorderLayout.SOUTH);
		
		// Starts with Queue enabled and Leave queue disabled.
		showQueueDialog(true);
	}
	
	/**
	 * Turns the queue form on and leaving the queue off, or the reverse.
	 * @param allowed whether the user may queue
	 */
	public void showQueueDialog(boolean allowed) {
		nameField.setEnabled(allowed);
		hostField.setEnabled(allowed);
		typeBox.setEnabled(allowed);
		messageField.setEnabled(allowed);
		queueButton.setEnabled(allowed);
		// Leave queue is always set to the opposite of the form, so exactly one of Queue and Leave
		// queue is enabled.
		exitQueueButton.setEnabled(!allowed);
	}
	
	/*
	 * The rows of the list are the course queue of the connection
	 */
	class QueueListModel extends AbstractListModel {
		private static final long serialVersionUID = -2815733519045290217L;

		public int getSize() {
			// Asks the connection on every call, so the size follows the queue without copying it.
			return sc.getCourseQueue().size();
		}

		public Object getElementAt(int index) {
			SimaQueueObject sqo = sc.getCourseQueue().get(index);
			// For example a name "Erik E", host "lab5", type exam and message "task 2" give "Erik
			// E (lab5) Exam: task 2". Any type other than TYPE_EXAM reads as Help.
			return sqo.getName() + " (" + sqo.getHost() + ") " + 
				(sqo.getType() == Utils.TYPE_EXAM ? "Exam" : "Help") + ": " + 
				sqo.getMessage();
		}
		
		public void updateListeners() {
			// Marks the whole range from row 0 as changed, so the JList reads the size and every
			// row again.
			fireContentsChanged(this, 0, getSize());
		}
	}
}
