package edu.brivato.themindproject.bottomUpEngine;

/**
 * This interface represents the base class for all actions that are put into
 * the hierarchy.  This interface has been designed so that each action
 * will act independently.  This means that the action must perform a very 
 * short task, do whatever is necessary, and then perform a successful return
 * for another task to occur
 */
public interface BottomUpAction {
	/**
	 * This method performs the doAction task.  This task should not sleep,
	 * and should usually call update functions of the singletons in 
	 * sensor read or call functions of the singletons to set the speeds.
	 * 
	 * @return Whether the task was performed: True if yes, false if no.  Failed
	 * tasks must be able to called again with no side effects
	 */
	public boolean performAction();
}
