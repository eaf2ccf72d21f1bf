/*
 * Side-clearance action that arcs away from a side reading under the limit, but only when the
 * opposite side reads above it.
 */
package edu.brivato.themindproject.bottomUpEngine.actions;

import edu.brivato.themindproject.bottomUpEngine.BottomUpAction;
import edu.brivato.themindproject.bottomUpEngine.SensorValues;
import edu.brivato.themindproject.bottomUpEngine.Wheels;

public class AvoidSides implements BottomUpAction {
	private static final int SENSOR_SIDE_RANGE_LIMIT = 50;
	
	public boolean performAction() {
		int leftRange = SensorValues.getRangeLeft();
		int rightRange = SensorValues.getRangeRight();
		// Both tests are strict: left 30 and right 80 arcs right, while a reading of exactly 50,
		// or both sides under 50, returns false.
		if (leftRange < SENSOR_SIDE_RANGE_LIMIT && rightRange > SENSOR_SIDE_RANGE_LIMIT) {
			Wheels.arcRightMedium();
			return true;
		} else if (rightRange < SENSOR_SIDE_RANGE_LIMIT && leftRange > SENSOR_SIDE_RANGE_LIMIT) {
			Wheels.arcLeftMedium();
			return true;
		}
		return false;
	}
	
}
