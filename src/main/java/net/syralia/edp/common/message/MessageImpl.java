package net.syralia.edp.common.message;

import java.util.HashMap;

/**
 * Provides an implemetation of the Message interface.
 */

public class MessageImpl implements Message {

	private byte[] data;
	private HashMap params = null;

	/**
	 * Public Constructor.
	 */

	public MessageImpl() {
		// An empty array rather than null keeps getLength() at 0 for a fresh message.
		this.data = new byte[0];
		this.params = new HashMap();
	}

	/**
	 * Public Constructor.
	 */

	public MessageImpl(byte[] data) {
		this.data = data;
		this.params = new HashMap();
	}

	/**
	 * @see Message#getData()
	 */

	public byte[] getData() {
		// Returns the stored array itself, so changes made by the caller show in this message.
		return data;
	}
	
	/**
	 * @see Message#setData(byte[])
	 */
	
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @see Message#getLength()
	 */

	public int getLength() {
		return data.length;
	}

	/**
	 * @see Message#setParameter(String, Object)
	 */

	public void setParameter(String parameterName, Object parameter) {
		params.put(parameterName, parameter);
	}

	/**
	 * @see Message#setAllParameters(Message)
	 */

	public void setAllParameters(Message msg) {
	  // Replaces the parameters rather than merging them; the map is a shallow copy, so later puts
	  // on either side stay separate.
	  params = new HashMap(msg.getAllParameters()); 
	}

	/**
	 * @see Message#setAllParameters(HashMap)
	 */

	public void setAllParameters(HashMap params) {
   	this.params = new HashMap(params);
	}

	/**
	 * @see Message#getParameter(String)
	 */

	public Object getParameter(String parameterName) {
		return params.get(parameterName);
	}

	/**
	 * @see Message#getAllParameters()
	 */

	public HashMap getAllParameters() {
		// The live map is returned, so callers changing it change this message's parameters.
		return params;
	}
}
