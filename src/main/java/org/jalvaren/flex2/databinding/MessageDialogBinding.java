/*
 * Binds the message_dialog layout, a ConstraintLayout with an error TextView and a message
 * EditText, and exposes both as final fields. Both inflate overloads funnel into bind, which looks
 * up the two children and throws if either is absent. Holders of an instance can therefore use
 * chatError and chatMessage without null checks.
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

public final class MessageDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView chatError;

  @NonNull
  public final EditText chatMessage;

  private MessageDialogBinding(@NonNull ConstraintLayout rootView, @NonNull TextView chatError,
      @NonNull EditText chatMessage) {
    this.rootView = rootView;
    this.chatError = chatError;
    this.chatMessage = chatMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater apply the parent's layout params. The
    // addView below then attaches only when asked, and in that case it needs a non-null parent.
    View root = inflater.inflate(R.layout.message_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageDialogBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.chat_error;
      TextView chatError = ViewBindings.findChildViewById(rootView, id);
      if (chatError == null) {
        break missingId;
      }

      id = R.id.chat_message;
      EditText chatMessage = ViewBindings.findChildViewById(rootView, id);
      if (chatMessage == null) {
        break missingId;
      }

      return new MessageDialogBinding((ConstraintLayout) rootView, chatError, chatMessage);
    }
    // Reached only through a break. getResourceName turns the numeric id into its resource name so
    // the message identifies the missing entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
