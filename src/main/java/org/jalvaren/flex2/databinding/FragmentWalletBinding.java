/*
 * Wraps the fragment_wallet layout, a ConstraintLayout root holding one ListView, so callers reach
 * the list through a typed field instead of a lookup. Callers either inflate the layout, which
 * ends in bind, or call bind on a root they already hold. bind builds an instance only when the
 * list is found and throws otherwise.
 */
package org.jalvaren.flex2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.jalvaren.flex2.R;

public final class FragmentWalletBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView listViewWallet;

  private FragmentWalletBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView listViewWallet) {
    this.rootView = rootView;
    this.listViewWallet = listViewWallet;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed but attach is always false here. This lets the inflater size the root
    // from the parent's layout params, while the add happens below only on request. With
    // attachToParent true, a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWalletBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.listViewWallet;
      ListView listViewWallet = ViewBindings.findChildViewById(rootView, id);
      if (listViewWallet == null) {
        break missingId;
      }

      return new FragmentWalletBinding((ConstraintLayout) rootView, listViewWallet);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
