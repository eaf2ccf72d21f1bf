/*
 * Holds a named macro as its list of script lines.
 */
package edu.brivato.themindproject.parallax.controller.structures;

import java.util.List;

public class Macro {

	public String name;
	public List<String> lines;
	
}
