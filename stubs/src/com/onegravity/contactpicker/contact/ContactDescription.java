// Stand-in for the contact picker library: what a contact's row describes.
package com.onegravity.contactpicker.contact;

public enum ContactDescription {
  PHONE
}
