/*
 * Holds one contact: a body slot starting null, plus a Contact state and two vectors allocated up
 * front and filled in place.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

final class ContactInfo
{
  public ModelSlot body;
  public Contact state;
  public Vector3D normal;
  public Vector3D contactPoint;
	
	ContactInfo()
	{
    this.body = null;
		this.state = new Contact();
		this.normal = new Vector3D();
		this.contactPoint = new Vector3D();
  }
}
