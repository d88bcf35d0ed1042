package org.allalia.task;

/**
 * interface for context owner to store data
 * 
 *
 */
public interface ITaskContext {
	/**
	 * to get a typed value by name
	 * @param name
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <C> C getValueByName(String name);
	
	/**
	 * to store a value by name
	 * @param name
	 * @param value
	 */
	public void setValueForName(String name, Object value);
	
}
