/*
 * Binds pay_dialog, a ConstraintLayout holding two EditTexts, amount and divided, plus an
 * errorMessage TextView. bind looks up the three in that order and passes them to the private
 * constructor only once all are found, so every field of a returned instance is non-null. inflate
 * just reads the layout and defers to bind.
 */
package org.jalvaren.flex2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jalvaren.flex2.R;

public final class PayDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText amount;

  @NonNull
  public final EditText divided;

  @NonNull
  public final TextView errorMessage;

  private PayDialogBinding(@NonNull ConstraintLayout rootView, @NonNull EditText amount,
      @NonNull EditText divided, @NonNull TextView errorMessage) {
    this.rootView = rootView;
    this.amount = amount;
    this.divided = divided;
    this.errorMessage = errorMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PayDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is created detached, with no parent
    // to take layout params from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PayDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pay_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PayDialogBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.amount;
      EditText amount = ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }

      id = R.id.divided;
      EditText divided = ViewBindings.findChildViewById(rootView, id);
      if (divided == null) {
        break missingId;
      }

      // Checked last, so when amount is present but divided and error_message are both missing,
      // the exception names divided.
      id = R.id.error_message;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ConstraintLayout; any other type throws
      // ClassCastException.
      return new PayDialogBinding((ConstraintLayout) rootView, amount, divided, errorMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
