// Stand-in for the contact picker library: the shape of a contact's badge.
package com.onegravity.contactpicker.picture;

public enum ContactPictureType {
  ROUND
}
