/*
 * Gives typed access to pin_dialog, a LinearLayout root with an EditText named
 * editTextNumberPassword and a prompt TextView. Both inflate overloads read the layout, optionally
 * attach it, then hand the root to bind, while code that already holds the root calls bind
 * directly. The constructor only stores references, so the binding shares its views with whatever
 * hierarchy the root sits in.
 */
package org.jalvaren.flex2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jalvaren.flex2.R;

public final class PinDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextNumberPassword;

  @NonNull
  public final TextView editTextNumberPasswordPrompt;

  private PinDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextNumberPassword,
      @NonNull TextView editTextNumberPasswordPrompt) {
    this.rootView = rootView;
    this.editTextNumberPassword = editTextNumberPassword;
    this.editTextNumberPasswordPrompt = editTextNumberPasswordPrompt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pin_dialog, parent, false);
    // The one-argument overload never takes this branch. A caller passing attachToParent true must
    // also pass a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinDialogBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.editTextNumberPassword;
      EditText editTextNumberPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextNumberPassword == null) {
        break missingId;
      }

      id = R.id.editTextNumberPasswordPrompt;
      TextView editTextNumberPasswordPrompt = ViewBindings.findChildViewById(rootView, id);
      if (editTextNumberPasswordPrompt == null) {
        break missingId;
      }

      return new PinDialogBinding((LinearLayout) rootView, editTextNumberPassword,
          editTextNumberPasswordPrompt);
    }
    // id still holds the value set just before the failed lookup, so the message names exactly the
    // first absent view. For example, it names editTextNumberPasswordPrompt when only the prompt
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
