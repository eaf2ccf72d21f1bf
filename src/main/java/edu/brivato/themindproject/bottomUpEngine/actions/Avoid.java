/*
 * Front-obstacle action: when the front range reading is below the limit, it arcs toward the side
 * with more range and returns true. Otherwise it leaves the wheels alone and returns false.
 */
package edu.brivato.themindproject.bottomUpEngine.actions;

import edu.brivato.themindproject.bottomUpEngine.BottomUpAction;
import edu.brivato.themindproject.bottomUpEngine.SensorValues;
import edu.brivato.themindproject.bottomUpEngine.Wheels;

public class Avoid implements BottomUpAction {
	private static final int SENSOR_FRONT_RANGE_LIMIT = 300;
	
	public boolean performAction() {
		if (SensorValues.getRangeFront() < SENSOR_FRONT_RANGE_LIMIT) {
			// Equal left and right readings fail this strict test and take the right arc.
			if (SensorValues.getRangeLeft() > SensorValues.getRangeRight()) {
				Wheels.arcLeftMedium();
			} else {
				Wheels.arcRightMedium();
			}
			return true;
		}
		return false;
	}
	
}
