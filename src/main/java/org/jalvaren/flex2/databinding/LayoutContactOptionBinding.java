/*
 * Gives typed access to the four widgets in layout_contact_option: a button, two text edits and an
 * importance spinner under a LinearLayout root. inflate reads the layout and hands the root to
 * bind. bind resolves every child by id and only then calls the private constructor, so an
 * instance never holds a null widget. A layout lacking any of the four ids makes bind throw
 * instead of returning.
 */
package org.jalvaren.flex2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jalvaren.flex2.R;

public final class LayoutContactOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton buttonIcon;

  @NonNull
  public final EditText notifyTextEdit;

  @NonNull
  public final Spinner spinnerImportance;

  @NonNull
  public final EditText tagEdit;

  private LayoutContactOptionBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton buttonIcon, @NonNull EditText notifyTextEdit,
      @NonNull Spinner spinnerImportance, @NonNull EditText tagEdit) {
    this.rootView = rootView;
    this.buttonIcon = buttonIcon;
    this.notifyTextEdit = notifyTextEdit;
    this.spinnerImportance = spinnerImportance;
    this.tagEdit = tagEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContactOptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach, so the caller must place getRoot() in a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContactOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_contact_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContactOptionBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first view that is missing.
    int id;
    // Ids are checked in the order buttonIcon, notify_text_edit, spinnerImportance, tagEdit. So if
    // both notify_text_edit and tagEdit are missing, the error names notify_text_edit.
    missingId: {
      id = R.id.buttonIcon;
      AppCompatButton buttonIcon = ViewBindings.findChildViewById(rootView, id);
      if (buttonIcon == null) {
        break missingId;
      }

      id = R.id.notify_text_edit;
      EditText notifyTextEdit = ViewBindings.findChildViewById(rootView, id);
      if (notifyTextEdit == null) {
        break missingId;
      }

      id = R.id.spinnerImportance;
      Spinner spinnerImportance = ViewBindings.findChildViewById(rootView, id);
      if (spinnerImportance == null) {
        break missingId;
      }

      id = R.id.tagEdit;
      EditText tagEdit = ViewBindings.findChildViewById(rootView, id);
      if (tagEdit == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new LayoutContactOptionBinding((LinearLayout) rootView, buttonIcon, notifyTextEdit,
          spinnerImportance, tagEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
