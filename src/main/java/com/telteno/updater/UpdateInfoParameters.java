package com.telteno.updater;

public class UpdateInfoParameters {
    public String version=null;
    public int size = 0;
    public boolean mandatory = false;
	public UpdateInfoParameters(String version, int size, boolean mandatory) {
		super();
		this.version = version;
		this.size = size;
		this.mandatory = mandatory;
	}
}
