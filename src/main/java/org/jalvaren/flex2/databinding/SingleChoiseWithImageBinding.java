/*
 * Binds single_choise_with_image, a ConstraintLayout with a singleChoiseIcon ImageView and a
 * singleChoiseName TextView. inflate creates the view tree from that layout and passes its root to
 * bind. bind finds both children, throws naming the first id it cannot find, and otherwise wraps
 * the root and children in a new instance.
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

public final class SingleChoiseWithImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView singleChoiseIcon;

  @NonNull
  public final TextView singleChoiseName;

  private SingleChoiseWithImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView singleChoiseIcon, @NonNull TextView singleChoiseName) {
    this.rootView = rootView;
    this.singleChoiseIcon = singleChoiseIcon;
    this.singleChoiseName = singleChoiseName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SingleChoiseWithImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SingleChoiseWithImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and attaching by hand keeps the returned view as the layout's
    // own root. With attach true the inflater would return the parent instead, and bind would then
    // search and cast the parent.
    View root = inflater.inflate(R.layout.single_choise_with_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleChoiseWithImageBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.single_choise_icon;
      ImageView singleChoiseIcon = ViewBindings.findChildViewById(rootView, id);
      if (singleChoiseIcon == null) {
        break missingId;
      }

      id = R.id.single_choise_name;
      TextView singleChoiseName = ViewBindings.findChildViewById(rootView, id);
      if (singleChoiseName == null) {
        break missingId;
      }

      // Reached only after both lookups return non-null views, so neither field is ever null.
      return new SingleChoiseWithImageBinding((ConstraintLayout) rootView, singleChoiseIcon,
          singleChoiseName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
