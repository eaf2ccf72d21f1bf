package edu.brivato.themindproject.ptinterface.action;

/**
 * The fields of the message that an action sends, as read from the actions file.
 */
public class ActionMessage {

	private String to;
	private String from;
	private String type;
	private String flags;
	private String attachment;

	public ActionMessage(String to, String from, String type, String flags, String attachment) {
		this.to = to;
		this.from = from;
		this.type = type;
		this.flags = flags;
		this.attachment = attachment;
	}

	/**
	 * @return the module the message goes to
	 */
	public String getTo() {
		return to;
	}

	/**
	 * @return the type field of the message
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the flags field of the message
	 */
	public String getFlags() {
		return flags;
	}

	/**
	 * @return the text attached to the message
	 */
	public String getAttachment() {
		return attachment;
	}
}
