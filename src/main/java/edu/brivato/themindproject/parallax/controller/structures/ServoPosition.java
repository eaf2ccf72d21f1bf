/*
 * Target position and speed for one servo on a pod; the no-argument constructor picks pod 1 and
 * servo 1, and both constructors leave speed at 0.
 */
package edu.brivato.themindproject.parallax.controller.structures;

public class ServoPosition {

	public int pod;
	public int servo;
	public int position;
	public int speed;

	public ServoPosition() {
		pod = 1;
		servo = 1;
		position = 0;
		speed = 0;
	}
	
	public ServoPosition(int pod, int servo, int position) {
		this.pod = pod;
		this.servo = servo;
		this.position = position;
	}
	
}
