/*
 * Mutable holder pairing an integer type with an integer ID, both zero until set.
 */
package org.quamevex.app.webui.servlet.admin;

class PolicyRole
{
	private int type = 0;
	private int id = 0;
	
	public PolicyRole()
	{
	}
	
	public void setType(int i)
	{
		type = i;
	}
	
	public void setID(int i)
	{
		id = i;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getID()
	{
		return id;
	}
}
