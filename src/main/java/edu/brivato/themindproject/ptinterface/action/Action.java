package edu.brivato.themindproject.ptinterface.action;

/**
 * An action word and the message that it sends.
 */
public class Action {

	private String text;
	private ActionMessage message;

	public Action(String text, ActionMessage message) {
		this.text = text;
		this.message = message;
	}

	/**
	 * @return the text that names this action
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return the message that this action sends
	 */
	public ActionMessage getMessage() {
		return message;
	}
}
