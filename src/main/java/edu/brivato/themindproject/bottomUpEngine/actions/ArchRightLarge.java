/*
 * Action that calls Wheels.arcRightLarge and always returns true, so it never declines to act.
 */
package edu.brivato.themindproject.bottomUpEngine.actions;

import edu.brivato.themindproject.bottomUpEngine.BottomUpAction;
import edu.brivato.themindproject.bottomUpEngine.Wheels;

public class ArchRightLarge implements BottomUpAction {
	
	@Override
	public boolean performAction() {
		Wheels.arcRightLarge();
		return true;
	}
}
