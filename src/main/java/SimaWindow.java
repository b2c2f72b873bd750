public interface SimaWindow {
	
	/**
	 * Sets the courses that this client should listen for when identified
	 * with the server.
	 * @param courseNames the courses 
	 */
	public void setCourseList(String[] courseNames);
	
	/**
	 * Sets the cource to be highlighted by default.
	 * @param courseName the course to be highlighted
	 */
	public void setDefaultCourse(String courseName);
	
	/**
	 * Display the window
	 */
	public void display();
	
	/**
	 * Displays a modal message
	 * @param message the message to display
	 */
	public void showMessage(String message);
	
	public void showCourseQueue();
	
	public void showCourseList();
	
	public void courseQueueUpdated();
	
	public void allowQueueing(boolean allowed);

}
