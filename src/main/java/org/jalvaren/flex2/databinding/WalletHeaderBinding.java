/*
 * Wraps wallet_header, a ConstraintLayout whose single required child is the WalletSummary
 * TextView, kept under its capitalised field name. bind resolves that one view and either returns
 * a binding or throws NullPointerException naming WalletSummary. Both inflate overloads finish in
 * bind.
 */
package org.jalvaren.flex2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jalvaren.flex2.R;

public final class WalletHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView WalletSummary;

  private WalletHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView WalletSummary) {
    this.rootView = rootView;
    this.WalletSummary = WalletSummary;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WalletHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WalletHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent works here as long as attachToParent is false, which is what the one-argument
    // overload passes.
    View root = inflater.inflate(R.layout.wallet_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WalletHeaderBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.WalletSummary;
      TextView WalletSummary = ViewBindings.findChildViewById(rootView, id);
      if (WalletSummary == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout; the cast is the only check on the root's type.
      return new WalletHeaderBinding((ConstraintLayout) rootView, WalletSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
