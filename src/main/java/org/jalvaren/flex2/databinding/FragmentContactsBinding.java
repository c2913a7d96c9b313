/*
 * View binding for the fragment_contacts layout. inflate inflates it unattached, optionally adds
 * it to a parent, and calls bind, which rejects a null root and casts it.
 */
package org.jalvaren.flex2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.jalvaren.flex2.R;

/**
 * Binding for fragment_contacts, whose root is the list itself.
 */
public final class FragmentContactsBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView listViewContacts;

  private FragmentContactsBinding(@NonNull ListView rootView, @NonNull ListView listViewContacts) {
    this.rootView = rootView;
    this.listViewContacts = listViewContacts;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The list is the root view itself, so rootView and listViewContacts are one object, and bind
    // needs no child lookup.
    ListView listViewContacts = (ListView) rootView;

    return new FragmentContactsBinding((ListView) rootView, listViewContacts);
  }
}
