package com.telteno.core;

import java.io.Serializable;

/**
 * SMS address and body. The body can optionally be reduced to its first word.
 */
public class SimpleSmsMessage implements Serializable
{
	private boolean stripSignature = false;
	
	public String address     = null;
	public String body        = null;
	
	public SimpleSmsMessage(String address, String body, boolean stripSignature)
	{
		// This must be set before setAddressAndBody, which reads it.
		this.stripSignature = stripSignature;
		setAddressAndBody(address, body);
	}
	
	public SimpleSmsMessage(String address, String body)
	{
		this(address, body, false);
	}
	
	public final void setAddressAndBody(String address, String body)
	{
		this.body    = body;
		this.address = address;
		
		if ( stripSignature )
		{			
			//remove signature if needed
			if ( this.body != null && this.body.length() > 0 )
			{		
				//strip signature
				int index = this.body.lastIndexOf("--");
				// A "--" at index 0 is kept. Example: "LOCK 1234\n--x" becomes "LOCK 1234", then
				// "LOCK" after the space cut. Null or empty bodies are left unchanged.
				if (index > 0)
				{
					this.body = this.body.substring(0, index).trim();
				}
				//keep only the text before the first line break or space
				String[] signatures = {"\r\n", "\n", " "};
				for (String sig : signatures)
				{
					index = this.body.indexOf(sig);
					if (index > 0) {
						this.body = this.body.substring(0, index);
					}					
				}							
			}	
		}		
	}
}
