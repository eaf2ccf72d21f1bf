/*
 * Bundles one script run: the controller, the available macros, the chosen macro and the target
 * pod.
 */
package edu.brivato.themindproject.parallax.controller.structures;

import edu.brivato.themindproject.parallax.controller.ParallaxController;

import java.util.List;

public class ScriptRun {

	public ParallaxController controller;
	public List<Macro> macros;
	public Macro macro;
	public int pod;
	
}
