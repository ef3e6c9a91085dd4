/*
 * Pairs a name, value and group; toKey gives "group:name", so name "a" in group "b" yields "b:a".
 */
package com.taltarex.companion;

class ScreenKey {
	final OpenScreen screen;
	String name;
	String value;
	String group;
	
	   
	public ScreenKey(OpenScreen openScreen, String name, String value, String group) {
		super();

		this.screen = openScreen;
		this.name = name;
		this.value = value;
		this.group = group; 
	}
	
	public String toKey() {
		return group+":"+name;
	}
	/**
	 * A null name or group throws NullPointerException here.
	 */
	@Override
	public int hashCode() {
		return name.hashCode()+group.hashCode();
	}
}
