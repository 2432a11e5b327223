/*
 * Base for positions filled from the JSON keys id and name. Two positions are equal when their ids
 * are equal, and a null id on the left throws NullPointerException.
 */
package ca.zalvorio.hattrick.data.abstracts;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class PositionAbstract {
	@JsonProperty("id")
	public abstract void setId(Long id);

	public abstract Long getId();

	@JsonProperty("name")
	public abstract void setName(String name);

	@Override
	public boolean equals(Object o) {
		if(o instanceof PositionAbstract) {
			PositionAbstract oPos = (PositionAbstract)o;
			return this.getId().equals(oPos.getId());
		}
		else{
			return false;
		}
	}


}
