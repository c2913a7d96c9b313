/*
 * Gives typed access to a wallet_item view: three TextViews (check_amount, check_index and
 * check_info) and a check_status ImageView under a ConstraintLayout root. Calling bind on an
 * existing root wraps that tree again without inflating, while inflate builds a new tree and binds
 * it. Construction happens only after all four lookups succeed, so every field holds a view found
 * under the given root.
 */
package org.jalvaren.flex2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jalvaren.flex2.R;

public final class WalletItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView checkAmount;

  @NonNull
  public final TextView checkIndex;

  @NonNull
  public final TextView checkInfo;

  @NonNull
  public final ImageView checkStatus;

  private WalletItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView checkAmount,
      @NonNull TextView checkIndex, @NonNull TextView checkInfo, @NonNull ImageView checkStatus) {
    this.rootView = rootView;
    this.checkAmount = checkAmount;
    this.checkIndex = checkIndex;
    this.checkInfo = checkInfo;
    this.checkStatus = checkStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WalletItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WalletItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when one is given, but attaching waits for the check below.
    View root = inflater.inflate(R.layout.wallet_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WalletItemBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first view that is missing.
    int id;
    // Lookups run check_amount, check_index, check_info, check_status, and the first null stops
    // the rest. So a row missing both check_info and check_status reports check_info.
    missingId: {
      id = R.id.check_amount;
      TextView checkAmount = ViewBindings.findChildViewById(rootView, id);
      if (checkAmount == null) {
        break missingId;
      }

      id = R.id.check_index;
      TextView checkIndex = ViewBindings.findChildViewById(rootView, id);
      if (checkIndex == null) {
        break missingId;
      }

      id = R.id.check_info;
      TextView checkInfo = ViewBindings.findChildViewById(rootView, id);
      if (checkInfo == null) {
        break missingId;
      }

      id = R.id.check_status;
      ImageView checkStatus = ViewBindings.findChildViewById(rootView, id);
      if (checkStatus == null) {
        break missingId;
      }

      return new WalletItemBinding((ConstraintLayout) rootView, checkAmount, checkIndex, checkInfo,
          checkStatus);
    }
    // getResourceName yields a package-qualified name, so the message ends with text of the form
    // package:id/check_info.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
