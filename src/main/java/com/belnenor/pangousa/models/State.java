/*
 * Serializable pair of a state's full name and short name, both null until set through the
 * accessors.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

public class State implements Serializable {

	private static final long serialVersionUID = 1L;

	private String StateName;
	private String StateShortName;

	public String getStateName() {
		return StateName;
	}

	public void setStateName(String stateName) {
		StateName = stateName;
	}

	public String getStateShortName() {
		return StateShortName;
	}

	public void setStateShortName(String stateShortName) {
		StateShortName = stateShortName;
	}


}
