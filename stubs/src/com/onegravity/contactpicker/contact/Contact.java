// Stand-in for the contact picker library (not served by any registry reached here): a picked contact.
package com.onegravity.contactpicker.contact;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A contact, with phones and e-mail addresses by their ContactsContract type. */
public class Contact implements Serializable {
  private String firstName;
  private String lastName;
  private final Map<Integer, String> phones = new HashMap<>();
  private final Map<Integer, String> emails = new HashMap<>();

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getPhone(int type) {
    return phones.get(type);
  }

  public String getEmail(int type) {
    return emails.get(type);
  }

  public void setName(String firstName, String lastName) {
    this.firstName = firstName;
    this.lastName = lastName;
  }

  public void addPhone(int type, String number) {
    phones.put(type, number);
  }

  public void addEmail(int type, String address) {
    emails.put(type, address);
  }

  public boolean hasPhone() {
    return !phones.isEmpty();
  }

  @Override
  public String toString() {
    return (firstName == null ? "" : firstName) + (lastName == null ? "" : " " + lastName);
  }
}
