// Stand-in for the contact picker library (not served by any registry reached here): a contacts group.
package com.onegravity.contactpicker.group;

import com.onegravity.contactpicker.contact.Contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Group implements Serializable {
  private final String title;
  private final List<Contact> contacts = new ArrayList<>();

  public Group(String title) {
    this.title = title;
  }

  public List<Contact> getContacts() {
    return contacts;
  }

  @Override
  public String toString() {
    return title;
  }
}
