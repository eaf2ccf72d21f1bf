/*
 * Bumper recovery action that handles only the first pressed bumper, in the order front-left,
 * front-right, back-left, back-right. It drives away from the bump for 4000 ms, turns for 3000 ms,
 * then stops, blocking the calling thread for the whole sequence. With no bumper pressed it does
 * nothing and returns false.
 */
package edu.brivato.themindproject.bottomUpEngine.actions;

import edu.brivato.themindproject.bottomUpEngine.BottomUpAction;
import edu.brivato.themindproject.bottomUpEngine.SensorValues;
import edu.brivato.themindproject.bottomUpEngine.Wheels;

public class Escape implements BottomUpAction {
	private static final int BACKWARDS_TIME = 4000;
	private static final int TURN_TIME = 3000;
	
	@Override
	public boolean performAction() {
		
		if (SensorValues.isBumperFL()) {
			Wheels.backwards();
			sleep(BACKWARDS_TIME);
			Wheels.turnRight();
			sleep(TURN_TIME);
			Wheels.stop();
			return true;
		} else if (SensorValues.isBumperFR()) {
			Wheels.backwards();
			sleep(BACKWARDS_TIME);
			Wheels.turnLeft();
			sleep(TURN_TIME);
			Wheels.stop();
			return true;
		} else if (SensorValues.isBumperBL()) {
			// The back bumpers drive forward but reuse BACKWARDS_TIME for the length of that move.
			Wheels.forward();
			sleep(BACKWARDS_TIME);
			Wheels.turnRight();
			sleep(TURN_TIME);
			Wheels.stop();
			return true;
		} else if (SensorValues.isBumperBR()) {
			Wheels.forward();
			sleep(BACKWARDS_TIME);
			Wheels.turnLeft();
			sleep(TURN_TIME);
			Wheels.stop();
			return true;
		}
		return false;
	}
	
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
