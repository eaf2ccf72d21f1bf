package edu.brivato.themindproject.bottomUpEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is the engine of the operation of the class.
 * 
 * This class is designed so that each action acts independently.
 * This is done by having the action execute and not sleep,
 * perform the action, register whether the action was successful,
 * then return back to being executed.
 * 
 * When an action is not successful, the next item in the hierarchy
 * gets a chance to operate.
 */
public class BottomUpThread implements Runnable {
	/**
	 * The number of milliseconds to wait between refresh cycles.
	 * Speed of operations to be performed are essentially limited by this value
	 */
	private static final int SLEEP_TIME = 1000;
	
	/**
	 * The new hierarchy to put into place on next update ocurrence.
	 */
	private List<BottomUpAction> newHierarchy;
	/**
	 * Lock used to access the newHierarchy list
	 */
	private Lock newHierarcyLock;
	/**
	 * Whether or not to change the hierarchy on next update occurence.
	 */
	private boolean changeHierarchy;
	/**
	 * The current hierarchy in place
	 */
	private List<BottomUpAction> hierarchy = null;
	/**
	 * Whether or not to quit the loop of the run method
	 */
	private volatile boolean quit;
	
	public BottomUpThread() {
		newHierarcyLock = new ReentrantLock();
		changeHierarchy = false;
		newHierarchy = new ArrayList<BottomUpAction>();
		hierarchy = new ArrayList<BottomUpAction>();
	}
	
	/**
	 * Sets the hierarchy on the next update occurence of the loop
	 * @param list - The list of actions to create the hierarchy out of
	 */
	public void setHierarchy(List<BottomUpAction> list) {
		newHierarcyLock.lock();
		newHierarchy = list;
		changeHierarchy = true;
		newHierarcyLock.unlock();
	}
	
	/**
	 * Returns the current hierarchy that is in place.  If no hierarchy
	 * has been set yet, the list is empty.
	 * @return current hierarchy
	 */
	public List<BottomUpAction> getHierarchy() {
		return hierarchy;
	}
	
	/**
	 * Forces the quitting of the loop within the run method
	 */
	public void stop() {
		quit = true;
	}

	/**
	 * Runs the perpetual loop until the quit function is called.
	 */
	@Override
	public void run() {
		// quit is reset here, so a stop() made before run() starts has no effect; only a stop()
		// during the loop ends it.
		quit = false;
		
		// Opens the sensor CCP clients and starts the bumper listener before the first update()
		// needs them.
		SensorValues.init();
		while (!quit) {
			// Taken before the sensor poll, so polling time and action time both count toward the
			// one-second cycle.
			long startTime = getTime();
			
			SensorValues.update();
			
			newHierarcyLock.lock();
			// The flag is cleared under the same lock as the list swap, so each set hierarchy is
			// copied in exactly once and never paired with an older list.
			if (changeHierarchy) {
				changeHierarchy = false;
				hierarchy.clear();
				for (BottomUpAction e : newHierarchy) {
					hierarchy.add(e);
				}
			}
			newHierarcyLock.unlock();
			
			if (hierarchy != null) {
				// Actions run in list order and the first one returning true ends the cycle, so
				// earlier entries take priority. An empty hierarchy does nothing that cycle.
				for (BottomUpAction e : hierarchy) {
					if (e.performAction()) {
						break;
					}
				}
			}
			
			// Example: a cycle taking 300 ms sleeps 700 ms; one taking 1000 ms or more starts the
			// next cycle at once.
			int sleepTime = SLEEP_TIME - (int)(getTime()-startTime);
			if (sleepTime > 0) {
				sleep(sleepTime);
			}
		}
	}

	/**
	 * Returns the time in milliseconds or the date from the beginning of the
	 * epoch (January 1, 1970) based on the system clock.
	 * @return The time in milliseconds
	 */
	private long getTime() {
		Calendar cur = Calendar.getInstance();
		// Get the time in milliseconds
		return cur.getTimeInMillis();
	}
	
	/**
	 * Sleeps the thread for the amount of time specified
	 * @param milliseconds - the amount of time to sleep for in milliseconds.
	 */
	private static void sleep(int milliseconds) {
	    try {
	        Thread.sleep(milliseconds);
	    } catch(InterruptedException ex) {
	        // Do nothing.
	    }
	}

}
