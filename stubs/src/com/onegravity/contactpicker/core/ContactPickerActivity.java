// Stand-in for the contact picker library (not served by any registry reached here): reads the device's
// contacts and groups through ContactsContract, lists them for the user to tick and returns the ticked ones.
package com.onegravity.contactpicker.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.group.Group;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContactPickerActivity extends Activity {
  private final ArrayList<Object> items = new ArrayList<>();
  private ListView list;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    if (intent.hasExtra("EXTRA_THEME")) {
      setTheme(intent.getIntExtra("EXTRA_THEME", 0));
    }
    super.onCreate(savedInstanceState);
    readContacts(intent.getBooleanExtra("EXTRA_ONLY_CONTACTS_WITH_PHONE", false));
    int limit = intent.getIntExtra("EXTRA_SELECT_CONTACTS_LIMIT", 0);
    String limitMessage = intent.getStringExtra("EXTRA_LIMIT_REACHED_MESSAGE");

    list = new ListView(this);
    list.setId(android.R.id.list);
    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, items));
    list.setOnItemClickListener((parent, view, position, id) -> {
      if (limit > 0 && list.isItemChecked(position) && ticked(Contact.class).size() > limit) {
        list.setItemChecked(position, false);
        Toast.makeText(this, limitMessage, Toast.LENGTH_SHORT).show();
      }
    });

    Button done = new Button(this);
    done.setId(android.R.id.button1);
    done.setText("Done");
    done.setOnClickListener(view -> {
      setResult(RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", ticked(Contact.class))
          .putExtra("RESULT_GROUP_DATA", ticked(Group.class)));
      finish();
    });

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(done);
    layout.addView(list);
    setContentView(layout);
  }

  private <T> ArrayList<T> ticked(Class<T> type) {
    ArrayList<T> result = new ArrayList<>();
    SparseBooleanArray checked = list.getCheckedItemPositions();
    for (int i = 0; i < items.size(); i++) {
      if (checked.get(i) && type.isInstance(items.get(i))) {
        result.add(type.cast(items.get(i)));
      }
    }
    return result;
  }

  private void readContacts(boolean onlyWithPhone) {
    Map<Long, Group> groups = new LinkedHashMap<>();
    try (Cursor cursor = getContentResolver().query(Groups.CONTENT_URI,
        new String[]{Groups._ID, Groups.TITLE}, null, null, Groups.TITLE)) {
      while (cursor != null && cursor.moveToNext()) {
        groups.put(cursor.getLong(0), new Group(cursor.getString(1)));
      }
    }

    // DATA1 holds the number, address or group id, DATA2 the type or given name, DATA3 the family name.
    Map<Long, Contact> contacts = new LinkedHashMap<>();
    try (Cursor cursor = getContentResolver().query(Data.CONTENT_URI,
        new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3}, null, null, Data.DISPLAY_NAME)) {
      while (cursor != null && cursor.moveToNext()) {
        Contact contact = contacts.computeIfAbsent(cursor.getLong(0), id -> new Contact());
        switch (cursor.getString(1)) {
          case StructuredName.CONTENT_ITEM_TYPE:
            contact.setName(cursor.getString(3), cursor.getString(4));
            break;
          case Phone.CONTENT_ITEM_TYPE:
            contact.addPhone(cursor.getInt(3), cursor.getString(2));
            break;
          case Email.CONTENT_ITEM_TYPE:
            contact.addEmail(cursor.getInt(3), cursor.getString(2));
            break;
          case GroupMembership.CONTENT_ITEM_TYPE:
            Group group = groups.get(cursor.getLong(2));
            if (group != null) {
              group.getContacts().add(contact);
            }
            break;
          default:
            break;
        }
      }
    }

    if (onlyWithPhone) {
      contacts.values().removeIf(contact -> !contact.hasPhone());
      for (Group group : groups.values()) {
        group.getContacts().removeIf(contact -> !contact.hasPhone());
      }
    }
    items.addAll(groups.values());
    items.addAll(contacts.values());
  }
}
