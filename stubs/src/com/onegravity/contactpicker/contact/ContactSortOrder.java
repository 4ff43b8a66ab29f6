// Stand-in for the contact picker library: the order of the contacts.
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder {
  AUTOMATIC
}
