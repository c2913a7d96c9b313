/*
 * Screen that inflates its layout with view binding, makes the bound toolbar its action bar, and
 * shows the activity title in the toolbar layout.
 */
package org.jalvaren.flex2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.jalvaren.flex2.databinding.ActivityTermsBinding;

public class TermsActivity extends AppCompatActivity {
    private ActivityTermsBinding binding;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTermsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        binding.toolbarLayout.setTitle(getTitle());
    }
}
