package com.ibm.mmms.models.objects;

/**
 * One entry of a weighted list: a metric's grouped value, its hits and its weight (0-10).
 */
public class WeightedBundle {

	static final String copyright() { return com.ibm.mmms.annotations.Copyright.NOTICE; }

	private String identifier;
	private String value;
	private int occurance;
	private int weight;

	public WeightedBundle(String identifier, String value, int hits, int weight) {
		this.identifier = identifier;
		this.value = value;
		this.occurance = hits;
		this.weight = weight;
	}

	public String getIdentifier() { return identifier; }
	public String getValue() { return value; }
	public int getOccurance() { return occurance; }
	public int getWeight() { return weight; }
}
