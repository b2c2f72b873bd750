/*
 * Swing frame that lists courses and lets the user join one with a double click, the Enter key or
 * the Login button; each of these calls selectCourse, which hands the name to
 * SimaConnection.joinCourse. When the server confirms the join, showCourseQueue swaps the content
 * pane for a SimaGUICourseDialog, and showCourseList swaps the saved course panel back.
 * courseQueueUpdated and allowQueueing forward to that dialog, so they work only after
 * showCourseQueue has created it. Closing the window while a course is joined tells the server
 * before the application exits.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SimaGUIWindow extends JFrame implements SimaWindow {
	private static final long serialVersionUID = -4301547787112940885L;

	/**
	 * Shared with SimaManager's listeners; this window only sends requests through it.
	 */
	private SimaConnection sc;
	
	private JList courseList;
	/**
	 * Null until the first showCourseQueue, and replaced by a new dialog on each join.
	 */
	private SimaGUICourseDialog currentCourseDialog;
	/**
	 * Kept so showCourseList can restore the course list panel after the queue view has replaced
	 * it.
	 */
	private JPanel contentPane;
	

    /**
     * Create the frame, we must never call the setVisible function,
     * call the SimaWindow.display() function instead.
     */
    public SimaGUIWindow(SimaConnection sc) {
        super("Sima Manager");
        
        this.sc = sc;
        
        // overrides this for our close button
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(450, 550);
        
        // Window listeners run before the EXIT_ON_CLOSE action, so the observer-removal message is
        // sent before the JVM exits.
        addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if(SimaGUIWindow.this.sc.hasJoinedCourse())
					SimaGUIWindow.this.sc.exitCourse(SimaGUIWindow.this);
			}
		});

        contentPane = new JPanel();
        setContentPane(contentPane);
        contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        contentPane.setLayout(new BorderLayout(5, 5));
       
        // The single space gives the label height, which keeps the top margin when it has no text.
        JLabel label = new JLabel(" ");
        label.setFont(new Font("sans-serif", Font.PLAIN, 20));
        contentPane.add(label, BorderLayout.NORTH);
        
        courseList = new JList();
        
        courseList.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		// Only a double click joins; a single click just changes the selection.
        		if(e.getClickCount() == 2) {
        			SimaGUIWindow.this.selectCourse();
        		}
        	}
        });
        
        courseList.addKeyListener(new KeyAdapter() {
        	public void keyPressed(KeyEvent e) {
        		if(e.getKeyCode() == KeyEvent.VK_ENTER)
        			SimaGUIWindow.this.selectCourse();
        	}
        });
        
        contentPane.add(new JScrollPane(courseList), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());

        JButton loginButton = new JButton("Login");
        loginButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		SimaGUIWindow.this.selectCourse();
        	}
        });
        buttonPanel.add(loginButton);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Displays the window, please do NOT call the setVisible(boolean)
     * method, that is the whole reason we require this one.
     */
    public void display() {
    	setVisible(true);
    }

	public void setCourseList(String[] courseNames) {
		// Replaces the whole list, so a later course list drops courses that are no longer listed.
		courseList.setListData(courseNames);
	}
    
    public void setDefaultCourse(String courseName) {
		// Scrolls to the course if it is present; a name not in the list leaves the selection
		// unchanged.
		courseList.setSelectedValue(courseName, true);
	}
    
    public void showMessage(String message) {
    	JOptionPane.showMessageDialog(this, message);
    }
    
    public void showCourseQueue() {
    	currentCourseDialog = new SimaGUICourseDialog(sc, this);
    	// Each call builds a fresh dialog from the connection's current queue; validate() is
    	// needed to lay out the swapped pane.
    	setContentPane(currentCourseDialog);
    	validate();
    }
    
	public void showCourseList() {
		setContentPane(contentPane);
		validate();
	}
	
	public void courseQueueUpdated() {
		currentCourseDialog.queueListModel.updateListeners();
	}
	
	public void allowQueueing(boolean allowed) {
		currentCourseDialog.showQueueDialog(allowed);
	}
	
	/**
	 * Nothing is sent when no course is selected.
	 */
	private void selectCourse() {
		String courseName = (String) courseList.getSelectedValue();
		if(courseName != null)
			sc.joinCourse(courseName);
	}
}
